/*
 * Finds the block entity that a given player is holding by scanning every entity loaded in the
 * client world, and turns the local player's attack into a THROW request to the server when such a
 * block exists.
 */
package lorvalin.compoundv.client.strength;

import lorvalin.compoundv.strength.GrabbedBlockEntity;
import lorvalin.compoundv.strength.GrabbedBlockNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class GrabbedBlockClient {
    private GrabbedBlockClient() {}

    /**
     * Linear scan; returns the first block that is not removed and whose isHeldBy accepts the
     * holder, or null when there is no holder, no world or no match.
     */
    public static GrabbedBlockEntity getHeldBlock(class_1657 holder) {
        class_310 client = class_310.method_1551();
        if (holder == null || client.field_1687 == null) return null;
        for (class_1297 entity : client.field_1687.method_18112()) {
            if (entity instanceof GrabbedBlockEntity block && !block.method_31481()
                    && block.isHeldBy(holder)) {
                return block;
            }
        }
        return null;
    }

    /**
     * Returns true when the attack was used to send a throw request, and false so the caller
     * handles the attack normally.
     */
    public static boolean handleAttack() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return false;
        /* Attacking while the local player holds a block throws that block. */
        if (getHeldBlock(client.field_1724) == null) return false;
        ClientPlayNetworking.send(GrabbedBlockNetworking.THROW, PacketByteBufs.empty());
        return true;
    }
}
