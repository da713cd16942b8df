/*
 * Checks that using the COMPOUND_ADMIN_PANEL item on a husk two blocks in front of the player
 * opens CompoundMobAdminScreen. It also checks that clicking that screen's grant button gives the
 * husk a power on the server. Before key.use, both the server player and the client player are set
 * to yaw and pitch 0 at the same spot. The finally block closes the screen, removes the husk and
 * empties the main hand, so later tests on the shared host see none of it.
 */
package lorvalin.compoundv.client.admin;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.power.mob.MobPowerManager;

import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1576;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_437;
import org.junit.jupiter.api.Test;

class CompoundMobAdminScreenTest {
    private final Host host = TestHost.get();

    @Test
    void panelUsedOnAMobOpensItsScreenWhichGrantsAPower() {
        class_3222 player = host.player();
        class_310 client = class_310.method_1551();
        player.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), 0.0F, 0.0F);
        class_1576 husk = class_1299.field_6071.method_5883(player.method_51469());
        husk.method_5808(player.method_23317(), player.method_23318(), player.method_23321() + 2.0D, 0.0F, 0.0F);
        player.method_51469().method_8649(husk);
        player.method_6122(class_1268.field_5808, new class_1799(ModItems.COMPOUND_ADMIN_PANEL));
        host.tick(3);
        // Whatever earlier tests left, the client player stands still where the server's does, looking at the husk.
        client.field_1724.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), 0.0F, 0.0F);
        // Zero velocity keeps the client player from drifting off its aim during the tick before
        // the key press.
        client.field_1724.method_18799(class_243.field_1353);
        host.tick(1);
        try {
            host.run("key key.use");
            assertInstanceOf(CompoundMobAdminScreen.class, client.field_1755);
            // The screen offers the first power for the husk; a click on its grant button reaches the server.
            class_437 screen = client.field_1755;
            // The grant button's rectangle is given in the layout's own units and scaled to the
            // screen's current size. The click lands on its centre: x plus half the width, y plus
            // half the height.
            CompoundAdminLayout.IntRect grant = new CompoundAdminLayout(screen.field_22789, screen.field_22790)
                    .toScreenPixels(new CompoundAdminLayout.Rect(338, 84, 132, 20));
            screen.method_25402(grant.x() + grant.width() / 2.0D, grant.y() + grant.height() / 2.0D, 0);
            host.tick(3);
            assertTrue(MobPowerManager.hasAny(husk));
        } finally {
            client.method_1507(null);
            husk.method_31472();
            player.method_6122(class_1268.field_5808, class_1799.field_8037);
        }
    }
}
