/*
 * Carries super jump traffic over Fabric networking. Clients send a one-byte action on the input
 * channel, and the server maps it to SuperJumpManager calls on the server thread. The server sends
 * every player in the source's world the source's entity id and a charging flag on the animation
 * channel.
 */
package lorvalin.compoundv.superjump;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class SuperJumpNetworking {
    public static final class_2960 INPUT_PACKET = TheBoysMod.id("super_jump_input");
    public static final class_2960 ANIMATION_PACKET = TheBoysMod.id("super_jump_animation");

    public static final byte START = 0;
    public static final byte RELEASE = 1;
    public static final byte CANCEL = 2;
    public static final byte HEARTBEAT = 3;

    private SuperJumpNetworking() {
    }

    public static void registerServerReceiver() {
        ServerPlayNetworking.registerGlobalReceiver(INPUT_PACKET, (server, player, handler, buffer, sender) -> {
            // The byte is read at once on the network thread, and the manager calls then run on
            // the server thread through execute.
            byte action = buffer.readByte();
            server.execute(() -> {
                switch (action) {
                    case START -> SuperJumpManager.startCharging(player);
                    case RELEASE -> SuperJumpManager.release(player);
                    case CANCEL -> SuperJumpManager.cancel(player);
                    case HEARTBEAT -> SuperJumpManager.heartbeat(player);
                    // Unknown action bytes are ignored.
                    default -> {
                    }
                }
            });
        });
    }

    public static class_2540 input(byte action) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeByte(action);
        return buffer;
    }

    public static void broadcastCharging(class_3222 source, boolean active) {
        if (source == null || !(source.method_37908() instanceof class_3218 world)) return;
        for (class_3222 receiver : world.method_18456()) {
            // Each receiver gets its own buffer holding a varint entity id followed by the flag.
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(source.method_5628());
            buffer.writeBoolean(active);
            ServerPlayNetworking.send(receiver, ANIMATION_PACKET, buffer);
        }
    }
}
