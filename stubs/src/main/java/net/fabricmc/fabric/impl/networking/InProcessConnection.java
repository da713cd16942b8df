// Stand-in for Fabric API's networking internals: joins the one local client to one server player inside the process.
package net.fabricmc.fabric.impl.networking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The host calls connect once the player has joined (it is in the server's player list and world,
 * and the client's player and network handler exist) and disconnect when it leaves. Packets are
 * handed over at once on the sending thread, each receiver getting its own copy of the buffer.
 */
public final class InProcessConnection {
    public static final Map<class_2960, ServerPlayNetworking.PlayChannelHandler> SERVER_RECEIVERS = new ConcurrentHashMap<>();
    public static final Map<class_2960, ClientPlayNetworking.PlayChannelHandler> CLIENT_RECEIVERS = new ConcurrentHashMap<>();

    private static volatile MinecraftServer server;
    /** The local client's player; kept by id because a respawn replaces the server player object. */
    private static volatile UUID playerId;

    private InProcessConnection() {
    }

    /** Pairs the local client with this server player and fires ServerPlayConnectionEvents.JOIN. */
    public static void connect(MinecraftServer server, class_3222 player) {
        InProcessConnection.server = server;
        InProcessConnection.playerId = player.method_5667();
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, serverSender(player), server);
    }

    /** Fires ServerPlayConnectionEvents.JOIN for a player who joined without a client here (the host's second player). */
    public static void joinWithoutClient(MinecraftServer server, class_3222 player) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, serverSender(player), server);
    }

    /** Fires both sides' DISCONNECT events, then ends the pairing. */
    public static void disconnect() {
        class_3222 player = player();
        if (player != null) {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        }
        class_310 client = class_310.method_1551();
        if (isConnected() && client != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.method_1562(), client);
        }
        server = null;
        playerId = null;
    }

    public static boolean isConnected() {
        return server != null;
    }

    public static boolean isConnected(class_3222 player) {
        return isConnected() && playerId.equals(player.method_5667());
    }

    /** The server's current player for the local client, or null when none is joined. */
    public static class_3222 player() {
        return isConnected() ? server.method_3760().method_14602(playerId) : null;
    }

    /** Runs the client receiver of the channel when the player is the local client's; other players have no client. */
    public static void sendToClient(class_3222 player, class_2960 channel, class_2540 buf) {
        ClientPlayNetworking.PlayChannelHandler receiver = CLIENT_RECEIVERS.get(channel);
        if (receiver == null || !isConnected(player)) {
            return;
        }
        class_310 client = class_310.method_1551();
        receiver.receive(client, client.method_1562(), PacketByteBufs.copy(buf), ClientPlayNetworking::send);
    }

    /** Runs the server receiver of the channel with the local client's player. */
    public static void sendToServer(class_2960 channel, class_2540 buf) {
        if (!isConnected()) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        ServerPlayNetworking.PlayChannelHandler receiver = SERVER_RECEIVERS.get(channel);
        class_3222 player = player();
        if (receiver == null || player == null) {
            return;
        }
        receiver.receive(server, player, player.field_13987, PacketByteBufs.copy(buf), serverSender(player));
    }

    private static PacketSender serverSender(class_3222 player) {
        return (channel, buf) -> ServerPlayNetworking.send(player, channel, buf);
    }
}
