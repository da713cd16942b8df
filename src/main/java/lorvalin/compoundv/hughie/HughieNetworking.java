/*
 * Defines the packet channel ids for the Hughie power and the server side of its networking. One
 * receiver takes client teleport requests, and static senders push the energy display, teleport
 * effects, distortion visuals and grab state to clients. A teleport request has its mode read on
 * the network thread, its remaining bytes copied, and the manager call deferred to the server
 * thread behind an input-lock check. The effect senders collect viewers into a HashSet, so a
 * player near both endpoints, or also the teleporting player, receives one distortion packet, and
 * they build a fresh buffer for every send.
 */
package lorvalin.compoundv.hughie;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class HughieNetworking {
    public static final class_2960 TELEPORT_PACKET = TheBoysMod.id("hughie_teleport");
    public static final class_2960 ENERGY_PACKET = TheBoysMod.id("hughie_energy");
    public static final class_2960 TELEPORT_EFFECT_PACKET = TheBoysMod.id("hughie_teleport_effect");
    public static final class_2960 TELEPORT_DISTORTION_PACKET = TheBoysMod.id("hughie_teleport_distortion");
    public static final class_2960 GRAB_STATE_PACKET = TheBoysMod.id("hughie_grab_state");
    /**
     * Radius in blocks searched around both the origin and the destination when picking distortion
     * viewers.
     */
    private static final double DISTORTION_TRACKING_RANGE = 128.0D;

    private HughieNetworking() {
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(TELEPORT_PACKET, (server, player, handler, buffer, responseSender) -> {
            int mode = buffer.method_10816();
            // The incoming buffer is released once the receiver returns, so the rest of the
            // request is copied to outlive the deferred task.
            class_2540 payload = PacketByteBufs.copy(buffer);
            server.execute(() -> {
                // The lock is checked when the task runs on the server thread, not when the packet
                // arrives.
                if (UncontrolledActivationManager.isInputLocked(player)) {
                    return;
                }
                HughieManager.teleport(player, mode, payload);
            });
        });
    }

    public static void sendEnergy(class_3222 player, float energy, float maximumEnergy, float targetedTeleportRange) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeFloat(energy);
        buffer.writeFloat(maximumEnergy);
        // Only the range is clamped, so a negative value is sent as 0 while energy and maximum
        // pass unchanged.
        buffer.writeFloat(Math.max(0.0F, targetedTeleportRange));
        ServerPlayNetworking.send(player, ENERGY_PACKET, buffer);
    }

    public static void sendTeleportEffect(class_3222 player, class_243 origin, class_243 destination) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeDouble(origin.field_1352);
        buffer.writeDouble(origin.field_1351);
        buffer.writeDouble(origin.field_1350);
        buffer.writeDouble(destination.field_1352);
        buffer.writeDouble(destination.field_1351);
        buffer.writeDouble(destination.field_1350);
        // This packet goes only to the teleporting player, whereas the distortion packets below
        // also reach nearby players.
        ServerPlayNetworking.send(player, TELEPORT_EFFECT_PACKET, buffer);

        // The sender is added explicitly, so they get the distortion even if the around-position
        // lookups miss them.
        Set<class_3222> viewers = new HashSet<>();
        viewers.add(player);
        viewers.addAll(PlayerLookup.around(player.method_51469(), origin, DISTORTION_TRACKING_RANGE));
        viewers.addAll(PlayerLookup.around(player.method_51469(), destination, DISTORTION_TRACKING_RANGE));
        // Each viewer gets its own buffer rather than one buffer shared across sends.
        for (class_3222 viewer : viewers) {
            class_2540 distortion = PacketByteBufs.create();
            // Unlike the self-only effect packet, the distortion payload starts with the
            // teleporting entity's id.
            distortion.method_10804(player.method_5628());
            distortion.writeDouble(origin.field_1352);
            distortion.writeDouble(origin.field_1351);
            distortion.writeDouble(origin.field_1350);
            distortion.writeDouble(destination.field_1352);
            distortion.writeDouble(destination.field_1351);
            distortion.writeDouble(destination.field_1350);
            ServerPlayNetworking.send(viewer, TELEPORT_DISTORTION_PACKET, distortion);
        }
    }

    public static void broadcastGrabState(class_3222 owner, int targetId, class_243 anchor) {
        // Sent to every player in the owner's world, with no distance limit, unlike the distortion
        // packets.
        for (class_3222 receiver : owner.method_51469().method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(owner.method_5628());
            // The target id is offset by one, so -1 is written as 0 and 7 as 8, and the reader
            // must subtract one.
            buffer.method_10804(targetId + 1);
            buffer.writeDouble(anchor.field_1352);
            buffer.writeDouble(anchor.field_1351);
            buffer.writeDouble(anchor.field_1350);
            ServerPlayNetworking.send(receiver, GRAB_STATE_PACKET, buffer);
        }
    }

    /**
     * Overload for a non-player source: no self-only effect packet is sent, and viewers also
     * include players close to the entity itself.
     */
    public static void sendTeleportEffect(class_1309 source, class_243 origin, class_243 destination) {
        Set<class_3222> viewers = new HashSet<>();
        // The source's world is cast to the server world type, so this must only be called
        // server-side.
        viewers.addAll(PlayerLookup.around((class_3218) source.method_37908(), origin, DISTORTION_TRACKING_RANGE));
        viewers.addAll(PlayerLookup.around((class_3218) source.method_37908(), destination, DISTORTION_TRACKING_RANGE));
        // 16384 is 128 squared, so this adds players within the tracking range of the entity's
        // current position.
        viewers.addAll(((class_3218) source.method_37908()).method_18766(player -> player.method_5858(source) <= 16384.0D));
        for (class_3222 viewer : viewers) {
            class_2540 distortion = PacketByteBufs.create();
            distortion.method_10804(source.method_5628());
            distortion.writeDouble(origin.field_1352);
            distortion.writeDouble(origin.field_1351);
            distortion.writeDouble(origin.field_1350);
            distortion.writeDouble(destination.field_1352);
            distortion.writeDouble(destination.field_1351);
            distortion.writeDouble(destination.field_1350);
            ServerPlayNetworking.send(viewer, TELEPORT_DISTORTION_PACKET, distortion);
        }
    }
}
