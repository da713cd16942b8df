/*
 * Turns a mouse scroll into a one-step scroll packet for a held size manipulator, but only while
 * field_1832's method_1434 is true. It returns true when the scroll was sent.
 */
package lorvalin.compoundv.client.item;

import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.item.SizeManipulatorNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1268;
import net.minecraft.class_2540;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class SizeManipulatorClient {
    private SizeManipulatorClient() {
    }

    public static boolean handleMouseScroll(double amount) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || !client.field_1690.field_1832.method_1434() || amount == 0.0) {
            return false;
        }

        // The main-hand check runs first, so with the item in both hands only field_5808 is sent.
        class_1268 hand = client.field_1724.method_6047().method_31574(ModItems.SIZE_MANIPULATOR) ? class_1268.field_5808
                : client.field_1724.method_6079().method_31574(ModItems.SIZE_MANIPULATOR) ? class_1268.field_5810 : null;
        if (hand == null) {
            return false;
        }

        class_2540 buffer = PacketByteBufs.create();
        // The server gets a byte hand ordinal and then the step; any positive amount sends 1 and
        // any negative sends -1, so a scroll of 3.0 still moves one step.
        buffer.writeByte(hand.ordinal());
        buffer.writeInt(amount > 0.0 ? 1 : -1);
        ClientPlayNetworking.send(SizeManipulatorNetworking.SCROLL, buffer);
        return true;
    }
}
