/*
 * Syncs safe mode between server and client over two packet ids. A toggle request from the client
 * runs on the server thread, then the new state is sent back with a message. A sync also goes out
 * on join and when a player entity is copied. The sync packet holds two booleans, the effective
 * state then the global-force flag, and the reader must take them in that order.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class SafeModeNetworking {
    public static final class_2960 TOGGLE_PACKET =
            TheBoysMod.id("safe_mode_toggle");
    public static final class_2960 SYNC_PACKET =
            TheBoysMod.id("safe_mode_sync");

    private SafeModeNetworking() {
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(
                TOGGLE_PACKET,
                (server, player, handler, buffer, responseSender) -> {
                    // Fabric runs the receiver on the network thread, so the toggle is handed to
                    // the server thread before it touches player data.
                    server.execute(() -> toggle(player));
                }
        );

        ServerPlayConnectionEvents.JOIN.register(
                (handler, sender, server) -> sendSync(handler.field_14140)
        );
        // The copied player is a new entity, so its client state is resent.
        ServerPlayerEvents.COPY_FROM.register(
                (oldPlayer, newPlayer, alive) -> sendSync(newPlayer)
        );
    }

    /**
     * Under the global rule the stored flag stays as it is; the client is resynced and told why.
     */
    private static void toggle(class_3222 player) {
        if (SafeModeManager.isGloballyForced()) {
            sendSync(player);
            player.method_7353(
                    class_2561.method_43471(
                            "message.compoundv.safe_mode.global_rule"
                    ),
                    true
            );
            return;
        }

        boolean enabled = SafeModeManager.toggle(player);
        sendSync(player);
        player.method_7353(
                class_2561.method_43471(
                        enabled
                                ? "message.compoundv.safe_mode.enabled"
                                : "message.compoundv.safe_mode.disabled"
                ),
                true
        );
    }

    public static void sendSync(class_3222 player) {
        class_2540 buffer = PacketByteBufs.create();
        // The effective state, which includes the global rule, is written first.
        buffer.writeBoolean(SafeModeManager.isEnabled(player));
        buffer.writeBoolean(SafeModeManager.isGloballyForced());
        ServerPlayNetworking.send(player, SYNC_PACKET, buffer);
    }
}
