/*
 * Holds the client's copy of the safe-mode flags and sends toggle requests. register installs a
 * receiver that applies the two synced flags on the client thread and clears both on disconnect.
 * requestToggle refuses locally while the mode is globally forced, showing the player a message
 * instead of sending anything.
 */
package lorvalin.compoundv.client.safety;

import lorvalin.compoundv.power.SafeModeNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class SafeModeClient {
    private static boolean enabled;
    private static boolean globallyForced;

    private SafeModeClient() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(SafeModeNetworking.SYNC_PACKET, (client, handler, buffer, responseSender) -> {
            // Both flags are read on the network thread before the hand-off, enabled first and
            // then the global flag. This order must match what the sender writes.
            boolean next = buffer.readBoolean();
            boolean nextGlobal = buffer.readBoolean();
            client.execute(() -> {
                enabled = next;
                globallyForced = nextGlobal;
            });
        });
        // Clearing on disconnect keeps one server's state from carrying over to the next
        // connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            enabled = false;
            globallyForced = false;
        });
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isGloballyForced() {
        return globallyForced;
    }

    public static void requestToggle() {
        if (globallyForced) {
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43471("message.compoundv.safe_mode.global_rule"), true);
            }
            return;
        }
        // The request is sent only if the server accepts the toggle channel; otherwise the key
        // press is silently dropped.
        if (ClientPlayNetworking.canSend(SafeModeNetworking.TOGGLE_PACKET)) {
            ClientPlayNetworking.send(SafeModeNetworking.TOGGLE_PACKET, PacketByteBufs.empty());
        }
    }
}
