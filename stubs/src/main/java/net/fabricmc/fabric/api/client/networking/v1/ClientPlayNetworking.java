// Stand-in for Fabric API's ClientPlayNetworking: play-channel receivers on the client and sends to the server, in process.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.InProcessConnection;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    /** Returns false, keeping the first, when the channel already has a receiver. */
    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return InProcessConnection.CLIENT_RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    public static boolean canSend(class_2960 channel) {
        return InProcessConnection.isConnected() && InProcessConnection.SERVER_RECEIVERS.containsKey(channel);
    }

    /** Fails when the client is not joined to the server, like the game's client outside a world. */
    public static void send(class_2960 channel, class_2540 buf) {
        InProcessConnection.sendToServer(channel, buf);
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
