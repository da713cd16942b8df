/*
 * Drives Hughie's second ability the way a player would: grant the power by command, let a few
 * ticks pass, press the ability key, then inspect where the player ended up or whether the client
 * still hangs in the air. Each test starts at (0.5, 1.0, 0.5), and the after-each hook revokes
 * every power and moves the player back there, so no power or position leaks into a later test.
 */
package lorvalin.compoundv.hughie;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Hughie's second ability, as a player uses it: a chorus-like hop to a safe spot on the floor nearby. */
class HughieRandomTeleportTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        PowerManager.revokeAll(host.player());
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(1);
    }

    @Test
    void abilityTwoTeleportsToASafeSpotWithinTheRadius() {
        class_3222 player = host.player();
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.command("grantpower hughie Dev");
        host.tick(5);
        class_243 start = player.method_19538();

        host.run("key key.compoundv.ability_2");

        class_243 end = player.method_19538();
        // Only horizontal distance is measured, because the hop may land at a different height
        // than it started from.
        double horizontal = Math.hypot(end.field_1352 - start.field_1352, end.field_1350 - start.field_1350);
        // The upper bound is the diagonal of a square whose half-side is the configured radius, so
        // a hop to any corner passes; with a radius of 8 the limit is about 11.31 blocks.
        assertTrue(horizontal > 0.0 && horizontal <= HughieConfig.current().randomTeleportRadius * Math.sqrt(2.0), "moved to " + end);
        // The hop lands standing on a solid block.
        assertTrue(player.method_51469().method_8320(class_2338.method_49637(end.field_1352, end.field_1351 - 0.5, end.field_1350)).method_51366(), "landed at " + end);
    }

    @Test
    void switchingPowerDuringTheHangAfterATeleportLetsThePlayerFall() {
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.command("grantpower hughie Dev");
        host.tick(5);

        // Pressing and releasing by hand, one tick each, keeps the check at the next assertion
        // within a couple of ticks of the hop, while the hang still lasts.
        class_304.press("key.compoundv.ability_2");
        host.tick(1);
        class_304.release("key.compoundv.ability_2");
        host.tick(1);
        assertTrue(class_310.method_1551().field_1724.method_5740(), "hanging after the hop");
        host.command("grantpower none Dev");
        // Twenty ticks give the power switch time to reach the client before gravity is checked
        // again.
        host.tick(20);

        assertFalse(class_310.method_1551().field_1724.method_5740(), "gravity is back once Hughie is gone");
    }
}
