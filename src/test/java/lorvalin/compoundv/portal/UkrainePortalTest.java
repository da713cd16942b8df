/*
 * Builds a wool frame around a 2 by 3 opening and uses flint and steel on its bottom row through
 * the client's block-use packet. It checks that every interior block became the portal block. It
 * then removes one frame block and checks that the whole interior has turned to air. The finally
 * block clears every frame and interior position and empties the hand.
 */
package lorvalin.compoundv.portal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2885;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import org.junit.jupiter.api.Test;

class UkrainePortalTest {
    /**
     * The frame stands in the plane z = 6.
     */
    private static final int Z = 6;

    @Test
    void flintAndSteelLightsTheWoolFrameAndBreakingTheFrameClosesIt() {
        Host host = TestHost.get();
        class_3218 world = host.player().method_51469();
        // Interior 2 wide x 3 tall (x 0..1, y 2..4); the outer frame is 5 tall: its lower two rows yellow, the rest blue.
        for (int x = -1; x <= 2; x++) {
            for (int y = 1; y <= 5; y++) {
                if (x < 0 || x > 1 || y < 2 || y > 4) {
                    world.method_8501(new class_2338(x, y, Z), (y <= 2 ? class_2246.field_10490 : class_2246.field_10294).method_9564());
                }
            }
        }
        try {
            // Clicks the top face of the bottom frame block under the interior's left column.
            class_2338 clicked = new class_2338(0, 1, Z);
            host.player().method_6122(class_1268.field_5808, new class_1799(class_1802.field_8884));
            // Sends the use-on-block packet from the client, so the click goes through the
            // server's normal handling.
            class_310.method_1551().method_1562().method_2883(new class_2885(class_1268.field_5808,
                    new class_3965(class_243.method_24953(clicked), class_2350.field_11036, clicked, false), 0));
            host.tick(2);
            for (int x = 0; x <= 1; x++) {
                for (int y = 2; y <= 4; y++) {
                    assertTrue(world.method_8320(new class_2338(x, y, Z)).method_27852(UkrainePortal.BLOCK), "lit at " + x + "," + y);
                }
            }

            // Removing the side block at (2, 3) breaks the frame, and the interior is checked as
            // air without any tick in between.
            world.method_8501(new class_2338(2, 3, Z), class_2246.field_10124.method_9564());
            for (int x = 0; x <= 1; x++) {
                for (int y = 2; y <= 4; y++) {
                    assertTrue(world.method_8320(new class_2338(x, y, Z)).method_26215(), "closed at " + x + "," + y);
                }
            }
        } finally {
            // Sets frame and interior alike to air, whether the portal was lit or not.
            for (int x = -1; x <= 2; x++) {
                for (int y = 1; y <= 5; y++) world.method_8501(new class_2338(x, y, Z), class_2246.field_10124.method_9564());
            }
            host.player().method_6122(class_1268.field_5808, class_1799.field_8037);
        }
    }
}
