/*
 * Issues /compoundv passive commands against the test player Dev and checks three views. These are
 * the printed message keys, prefixed with the target's name, the server's passive state, and the
 * client HUD's copy of the passives. Most outcomes need the target to hold a power, so the tests
 * grant homelander before changing passives. The after-each step revokes all powers and ticks
 * once.
 */
package lorvalin.compoundv.passive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.passive.CompoundPassivesData;
import lorvalin.compoundv.power.PowerManager;

import java.util.List;

import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /compoundv passive grant|revoke|tier, as an operator types them and the player's HUD shows them. */
class PassiveCommandsTest {
    /**
     * Message key prefix shared by the results; each command appends its outcome name.
     */
    private static final String RESULT = "message.compoundv.admin_panel.passive_result.";
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        PowerManager.revokeAll(host.player());
        host.tick(1);
    }

    private List<String> run(String line) {
        int before = host.printed().size();
        host.run(line);
        return host.printed().subList(before, host.printed().size());
    }

    @Test
    void operatorGrantsTiersAndRevokesAPassive() {
        host.command("grantpower homelander Dev");
        class_3222 player = host.player();

        // A grant puts the passive into effect on the server and in the HUD data; granting it
        // again prints already_effective.
        assertEquals(List.of("Dev: " + RESULT + "granted"), run("/compoundv passive grant Dev tuberculosis"));
        assertTrue(PassiveAccess.hasRuntime(player, PassiveRegistry.TUBERCULOSIS));
        assertTrue(CompoundPassivesData.has(PassiveRegistry.TUBERCULOSIS.id()));
        assertEquals(List.of("Dev: " + RESULT + "already_effective"), run("/compoundv passive grant Dev tuberculosis"));

        // Super durability comes with the power; its tier is clamped to the passive's maximum.
        assertEquals(List.of("Dev: " + RESULT + "tier_changed"), run("/compoundv passive tier Dev super_durability 2"));
        assertEquals(2, CompoundPassivesData.tier(PassiveRegistry.SUPER_DURABILITY.id()));
        // A tier of 99 is above the maximum, so the stored override becomes the passive's maximum
        // tier.
        run("/compoundv passive tier Dev super_durability 99");
        assertEquals(PassiveStatEffects.maxTier(PassiveRegistry.SUPER_DURABILITY),
                PassiveStateAccess.tierOverride(player, PassiveRegistry.SUPER_DURABILITY));

        assertEquals(List.of("Dev: " + RESULT + "revoked"), run("/compoundv passive revoke Dev tuberculosis"));
        assertFalse(PassiveAccess.has(player, PassiveRegistry.TUBERCULOSIS));
        assertFalse(CompoundPassivesData.has(PassiveRegistry.TUBERCULOSIS.id()));
    }

    @Test
    void nonOperatorsUnknownPassivesAndPowerlessTargetsChangeNothing() {
        class_3222 player = host.player();
        // With no power held yet, the grant is refused before the passive is even looked at.
        assertEquals(List.of("Dev: " + RESULT + "target_has_no_power"), run("/compoundv passive grant Dev tuberculosis"));

        host.command("grantpower homelander Dev");
        // An unknown name prints without the target prefix. conductive_lightning is known but
        // can't be granted this way.
        assertEquals(List.of(RESULT + "unknown_passive"), run("/compoundv passive grant Dev no_such_passive"));
        assertEquals(List.of("Dev: " + RESULT + "not_grantable"), run("/compoundv passive grant Dev conductive_lightning"));
        // Runs the grant from the player's command source at permission level 0; the dispatcher
        // returns 0 and the passive isn't added.
        int changed = host.server().method_3734().method_44252(player.method_5671().method_9206(0),
                "compoundv passive grant Dev tuberculosis");
        assertEquals(0, changed);
        assertFalse(PassiveAccess.has(player, PassiveRegistry.TUBERCULOSIS));
    }
}
