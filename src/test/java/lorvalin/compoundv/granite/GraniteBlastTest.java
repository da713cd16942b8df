/*
 * Tests the granite_blast power against a golem six blocks ahead on a bedrock pad at x 9100.5.
 * Holding ability one must damage the golem with the standard beam type. Holding ability three for
 * 125 ticks must hit it with the charged type and then leave the power overheated. The overheat is
 * detected through the host's printed lines, matched by the OVERHEAT key prefix. cleanUp releases
 * both keys, removes the golem, revokes powers, returns the player to 0.5, 1.0, 0.5 and resets the
 * player's health, so each test starts from the same state.
 */
package lorvalin.compoundv.granite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Granite Blast's held beam and charged shot at a golem ahead, on a bedrock pad far from spawn. */
class GraniteBlastTest {
    /**
     * This is the pad centre; cleanUp later returns the player to 0.5, 1.0, 0.5, well away from
     * it.
     */
    private static final double X = 9100.5, Z = 0.5;
    private static final String OVERHEAT = "message.compoundv.granite_overheat";
    private final Host host = TestHost.get();
    private class_1439 golem;

    @AfterEach
    void cleanUp() {
        class_304.release("key.compoundv.ability_1");
        class_304.release("key.compoundv.ability_3");
        if (golem != null) golem.method_31472();
        PowerManager.revokeAll(host.player());
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.player().method_6033(host.player().method_6063());
        host.tick(2);
    }

    private void golemAhead() {
        class_3222 player = host.player();
        class_1937 world = player.method_51469();
        // The pad runs from three blocks behind the player to twelve ahead along z, which covers
        // the golem at Z + 6 and the ground beyond it.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 12; dz++) world.method_8652(class_2338.method_49637(X + dx, 0, Z + dz), class_2246.field_9987.method_9564(), 18);
        }
        player.field_13987.method_14363(X, 1.0, Z, 0.0F, 0.0F);
        host.command("grantpower granite_blast Dev");
        golem = class_1299.field_6147.method_5883(world);
        golem.method_5808(X, 1.0, Z + 6.0, 180.0F, 0.0F);
        golem.method_5875(true);
        world.method_8649(golem);
        host.tick(3);
    }

    @Test
    void holdingAbilityOneBurnsTheGolemWithTheBeam() {
        golemAhead();
        class_304.press("key.compoundv.ability_1");
        // Ticks one at a time, up to 40 ticks, stopping at the first health drop, so the assertion
        // reads the source of that first hit.
        for (int i = 0; i < 40 && golem.method_6032() == golem.method_6063(); i++) host.tick(1);
        assertTrue(golem.method_6081() != null && golem.method_6081().method_49708(ModDamageTypes.GRANITE_STANDARD), "hit by " + golem.method_6081());
    }

    @Test
    void aFullChargedShotHitsTheGolemThenOverheatRefusesTheBeam() {
        golemAhead();
        class_304.press("key.compoundv.ability_3");
        // Ability three is held for 125 ticks; the test treats this as a full charge.
        host.tick(125);
        class_304.release("key.compoundv.ability_3");
        for (int i = 0; i < 40 && golem.method_6032() == golem.method_6063(); i++) host.tick(1);
        assertTrue(golem.method_6081() != null && golem.method_6081().method_49708(ModDamageTypes.GRANITE_CHARGED), "hit by " + golem.method_6081());

        // The full charge's heat overheats once its beam ends; a press then only tells of the overheat again.
        for (int i = 0; i < 200 && !host.printed().get(host.printed().size() - 1).startsWith(OVERHEAT); i++) host.tick(1);
        // This marks where new output begins, so the final assertion looks only at lines printed
        // after the beam press.
        int printed = host.printed().size();
        // The golem's health is restored first, so any beam damage after the press would show as a
        // drop below its maximum.
        golem.method_6033(golem.method_6063());
        class_304.press("key.compoundv.ability_1");
        host.tick(10);
        assertEquals(golem.method_6063(), golem.method_6032(), "the beam fired while overheated");
        // The first line printed after the mark must be the overheat message again. On failure,
        // the message shows the output from the line before the mark onward.
        assertTrue(host.printed().size() > printed && host.printed().get(printed).startsWith(OVERHEAT), host.printed().subList(printed - 1, host.printed().size()).toString());
    }
}
