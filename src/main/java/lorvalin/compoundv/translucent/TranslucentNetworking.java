/*
 * Defines four packet identifiers and carries the translucent feature's traffic in both
 * directions. Two server receivers take client toggle requests and vision-capability reports and
 * hand them to TranslucentManager on the server thread. broadcastState and sendEnergy build
 * buffers and push state and energy packets to clients. The order of writes in each buffer is the
 * wire format, so client readers must read fields in that same order.
 */
package lorvalin.compoundv.translucent;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class TranslucentNetworking {
    public static final class_2960 TOGGLE_PACKET = TheBoysMod.id("translucent_toggle");
    public static final class_2960 VISION_CAPABILITY_PACKET = TheBoysMod.id("translucent_vision_capability");
    public static final class_2960 STATE_PACKET = TheBoysMod.id("translucent_state");
    public static final class_2960 ENERGY_PACKET = TheBoysMod.id("translucent_energy");

    private TranslucentNetworking() {
    }

    /**
     * Call once during server setup. Both handlers defer the manager call through server.execute,
     * so it runs on the server thread rather than the network thread.
     */
    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(TOGGLE_PACKET, (server, player, handler, buffer, responseSender) ->
                server.execute(() -> {
                    // Toggle requests are silently dropped while UncontrolledActivationManager
                    // reports the player's input as locked.
                    if (!UncontrolledActivationManager.isInputLocked(player)) {
                        TranslucentManager.toggleInvisibility(player);
                    }
                }));
        ServerPlayNetworking.registerGlobalReceiver(VISION_CAPABILITY_PACKET, (server, player, handler, buffer, responseSender) -> {
            // The flag is read inside the receiver itself, so the deferred task captures a plain
            // boolean rather than the buffer.
            boolean hasPostVision = buffer.readBoolean();
            server.execute(() -> TranslucentManager.setClientHasPostVision(player, hasPostVision));
        });
    }

    /**
     * The cast selects the class_1309 overload explicitly; without it this call would resolve to
     * itself and recurse.
     */
    public static void broadcastState(class_3222 player, boolean invisible) {
        broadcastState((class_1309) player, invisible);
    }

    /**
     * Sends a separate buffer to every player in the source's world, including the source if it is
     * one. The layout is a varint entity id, then a UUID, then the flag. The source must sit in a
     * class_3218 world or the cast throws.
     */
    public static void broadcastState(class_1309 source, boolean invisible) {
        for (class_3222 receiver : ((class_3218) source.method_37908()).method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(source.method_5628());
            buffer.method_10797(source.method_5667());
            buffer.writeBoolean(invisible);
            ServerPlayNetworking.send(receiver, STATE_PACKET, buffer);
        }
    }

    /**
     * Sent only to the given player. Clamping means energy -3 and maximum 0 go out as 0.0 and 1.0,
     * so the client never sees a negative energy or a maximum below 1.
     */
    public static void sendEnergy(class_3222 player, float energy, float maximumEnergy, boolean invisible) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeFloat(Math.max(0.0F, energy));
        buffer.writeFloat(Math.max(1.0F, maximumEnergy));
        buffer.writeBoolean(invisible);
        ServerPlayNetworking.send(player, ENERGY_PACKET, buffer);
    }
}
