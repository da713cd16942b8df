/*
 * Places the pylon and checks it suppresses nothing while unpowered. It then sets a block at POWER
 * beside it and ticks, after which the pylon's POWERED property is on and the enabled message is
 * printed. Clearing POWER again turns suppression off and prints the disabled message. Both
 * message keys carry the radius 30 as their argument. Cleanup resets both positions to the block
 * state the test uses to remove power.
 */
package lorvalin.compoundv.suppression;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A pylon under redstone power keeps natural powers from mobs spawning within 30 blocks, and tells players near it. */
class PowerSuppressionPylonTest {
    /**
     * POWER is one block along x from PYLON, so the block placed there sits right against the
     * pylon.
     */
    private static final class_2338 PYLON = new class_2338(4, 1, 4);
    private static final class_2338 POWER = new class_2338(5, 1, 4);
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        class_3218 world = host.player().method_51469();
        world.method_8652(POWER, class_2246.field_10124.method_9564(), 3);
        world.method_8652(PYLON, class_2246.field_10124.method_9564(), 3);
        host.tick(1);
    }

    @Test
    void aPoweredPylonSuppressesNaturalPowersInItsRadius() {
        class_3218 world = host.player().method_51469();
        world.method_8652(PYLON, PowerSuppressionPylon.BLOCK.method_9564(), 3);
        // An offset of 3 is well inside 30, so a false here shows the unpowered pylon suppresses
        // nothing rather than that the point is out of range.
        assertFalse(PowerSuppressionPylon.suppressesNaturalPower(world, PYLON.method_10069(3, 0, 0)));

        world.method_8652(POWER, class_2246.field_10002.method_9564(), 3);
        // Two ticks pass so the change at POWER has been handled before the pylon's state and the
        // printed lines are read.
        host.tick(2);
        assertTrue(world.method_8320(PYLON).method_11654(PowerSuppressionPylon.PylonBlock.POWERED));
        // The printed list is the failure message, so a mismatch shows every line the host
        // printed.
        assertTrue(host.printed().contains("message.compoundv.power_suppression_beacon.enabled[30]"), host.printed().toString());
        // The pair fixes the edge: exactly 30 blocks along x is inside and 31 is outside, so the
        // radius is inclusive.
        assertTrue(PowerSuppressionPylon.suppressesNaturalPower(world, PYLON.method_10069(-30, 0, 0)));
        assertFalse(PowerSuppressionPylon.suppressesNaturalPower(world, PYLON.method_10069(-31, 0, 0)));

        world.method_8652(POWER, class_2246.field_10124.method_9564(), 3);
        host.tick(2);
        assertFalse(PowerSuppressionPylon.suppressesNaturalPower(world, PYLON.method_10069(3, 0, 0)));
        assertTrue(host.printed().contains("message.compoundv.power_suppression_beacon.disabled[30]"), host.printed().toString());
    }
}
