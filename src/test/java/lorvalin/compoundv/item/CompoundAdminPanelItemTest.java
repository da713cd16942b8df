/*
 * Checks that using the admin panel item opens its screen on the client only for an operator.
 * usePanel puts the item in the main hand, sends the client's use packet directly and waits two
 * ticks for the result to reach the client's current screen. The after-each hook closes any
 * screen, empties the hand and makes the player an operator again, so the op removal in the second
 * test does not carry over.
 */
package lorvalin.compoundv.item;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.admin.CompoundAdminPanelScreen;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2886;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CompoundAdminPanelItemTest {
    private final Host host = TestHost.get();
    private final class_310 client = class_310.method_1551();

    @AfterEach
    void closeAndRestoreOp() {
        client.method_1507(null);
        host.player().method_6122(class_1268.field_5808, class_1799.field_8037);
        host.server().method_3760().method_14582(host.player().method_7334());
    }

    @Test
    void opensThePanelForAnOperator() {
        usePanel();
        assertInstanceOf(CompoundAdminPanelScreen.class, client.field_1755);
    }

    @Test
    void opensNothingForAPlayerWithoutOp() {
        host.server().method_3760().method_14604(host.player().method_7334());
        usePanel();
        // A null current screen means nothing was opened at all.
        assertNull(client.field_1755);
    }

    private void usePanel() {
        host.player().method_6122(class_1268.field_5808, new class_1799(ModItems.COMPOUND_ADMIN_PANEL));
        // The use packet is sent for the main hand with sequence number 0.
        client.method_1562().method_2883(new class_2886(class_1268.field_5808, 0));
        host.tick(2);
    }
}
