/*
 * Sends the server's placement of a held body to every player in the holder's world, plus a
 * release notice when a body is let go. Each held-position packet carries holder id, held id, the
 * position, the held body's yaw and pitch, then a flag, and a receiver must read them in that
 * order. The two broadcastHeldPosition overloads send the flag false and
 * broadcastAuthoritativeHeldPosition sends it true. No packets are received here.
 */
package lorvalin.compoundv.strength;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class GrabPositionNetworking {
    public static final class_2960 HELD_POSITION = TheBoysMod.id("grab_held_position");
    public static final class_2960 RELEASED = TheBoysMod.id("grab_released");

    private GrabPositionNetworking() {}

    public static void registerServerReceivers() {
        // No client-to-server packets.
    }

    /**
     * The server-player overload resolves to the same private sender as the living-entity one,
     * with the flag false.
     */
    public static void broadcastHeldPosition(class_3222 sender, class_1297 held, class_243 authoritativePos) {
        broadcastHeldPosition(sender, held, authoritativePos, false);
    }
    public static void broadcastHeldPosition(class_1309 holder, class_1297 held, class_243 authoritativePos) {
        broadcastHeldPosition(holder, held, authoritativePos, false);
    }
    public static void broadcastAuthoritativeHeldPosition(class_1309 holder, class_1297 held, class_243 authoritativePos) {
        broadcastHeldPosition(holder, held, authoritativePos, true);
    }

    private static void broadcastHeldPosition(class_1309 holder, class_1297 held, class_243 authoritativePos,
                                              boolean keepLocalRenderPosition) {
        // Nothing is sent for a null holder or held body, or when the holder is not in a server
        // world.
        if (holder == null || held == null || !(holder.method_37908() instanceof class_3218 world)) return;
        for (class_3222 viewer : world.method_18456()) {
            // Each viewer gets its own freshly written buffer with identical contents.
            class_2540 buf = PacketByteBufs.create();
            buf.method_10804(holder.method_5628());
            buf.method_10804(held.method_5628());
            buf.writeDouble(authoritativePos.field_1352);
            buf.writeDouble(authoritativePos.field_1351);
            buf.writeDouble(authoritativePos.field_1350);
            buf.writeFloat(held.method_36454());
            buf.writeFloat(held.method_36455());
            buf.writeBoolean(keepLocalRenderPosition);
            ServerPlayNetworking.send(viewer, HELD_POSITION, buf);
        }
    }

    /**
     * The packet holds only the held body's id; every player in that world receives it, with no
     * distance limit.
     */
    public static void broadcastReleased(class_1297 held) {
        if (!(held.method_37908() instanceof class_3218 world)) return;
        for (class_3222 viewer : world.method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            buf.method_10804(held.method_5628());
            ServerPlayNetworking.send(viewer, RELEASED, buf);
        }
    }
}
