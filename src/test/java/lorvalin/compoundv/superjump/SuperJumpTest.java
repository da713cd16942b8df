/*
 * Measures how high the player climbs after a jump charged for a given number of ticks, looking up
 * with sneak and jump held. peakAfterCharging presses both keys, holds them for the given ticks,
 * releases them and tracks the highest y over thirty ticks. The test compares a 4-tick charge with
 * a 14-tick one. Cleanup releases both keys, revokes powers and returns the player to spawn.
 */
package lorvalin.compoundv.superjump;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_304;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The super jump, as a player charges it looking up with jump and sneak held: only a full charge launches. */
class SuperJumpTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        class_304.release("key.jump");
        class_304.release("key.sneak");
        PowerManager.revokeAll(host.player());
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.player().field_6017 = 0.0F;
        host.tick(2);
    }

    private double peakAfterCharging(int ticks) {
        class_3222 player = host.player();
        class_304.press("key.sneak");
        class_304.press("key.jump");
        host.tick(ticks);
        class_304.release("key.jump");
        class_304.release("key.sneak");
        // The peak starts at the height at release, so a rise already under way when the keys come
        // up still counts.
        double peak = player.method_23318();
        for (int i = 0; i < 30; i++) {
            host.tick(1);
            peak = Math.max(peak, player.method_23318());
        }
        return peak;
    }

    @Test
    void aFullChargeLaunchesHighWhereAnEarlyReleaseDoesNot() {
        class_3222 player = host.player();
        host.command("grantpower super_strength Dev");
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, -60.0F);
        host.tick(3);
        double early = peakAfterCharging(4);
        // The bounds are absolute y, not rise: from a start at y 1.0, 2.5 allows at most 1.5
        // blocks of rise and 6.0 needs more than 5.
        assertTrue(early < 2.5, "an early release rose to " + early);
        host.tick(20);
        double full = peakAfterCharging(14);
        assertTrue(full > 6.0, "a full charge rose to " + full);
    }
}
