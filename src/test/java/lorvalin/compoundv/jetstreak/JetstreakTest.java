/*
 * Checks Jetstreak flight and grabbing through key presses on the shared host. The flight test
 * taps jump, waits, then holds jump for 20 ticks before checking flight and height. The grab test
 * spawns a mob in front of the player, grabs it with ability one and throws it with one attack
 * tick. cleanUp releases jump, discards the mob, moves the player back to the start spot, revokes
 * powers and resets a player field to 0.
 */
package lorvalin.compoundv.jetstreak;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jetstreak as a player flies and grabs: a double jump takes off, ability one holds the mob in sight, attack throws it. */
class JetstreakTest {
    private final Host host = TestHost.get();
    /**
     * Kept as a field so cleanUp can discard the mob even when an assert fails partway through.
     */
    private class_1646 target;

    @AfterEach
    void cleanUp() {
        class_304.release("key.jump");
        if (target != null) target.method_31472();
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        PowerManager.revokeAll(host.player());
        host.player().field_6017 = 0.0F;
        host.tick(2);
    }

    @Test
    void aDoubleJumpTakesOffAndHoldingJumpClimbs() {
        class_3222 player = host.player();
        // Starting at y 1 means that a height above 5 is a climb of more than 4 blocks.
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.command("grantpower jetstreak Dev");
        host.tick(5);
        class_304.press("key.jump");
        host.tick(1);
        class_304.release("key.jump");
        // Jump is released for two ticks, so the next press counts as a second jump rather than
        // one long hold.
        host.tick(2);
        class_304.press("key.jump");
        host.tick(20);
        assertTrue(player.method_31549().field_7479, "flying");
        assertTrue(player.method_23318() > 5.0, "climbed to " + player.method_23318());
    }

    @Test
    void abilityOneGrabsTheMobInSightAndAttackThrowsIt() {
        class_3222 player = host.player();
        host.command("grantpower jetstreak Dev");
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        target = class_1299.field_6077.method_5883(player.method_51469());
        // The mob is 2 blocks ahead along z, one block below the player's eye height, with yaw 180
        // to face back at the player, so ability one finds it in sight.
        target.method_5808(0.5, player.method_23320() - 1.0, 2.5, 180.0F, 0.0F);
        player.method_51469().method_8649(target);
        host.tick(2);
        host.run("key key.compoundv.ability_1");
        // A single tap of ability one must register the grab at once.
        assertTrue(JetstreakGrabManager.isGrabbedBy(player, target));

        class_304.press("key.attack");
        host.tick(1);
        class_304.release("key.attack");
        assertFalse(JetstreakGrabManager.isGrabbedBy(player, target));
        // A z velocity above 0.5 after one attack tick means the mob was thrown forward, away from
        // the player.
        assertTrue(target.method_18798().field_1350 > 0.5, "thrown with " + target.method_18798());
    }
}
