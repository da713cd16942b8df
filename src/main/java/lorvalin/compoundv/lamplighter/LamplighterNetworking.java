/*
 * Defines the lamplighter packet channels, handles the press and release packets that switch a
 * player's stream on or off, and sends stream, pose and fire-particle visuals to players in the
 * source's server world. Received packets are handed to the server thread through server.execute
 * before LamplighterManager is touched. Every broadcast returns without sending unless the entity
 * is in a class_3218 world, picks recipients by squared distance against 96 × 96 = 9216, and
 * builds a new buffer for each recipient.
 */
package lorvalin.compoundv.lamplighter;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class LamplighterNetworking {
    /**
     * STREAM_PRESS and STREAM_RELEASE have server receivers here; the other four channels are only
     * sent from the server.
     */
    public static final class_2960 STREAM_PRESS = TheBoysMod.id("lamplighter_stream_press");
    public static final class_2960 STREAM_RELEASE = TheBoysMod.id("lamplighter_stream_release");
    public static final class_2960 STREAM_VISUAL = TheBoysMod.id("lamplighter_stream_visual");
    public static final class_2960 POSE_VISUAL = TheBoysMod.id("lamplighter_pose_visual");
    public static final class_2960 FIRE_PARTICLE_SPAWN = TheBoysMod.id("lamplighter_fire_particle_spawn");
    public static final class_2960 FIRE_PARTICLE_REMOVE = TheBoysMod.id("lamplighter_fire_particle_remove");

    private LamplighterNetworking() {
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(STREAM_PRESS, (server, player, handler, buffer, responseSender) -> server.execute(() -> {
            // Presses are ignored while input is locked, but releases are always applied, so a
            // locked player's stream can still be switched off.
            if (!UncontrolledActivationManager.isInputLocked(player)) {
                LamplighterManager.setStreamActive(player, true);
            }
        }));
        ServerPlayNetworking.registerGlobalReceiver(STREAM_RELEASE, (server, player, handler, buffer, responseSender) -> server.execute(() ->
                LamplighterManager.setStreamActive(player, false)));
    }

    /**
     * The overloads fill in defaults step by step: style 0, then visualProfile 0.
     */
    public static void broadcastStream(class_3222 source, boolean active, class_243 origin,
                                       class_243 direction, double range, long seed) {
        broadcastStream((class_1309) source, active, origin, direction, range, seed);
    }

    public static void broadcastStream(class_1309 source, boolean active, class_243 origin,
                                       class_243 direction, double range, long seed) {
        broadcastStream(source, active, origin, direction, range, seed, 0);
    }

    public static void broadcastStream(class_1309 source, boolean active, class_243 origin,
                                       class_243 direction, double range, long seed, int style) {
        broadcastStream(source, active, origin, direction, range, seed, style, 0);
    }

    public static void broadcastStream(class_1309 source, boolean active, class_243 origin,
                                       class_243 direction, double range, long seed, int style,
                                       int visualProfile) {
        if (!(source.method_37908() instanceof class_3218 world)) {
            return;
        }
        // Start and update packets go only to players within 96 blocks. A stop packet goes to
        // every player in the world, so viewers who have since moved away also clear the stream.
        for (class_3222 player : world.method_18766(candidate ->
                !active || candidate.method_5858(source) <= 96.0D * 96.0D)) {
            class_2540 buffer = PacketByteBufs.create();
            // Layout: entity id as a varint, then the active flag; only active packets add origin,
            // direction, range, seed and two clamped bytes. For example, style 5 is sent as 2 and
            // style -1 as 0.
            buffer.method_10804(source.method_5628());
            buffer.writeBoolean(active);
            if (active) {
                writeVec(buffer, origin);
                writeVec(buffer, direction);
                buffer.writeDouble(range);
                buffer.writeLong(seed);
                buffer.writeByte(Math.max(0, Math.min(2, style)));
                buffer.writeByte(Math.max(0, Math.min(1, visualProfile)));
            }
            ServerPlayNetworking.send(player, STREAM_VISUAL, buffer);
        }
    }

    public static void broadcastPose(class_3222 owner, boolean active) {
        broadcastPose((class_1309) owner, active);
    }

    public static void broadcastPose(class_1309 owner, boolean active) {
        if (!(owner.method_37908() instanceof class_3218 world)) {
            return;
        }
        for (class_3222 player : world.method_18766(candidate ->
                candidate.method_5858(owner) <= 96.0D * 96.0D)) {
            class_2540 buffer = PacketByteBufs.create();
            // Pose packets carry only the entity id varint and the flag.
            buffer.method_10804(owner.method_5628());
            buffer.writeBoolean(active);
            ServerPlayNetworking.send(player, POSE_VISUAL, buffer);
        }
    }

    public static void broadcastFireParticle(class_3222 owner, long particleId, class_243 position,
                                             int style) {
        broadcastFireParticle((class_1309) owner, particleId, position, style);
    }

    public static void broadcastFireParticle(class_1309 owner, long particleId, class_243 position,
                                             int style) {
        if (!(owner.method_37908() instanceof class_3218 world)) {
            return;
        }
        // Players near either the owner or the particle's position receive it. The style byte is
        // not clamped, and writeByte keeps only the low 8 bits.
        for (class_3222 player : world.method_18766(candidate ->
                candidate.method_5858(owner) <= 96.0D * 96.0D
                        || candidate.method_5649(position.field_1352, position.field_1351, position.field_1350) <= 96.0D * 96.0D)) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.writeLong(particleId);
            buffer.method_10804(owner.method_5628());
            writeVec(buffer, position);
            buffer.writeByte(style);
            ServerPlayNetworking.send(player, FIRE_PARTICLE_SPAWN, buffer);
        }
    }

    public static void broadcastFireParticleRemoval(class_3222 owner, long particleId) {
        broadcastFireParticleRemoval((class_1309) owner, particleId);
    }

    public static void broadcastFireParticleRemoval(class_1309 owner, long particleId) {
        if (!(owner.method_37908() instanceof class_3218 world)) {
            return;
        }
        // Removal recipients are chosen by distance from the owner alone; the layout is the
        // particle id long, then the owner id varint.
        for (class_3222 player : world.method_18766(candidate ->
                candidate.method_5858(owner) <= 96.0D * 96.0D)) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.writeLong(particleId);
            buffer.method_10804(owner.method_5628());
            ServerPlayNetworking.send(player, FIRE_PARTICLE_REMOVE, buffer);
        }
    }

    /**
     * Writes three doubles in field_1352, field_1351, field_1350 order, which readers of these
     * packets must follow.
     */
    private static void writeVec(class_2540 buffer, class_243 vector) {
        buffer.writeDouble(vector.field_1352);
        buffer.writeDouble(vector.field_1351);
        buffer.writeDouble(vector.field_1350);
    }
}
