/*
 * Drives the starlight power through the client's key bindings to check passive flight end to end.
 * It builds a 5×5 stone pad at y 0 around a point offset from the player's recorded start, puts
 * the player on it and grants the power. Two jump taps followed by a held jump must leave the
 * player flying above y 5, and a held sneak must bring them down to land with flight over. The
 * finally block releases both keys, revokes the power and returns the player to the recorded
 * start, whatever the assertions did.
 */
package lorvalin.compoundv.flight;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

class PassiveFlightTest {
    @Test
    void starlightTakesOffWithADoubleJumpAndLandsBySneaking() {
        Host host = TestHost.get();
        class_3222 player = host.player();
        class_243 home = player.method_19538();
        double x = home.field_1352 - 7000.5, z = home.field_1350 + 0.5;
        class_1937 world = player.method_51469();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) world.method_8652(class_2338.method_49637(x + dx, 0, z + dz), class_2246.field_10340.method_9564(), 18);
        }
        player.field_13987.method_14363(x, 1.0, z, 0.0F, 0.0F);
        player.field_6017 = 0.0F;
        host.command("grantpower starlight Dev");
        try {
            host.tick(5);
            // Two jump presses in quick succession, then jump held to climb.
            tap("key.jump");
            host.tick(2);
            class_304.press("key.jump");
            host.tick(20);
            class_304.release("key.jump");
            assertTrue(player.method_31549().field_7479, "flying");
            assertTrue(player.method_23318() > 5.0, "climbed to " + player.method_23318());

            class_304.press("key.sneak");
            // The loop is capped at 200 ticks, so a player who never comes down fails the "landed"
            // assertion instead of hanging the test.
            for (int i = 0; i < 200 && !player.method_24828(); i++) host.tick(1);
            class_304.release("key.sneak");
            host.tick(2);
            assertTrue(player.method_24828(), "landed");
            assertFalse(player.method_31549().field_7479, "flight ends on landing");
        } finally {
            class_304.release("key.jump");
            class_304.release("key.sneak");
            host.command("grantpower none Dev");
            player.field_13987.method_14363(home.field_1352, home.field_1351, home.field_1350, 0.0F, 0.0F);
            host.tick(1);
        }
    }

    /**
     * The key is held for exactly one tick before release, so each call is a single short press;
     * the test runs two ticks between its tap and the held jump.
     */
    private static void tap(String key) {
        class_304.press(key);
        TestHost.get().tick(1);
        class_304.release(key);
    }
}
