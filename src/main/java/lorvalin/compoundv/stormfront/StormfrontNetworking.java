/*
 * Defines Stormfront's packet ids and flight-mode codes and handles the server side of its
 * traffic. One receiver reads the client's input flags and passes them to StormfrontManager on the
 * server thread. The other methods fill a fresh buffer and send it. Arc, flight, slam, shockwave
 * and pose packets go to every player in a world, and energy, cooldown and charge packets go to
 * one player. The order in which fields are written is the wire format, so whatever reads these
 * packets must read them in the same order.
 */
package lorvalin.compoundv.stormfront;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.sound.SpatialAbilityAudio;
import lorvalin.compoundv.stormfront.StormfrontManager.ArcSegment;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class StormfrontNetworking {
    /**
     * Flight-mode codes are sent as a single byte in FLIGHT_PACKET. All of them, including
     * FLIGHT_NONE at -1, fit in a signed byte.
     */
    public static final int FLIGHT_NONE = -1;
    public static final int FLIGHT_RISING = 0;
    public static final int FLIGHT_HOVER = 1;
    public static final int FLIGHT_SPRINT = 2;
    public static final int FLIGHT_SLAM = 3;
    public static final int FLIGHT_GRABMODE = 4;

    public static final class_2960 ACTIVE_PACKET = TheBoysMod.id("stormfront_active");
    public static final class_2960 ARC_PACKET = TheBoysMod.id("stormfront_arc");
    public static final class_2960 MOB_ARC_PACKET = TheBoysMod.id("stormfront_mob_arc");
    public static final class_2960 FLIGHT_PACKET = TheBoysMod.id("stormfront_flight");
    public static final class_2960 SLAM_PACKET = TheBoysMod.id("stormfront_slam");
    public static final class_2960 FLIGHT_SHOCKWAVE_PACKET = TheBoysMod.id("stormfront_flight_shockwave");
    public static final class_2960 ENERGY_PACKET = TheBoysMod.id("stormfront_energy");
    public static final class_2960 POSE_PACKET = TheBoysMod.id("stormfront_pose");
    public static final class_2960 COOLDOWN_PACKET = TheBoysMod.id("stormfront_cooldown");
    public static final class_2960 CHARGE_PACKET = TheBoysMod.id("stormfront_charge");

    private StormfrontNetworking() {
    }

    public static boolean isSprintFlight(int flightMode) {
        // GRABMODE counts as sprint flight, just like SPRINT.
        return flightMode == FLIGHT_SPRINT || flightMode == FLIGHT_GRABMODE;
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(ACTIVE_PACKET, (server, player, handler, buf, sender) -> {
            // The seven flags are read in a fixed order, which the sender must match. They are
            // read outside the server.execute task, so the task captures only plain booleans.
            boolean active = buf.readBoolean();
            boolean jumping = buf.readBoolean();
            boolean sneaking = buf.readBoolean();
            boolean sprinting = buf.readBoolean();
            boolean sprintPressed = buf.readBoolean();
            boolean directionalPressed = buf.readBoolean();
            boolean jumpStartedOnGround = buf.readBoolean();
            server.execute(() -> {
                // While UncontrolledActivationManager reports the player's input as locked, all
                // seven flags are replaced with false, so no input reaches the manager.
                boolean locked = UncontrolledActivationManager.isInputLocked(player);
                StormfrontManager.setInput(player, locked ? false : active, locked ? false : jumping,
                        locked ? false : sneaking, locked ? false : sprinting, locked ? false : sprintPressed,
                        locked ? false : directionalPressed, locked ? false : jumpStartedOnGround);
            });
        });
    }

    public static void broadcastArc(class_3218 world, List<ArcSegment> arcs, boolean stream) {
        // An empty list sends nothing.
        if (arcs.isEmpty()) {
            return;
        }
        // Each player in the world gets its own buffer. The layout is the stream flag, the arc
        // count written through method_10804, and then for each arc: start and end as three
        // doubles each, the chain flag, and the float visual scale.
        for (class_3222 viewer : world.method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            buf.writeBoolean(stream);
            buf.method_10804(arcs.size());
            for (ArcSegment arc : arcs) {
                writeVec(buf, arc.start());
                writeVec(buf, arc.end());
                buf.writeBoolean(arc.chain());
                buf.writeFloat(arc.visualScale());
            }
            ServerPlayNetworking.send(viewer, ARC_PACKET, buf);
        }
    }

    public static void broadcastMobArc(class_3218 world, int casterId, List<ArcSegment> arcs, boolean stream) {
        if (arcs.isEmpty()) {
            return;
        }
        for (class_3222 viewer : world.method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            // Same layout as broadcastArc, but with casterId written first, before the stream
            // flag.
            buf.method_10804(casterId);
            buf.writeBoolean(stream);
            buf.method_10804(arcs.size());
            for (ArcSegment arc : arcs) {
                writeVec(buf, arc.start());
                writeVec(buf, arc.end());
                buf.writeBoolean(arc.chain());
                buf.writeFloat(arc.visualScale());
            }
            ServerPlayNetworking.send(viewer, MOB_ARC_PACKET, buf);
        }
    }

    public static void broadcastFlight(class_3222 player, int mode) {
        // The cast picks the class_1309 overload, so players and mobs share one path.
        broadcastFlight((class_1309) player, mode);
    }

    public static void broadcastFlight(class_1309 entity, int mode) {
        // Returns without doing anything for a null entity or one whose world is not a class_3218.
        // Otherwise the flight audio is triggered once on the server before the packets go out.
        if (entity == null || !(entity.method_37908() instanceof class_3218 world)) {
            return;
        }
        SpatialAbilityAudio.flightState(entity, mode, true);
        for (class_3222 viewer : world.method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            buf.method_10804(entity.method_5628());
            // Payload is the entity id from method_5628 followed by the mode. writeByte keeps only
            // the low 8 bits, which holds the codes -1 to 4 exactly.
            buf.writeByte(mode);
            ServerPlayNetworking.send(viewer, FLIGHT_PACKET, buf);
        }
    }

    public static void broadcastSlam(class_3218 world, class_243 pos, double radius) {
        // Unlike the arc broadcasts, there is no guard here; center and radius always go to every
        // player in the world.
        for (class_3222 viewer : world.method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            writeVec(buf, pos);
            buf.writeDouble(radius);
            ServerPlayNetworking.send(viewer, SLAM_PACKET, buf);
        }
    }

    public static void broadcastFlightShockwave(class_3218 world, class_243 center, class_243 normal, double radius) {
        for (class_3222 viewer : world.method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            writeVec(buf, center);
            // The normal follows the center; both come before the radius.
            writeVec(buf, normal);
            buf.writeDouble(radius);
            ServerPlayNetworking.send(viewer, FLIGHT_SHOCKWAVE_PACKET, buf);
        }
    }

    public static void sendEnergy(class_3222 player, float energy, boolean depleted) {
        class_2540 buf = PacketByteBufs.create();
        // Energy is clamped to 0–100, so 130 is sent as 100 and -5 as 0.
        buf.writeFloat(Math.max(0.0F, Math.min(100.0F, energy)));
        buf.writeBoolean(depleted);
        ServerPlayNetworking.send(player, ENERGY_PACKET, buf);
    }

    public static void sendCooldowns(class_3222 player, int invokeRainRemaining) {
        class_2540 buf = PacketByteBufs.create();
        // A negative remaining cooldown is sent as 0.
        buf.method_10804(Math.max(0, invokeRainRemaining));
        ServerPlayNetworking.send(player, COOLDOWN_PACKET, buf);
    }

    public static void sendChargeProgress(class_3222 player, float progress, boolean active, int soundStage) {
        class_2540 buf = PacketByteBufs.create();
        // Progress is clamped to -1–1, so -1 can still be sent and 1.4 is sent as 1. A negative
        // soundStage is sent as 0.
        buf.writeFloat(Math.max(-1.0F, Math.min(1.0F, progress)));
        buf.writeBoolean(active);
        buf.method_10804(Math.max(0, soundStage));
        ServerPlayNetworking.send(player, CHARGE_PACKET, buf);
    }

    public static void broadcastStreamPose(class_3222 player, boolean streaming) {
        // Viewers are the players in the streaming player's own world, found through method_51469.
        for (class_3222 viewer : player.method_51469().method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            buf.method_10804(player.method_5628());
            buf.writeBoolean(streaming);
            ServerPlayNetworking.send(viewer, POSE_PACKET, buf);
        }
    }

    private static void writeVec(class_2540 buf, class_243 value) {
        // Writes x, y and z in that order as doubles, 24 bytes per vector. Every packet that
        // carries a vector relies on this order.
        buf.writeDouble(value.field_1352);
        buf.writeDouble(value.field_1351);
        buf.writeDouble(value.field_1350);
    }
}
