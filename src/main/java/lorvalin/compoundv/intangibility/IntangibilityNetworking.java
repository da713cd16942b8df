/*
 * Receives the client's intangibility toggle packet and sends out two kinds of packets. A
 * per-entity state packet goes to every player tracking the entity, plus the entity itself if it
 * is a player, and an energy sync packet goes to one player. The toggle handler hops onto the
 * server thread before touching power state and drops the request while the player's input is
 * locked.
 */
package lorvalin.compoundv.intangibility;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Server-side packet routing and tracking broadcasts for Intangibility events. */
public final class IntangibilityNetworking {
    public static final class_2960 TOGGLE_PACKET = TheBoysMod.id("intangibility_toggle");
    public static final class_2960 SYNC_PACKET = TheBoysMod.id("intangibility_sync");
    public static final class_2960 STATE_PACKET = TheBoysMod.id("intangibility_state");

    private IntangibilityNetworking() {
    }

    public static void register() {
        // The receiver lambda runs off the main server thread, so server.execute defers the toggle
        // to the server thread.
        ServerPlayNetworking.registerGlobalReceiver(TOGGLE_PACKET, (server, player, handler, buf, responseSender) -> server.execute(() -> {
            if (!UncontrolledActivationManager.isInputLocked(player)) {
                IntangibilityManager.toggleIntangibility(player);
            }
        }));
    }

    public static void broadcastState(class_3222 player, boolean intangible) {
        // The cast selects the entity overload instead of recursing into this one.
        broadcastState((class_1309) player, intangible);
    }

    public static void broadcastState(class_1309 source, boolean intangible) {
        for (class_3222 tracker : PlayerLookup.tracking(source)) {
            class_2540 buffer = PacketByteBufs.create();
            // Layout is the entity id as a var-int, then the intangible flag; a new buffer is
            // built for each recipient.
            buffer.method_10804(source.method_5628());
            buffer.writeBoolean(intangible);
            ServerPlayNetworking.send(tracker, STATE_PACKET, buffer);
        }

        if (source instanceof class_3222 player) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(source.method_5628());
            buffer.writeBoolean(intangible);
            ServerPlayNetworking.send(player, STATE_PACKET, buffer);
        }
    }

    public static void sendEnergy(class_3222 player, float energy, float maxEnergy, boolean active, int cooldownTicks) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeFloat(energy);
        buffer.writeFloat(maxEnergy);
        buffer.writeBoolean(active);
        // A negative cooldown is sent as 0, so -5 becomes 0.
        buffer.method_10804(Math.max(0, cooldownTicks));
        ServerPlayNetworking.send(player, SYNC_PACKET, buffer);
    }
}
