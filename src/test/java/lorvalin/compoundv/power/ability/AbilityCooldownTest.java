/*
 * The test grants Sister Sage through a chat command, confirms the super-intelligence passive is
 * present, and presses the first ability key. It then expects the lobotomy to be active and the
 * passive to be hidden. Both the server's remaining cooldown and the client's copy must fall
 * inside the last 30 ticks of the configured length. Cleanup clears both cooldown records and
 * restores full health.
 */
package lorvalin.compoundv.power.ability;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.ability.AbilityCooldownClient;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.sistersage.SisterSageConfig;
import lorvalin.compoundv.sistersage.SisterSageManager;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** An ability's cooldown, kept under its power and ability ids, on the server and on the player's HUD. */
class AbilityCooldownTest {
    /**
     * The server manager and the HUD both look up the cooldown by this key: the sister_sage power
     * id plus the ability name lobotomy.
     */
    private static final AbilityKey LOBOTOMY = AbilityKey.of(new class_2960("compoundv", "sister_sage"), "lobotomy");
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        class_3222 player = host.player();
        PowerManager.revokeAll(player);
        PowerManager.getData(player).setSisterSageLobotomyCooldownTicks(0);
        AbilityCooldownManager.clear(player, LOBOTOMY);
        player.method_6033(player.method_6063());
        host.tick(1);
    }

    @Test
    void sisterSagesLobotomyStartsItsCooldownAndHidesSuperIntelligence() {
        host.run("/grantpower sister_sage Dev");
        class_3222 player = host.player();
        assertTrue(PassiveAccess.has(player, PassiveRegistry.SUPER_INTELLIGENCE));

        host.run("key key.compoundv.ability_1");

        assertTrue(SisterSageManager.isLobotomyActive(player));
        assertFalse(PassiveAccess.has(player, PassiveRegistry.SUPER_INTELLIGENCE));
        int cooldown = SisterSageConfig.current().lobotomyCooldownTicks;
        int remaining = AbilityCooldownManager.remainingTicks(player, LOBOTOMY);
        // The 30-tick window allows for ticks spent between the press and the read. The upper
        // bound rules out a cooldown longer than the configured one.
        assertTrue(remaining > cooldown - 30 && remaining <= cooldown, "server " + remaining);
        int shown = AbilityCooldownClient.remainingTicks(LOBOTOMY);
        assertTrue(shown > cooldown - 30 && shown <= cooldown, "client " + shown);
    }
}
