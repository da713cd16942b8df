/*
 * Defines the channel identifiers and flight-state codes for laser vision, and moves its data
 * between client and server. Three serverbound packets (toggle, intensity, flight input) are
 * decoded from the buffer, then applied through LaserVisionManager inside server.execute, gated by
 * UncontrolledActivationManager's input lock. The outgoing methods build a new buffer for each
 * player listed by the world's method_18456 and send it; sendEnergy is the exception and goes to
 * one player. Every overload taking class_1309 returns early when the entity is null or its world
 * is not a class_3218, and three of them hand player sources to a world-based variant that writes
 * no entity id and uses a different channel. The field order in each method is a wire format that
 * the receiving side must read in the same order.
 */
package lorvalin.compoundv.laser;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.sound.SpatialAbilityAudio;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Server/client packet definitions and transport helpers for Homelander laser vision. */
public final class LaserVisionNetworking {
    /**
     * Channel ids are built through TheBoysMod.id, and both sides must register the same names. A
     * payload sent on one channel is only decoded by the receiver bound to that exact id.
     */
    public static final class_2960 TOGGLE_PACKET = TheBoysMod.id("homelander_toggle");
    public static final class_2960 INTENSITY_PACKET = TheBoysMod.id("homelander_intensity");
    public static final class_2960 STATE_PACKET = TheBoysMod.id("homelander_state");
    public static final class_2960 FLIGHT_INPUT_PACKET = TheBoysMod.id("homelander_flight_input");
    public static final class_2960 FLIGHT_PACKET = TheBoysMod.id("homelander_flight");
    public static final class_2960 SLAM_PACKET = TheBoysMod.id("homelander_slam");
    public static final class_2960 FLIGHT_SHOCKWAVE_PACKET = TheBoysMod.id("homelander_flight_shockwave");
    public static final class_2960 ENERGY_PACKET = TheBoysMod.id("homelander_energy");

    /**
     * Flight codes travel as one byte through writeByte in broadcastFlight, which keeps the low 8
     * bits. FLIGHT_NONE (-1) therefore goes out as 0xFF, which an unsigned reader sees as 255,
     * while 0 to 4 are sent unchanged.
     */
    public static final int FLIGHT_NONE = -1;
    public static final int FLIGHT_RISING = 0;
    public static final int FLIGHT_HOVER = 1;
    public static final int FLIGHT_SPRINT = 2;
    public static final int FLIGHT_SLAM = 3;
    public static final int FLIGHT_GRABMODE = 4;
    /**
     * The player clash channels carry no entity id, while the MOB_ variants below prefix one. The
     * layouts differ, so the two must not share a reader.
     */
    public static final class_2960 BEAM_CLASH_PARTICLES_PACKET = TheBoysMod.id("beam_clash_particles");
    public static final class_2960 BEAM_CLASH_SHOCKWAVE_PACKET = TheBoysMod.id("beam_clash_shockwave");

    public static final class_2960 BEAM_CLASH_STATE_PACKET = TheBoysMod.id("beam_clash_state");
    public static final class_2960 BEAM_CLASH_EXPLOSION_PACKET = TheBoysMod.id("beam_clash_explosion");

    public static final class_2960 HEAT_MARK_PACKET = TheBoysMod.id("heat_mark");
    public static final class_2960 MOB_BEAM_CLASH_PARTICLES_PACKET = TheBoysMod.id("mob_beam_clash_particles");
    public static final class_2960 MOB_BEAM_CLASH_SHOCKWAVE_PACKET = TheBoysMod.id("mob_beam_clash_shockwave");
    public static final class_2960 MOB_HEAT_MARK_PACKET = TheBoysMod.id("mob_heat_mark");

    /**
     * Only static members are used, so the constructor is private to stop instances.
     */
    private LaserVisionNetworking() {
    }

    /**
     * True for FLIGHT_SPRINT (2) and FLIGHT_GRABMODE (4) and false for every other code, so grab
     * mode is handled as sprint flight; for example, 4 returns true and 1 (hover) returns false.
     */
    public static boolean isSprintFlight(final int flightState) {
        return flightState == FLIGHT_SPRINT || flightState == FLIGHT_GRABMODE;
    }

    /** Registers serverbound laser-vision control packets. */
    public static void registerServerReceivers() {
        // Each handler reads its fields from the buffer straight away and defers only the state
        // change to server.execute, so LaserVisionManager is touched on the server thread and the
        // buffer is not used after the handler returns.
        ServerPlayNetworking.registerGlobalReceiver(TOGGLE_PACKET, (server, player, handler, buffer, responseSender) -> {
            final boolean active = buffer.readBoolean();
            server.execute(() -> {
                // Turning off is always allowed; turning on is ignored while input is locked.
                if (!active || !UncontrolledActivationManager.isInputLocked(player)) {
                    LaserVisionManager.setActive(player, active);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(INTENSITY_PACKET, (server, player, handler, buffer, responseSender) -> {
            // readUnsignedByte yields 0 to 255, so a negative level cannot arrive. Any upper bound
            // is left to setIntensity.
            final int level = buffer.readUnsignedByte();
            server.execute(() -> {
                // Unlike the toggle, any intensity change is dropped while input is locked,
                // whichever direction it goes.
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    LaserVisionManager.setIntensity(player, level);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(FLIGHT_INPUT_PACKET, (server, player, handler, buffer, responseSender) -> {
            // Six booleans are read in this fixed order, so the client must write them in the same
            // order or every field shifts.
            final boolean offPropertyAscent = buffer.readBoolean();
            final boolean offPropertyDescent = buffer.readBoolean();
            final boolean offPropertyForward = buffer.readBoolean();
            final boolean exertedSprintHeld = buffer.readBoolean();
            final boolean smoothedForwardInput = buffer.readBoolean();
            final boolean ascentTriggerHeld = buffer.readBoolean();
            server.execute(() -> {
                // Only the four movement flags trigger the lock. A locked player's packet with all
                // of them false is still applied, so releasing input always reaches the manager.
                // One with ascent true is discarded whole, including the sprint and
                // smoothed-forward flags.
                if ((offPropertyAscent || offPropertyDescent || offPropertyForward || ascentTriggerHeld)
                        && UncontrolledActivationManager.isInputLocked(player)) {
                    return;
                }
                LaserVisionManager.setFlightInput(player, offPropertyAscent, offPropertyDescent,
                        offPropertyForward, exertedSprintHeld, smoothedForwardInput, ascentTriggerHeld);
            });
        });
    }

    /** Sends the current two-beam state to every viewer in the source dimension. */
    public static void broadcastState(final class_3222 source, final LaserSnapshot snapshot) {
        // The source is also in this list, so the sender receives its own beam state.
        for (final class_3222 viewer : source.method_51469().method_18456()) {
            // A new buffer is created for each viewer instead of one being shared across the
            // sends.
            final class_2540 payload = PacketByteBufs.create();
            // Layout: source id, then an active flag of true, then both beams' start and end
            // positions and impact kinds, colour, core profile, intensity, size, particle budget
            // and the glow-only flag.
            payload.method_10804(source.method_5628());
            payload.writeBoolean(true);
            writeVec(payload, snapshot.leftStart());
            writeVec(payload, snapshot.leftEnd());
            // Impact kinds and the core profile are sent by enum ordinal. Reordering those enum
            // constants changes what the receiver decodes.
            payload.writeByte(snapshot.leftImpact().ordinal());
            writeVec(payload, snapshot.rightStart());
            writeVec(payload, snapshot.rightEnd());
            payload.writeByte(snapshot.rightImpact().ordinal());
            payload.writeInt(snapshot.colorRgb());
            payload.writeByte(snapshot.coreProfile().ordinal());
            payload.writeFloat(snapshot.intensityFraction());
            payload.writeFloat(snapshot.sizeMultiplier());
            payload.writeFloat(snapshot.blockImpactParticleBudget());
            payload.writeBoolean(snapshot.glowOnly());
            ServerPlayNetworking.send(viewer, STATE_PACKET, payload);
        }
    }

    /** Sends a living entity's two-beam state to every viewer in its dimension. */
    public static void broadcastState(final class_1309 source, final LaserSnapshot snapshot) {
        // The class_1309 overload writes the same layout as the player one, but it first checks
        // for a null source and a class_3218 world. When either check fails it sends nothing.
        if (source == null || !(source.method_37908() instanceof class_3218 world)) {
            return;
        }

        for (final class_3222 viewer : world.method_18456()) {
            final class_2540 payload = PacketByteBufs.create();
            payload.method_10804(source.method_5628());
            payload.writeBoolean(true);
            writeVec(payload, snapshot.leftStart());
            writeVec(payload, snapshot.leftEnd());
            payload.writeByte(snapshot.leftImpact().ordinal());
            writeVec(payload, snapshot.rightStart());
            writeVec(payload, snapshot.rightEnd());
            payload.writeByte(snapshot.rightImpact().ordinal());
            payload.writeInt(snapshot.colorRgb());
            payload.writeByte(snapshot.coreProfile().ordinal());
            payload.writeFloat(snapshot.intensityFraction());
            payload.writeFloat(snapshot.sizeMultiplier());
            payload.writeFloat(snapshot.blockImpactParticleBudget());
            payload.writeBoolean(snapshot.glowOnly());
            ServerPlayNetworking.send(viewer, STATE_PACKET, payload);
        }
    }

    /** Clears a player's vision for every viewer in the source dimension. */
    public static void broadcastStopped(final class_3222 source) {
        for (final class_3222 viewer : source.method_51469().method_18456()) {
            final class_2540 payload = PacketByteBufs.create();
            payload.method_10804(source.method_5628());
            // A stop message reuses STATE_PACKET with the flag false and nothing after it. The
            // receiver must branch on this flag before reading any beam fields.
            payload.writeBoolean(false);
            ServerPlayNetworking.send(viewer, STATE_PACKET, payload);
        }
    }

    /** Clears a living entity's vision for viewers in its dimension. */
    public static void broadcastStopped(final class_1309 source) {
        // A null source or a world that is not a class_3218 makes this a silent no-op.
        if (source == null || !(source.method_37908() instanceof class_3218 world)) {
            return;
        }

        for (final class_3222 viewer : world.method_18456()) {
            final class_2540 payload = PacketByteBufs.create();
            payload.method_10804(source.method_5628());
            payload.writeBoolean(false);
            ServerPlayNetworking.send(viewer, STATE_PACKET, payload);
        }
    }

    /** Broadcasts a player's flight state to viewers in its dimension. */
    public static void broadcastFlight(final class_3222 source, final int flightState) {
        // The cast picks the class_1309 overload, so audio and sending stay in one place. Without
        // it, the call would resolve back to this method and recurse without end.
        broadcastFlight((class_1309) source, flightState);
    }

    /** Plays the flight-state audio and broadcasts the flight state to viewers in the entity's dimension. */
    public static void broadcastFlight(final class_1309 source, final int flightState) {
        if (source == null || !(source.method_37908() instanceof class_3218 world)) {
            return;
        }
        // Audio starts once on the server before the loop, not once per viewer. It also runs when
        // the world holds no players.
        SpatialAbilityAudio.flightState(source, flightState, false);
        for (final class_3222 viewer : world.method_18456()) {
            final class_2540 payload = PacketByteBufs.create();
            payload.method_10804(source.method_5628());
            // Layout: source id then one byte of flight code (see FLIGHT_NONE for how -1 is
            // encoded).
            payload.writeByte(flightState);
            ServerPlayNetworking.send(viewer, FLIGHT_PACKET, payload);
        }
    }

    /** Notifies every viewer in the world of a slam impact. */
    public static void broadcastSlam(final class_3218 world, final class_243 impact, final double radius) {
        // Slam packets carry only the impact position and radius, with no entity id, so every
        // viewer in the world gets the same effect.
        for (final class_3222 viewer : world.method_18456()) {
            final class_2540 payload = PacketByteBufs.create();
            writeVec(payload, impact);
            payload.writeDouble(radius);
            ServerPlayNetworking.send(viewer, SLAM_PACKET, payload);
        }
    }

    /**
     * Layout: impact position, the incoming direction vector, then radius as a double.
     */
    public static void broadcastFlightShockwave(final class_3218 world, final class_243 impact,
                                                final class_243 incomingDirection, final double radius) {
        for (final class_3222 viewer : world.method_18456()) {
            final class_2540 payload = PacketByteBufs.create();
            writeVec(payload, impact);
            writeVec(payload, incomingDirection);
            payload.writeDouble(radius);
            ServerPlayNetworking.send(viewer, FLIGHT_SHOCKWAVE_PACKET, payload);
        }
    }

    /** Sends the energy state to the owning player only. */
    public static void sendEnergy(final class_3222 player, final float energy, final boolean depleted) {
        final class_2540 payload = PacketByteBufs.create();
        // Energy is clamped to 0 to 100 before it is written; for example, 130 is sent as 100 and
        // -5 as 0.
        payload.writeFloat(Math.max(0.0F, Math.min(100.0F, energy)));
        payload.writeBoolean(depleted);
        // The player's maximum intensity level rides along with each energy update, so the
        // client's limit is refreshed together with the energy value.
        payload.writeByte(LaserVisionManager.maximumIntensityLevel(player));
        ServerPlayNetworking.send(player, ENERGY_PACKET, payload);
    }

    /**
     * World-based clash particles write no entity id, so the client cannot tell which entity
     * caused them.
     */
    public static void broadcastBeamClashParticles(final class_3218 world, final class_243 impact,
                                                   final class_243 originAveragedNormal, final boolean mutual,
                                                   final boolean damageableRedBeam) {
        for (final class_3222 viewer : world.method_18456()) {
            final class_2540 payload = PacketByteBufs.create();
            writeVec(payload, impact);
            writeVec(payload, originAveragedNormal);
            payload.writeBoolean(mutual);
            payload.writeBoolean(damageableRedBeam);
            ServerPlayNetworking.send(viewer, BEAM_CLASH_PARTICLES_PACKET, payload);
        }
    }

    /** Routes clash particles through player broadcasts when the source is a player. */
    public static void broadcastBeamClashParticles(final class_1309 source, final class_243 impact,
                                                   final class_243 originAveragedNormal, final boolean mutual,
                                                   final boolean damageableRedBeam) {
        // Player sources go to the world-based method above, which sends the packet without an id
        // on BEAM_CLASH_PARTICLES_PACKET. Only non-players reach the MOB_ channel, whose layout
        // starts with the entity id.
        if (source instanceof class_3222 player) {
            broadcastBeamClashParticles(player.method_51469(), impact, originAveragedNormal, mutual,
                    damageableRedBeam);
            return;
        }
        if (source == null || !(source.method_37908() instanceof class_3218 world)) {
            return;
        }

        for (final class_3222 viewer : world.method_18456()) {
            final class_2540 payload = PacketByteBufs.create();
            // Apart from this leading id, the fields match the world-based particle packet.
            payload.method_10804(source.method_5628());
            writeVec(payload, impact);
            writeVec(payload, originAveragedNormal);
            payload.writeBoolean(mutual);
            payload.writeBoolean(damageableRedBeam);
            ServerPlayNetworking.send(viewer, MOB_BEAM_CLASH_PARTICLES_PACKET, payload);
        }
    }

    /**
     * Layout: impact position, range as a double, then the mutual flag.
     */
    public static void broadcastBeamClashShockwave(final class_3218 world, final class_243 impact,
                                                   final double range, final boolean mutual) {
        for (final class_3222 viewer : world.method_18456()) {
            final class_2540 payload = PacketByteBufs.create();
            writeVec(payload, impact);
            payload.writeDouble(range);
            payload.writeBoolean(mutual);
            ServerPlayNetworking.send(viewer, BEAM_CLASH_SHOCKWAVE_PACKET, payload);
        }
    }

    /** Syncs both clash entity ids, the clash point and its axis to every viewer. */
    public static void broadcastBeamClashState(final class_3218 world, final int firstBeamId,
                                               final int secondBeamId, final class_243 clashPoint,
                                               final class_243 surfaceNormal) {
        for (final class_3222 viewer : world.method_18456()) {
            final class_2540 payload = PacketByteBufs.create();
            // The two beam ids come first and are written with method_10804, followed by the clash
            // point and the axis vector.
            payload.method_10804(firstBeamId);
            payload.method_10804(secondBeamId);
            writeVec(payload, clashPoint);
            writeVec(payload, surfaceNormal);
            ServerPlayNetworking.send(viewer, BEAM_CLASH_STATE_PACKET, payload);
        }
    }

    /**
     * Layout: epicenter, radius as a double, lead-in ticks through method_10804, RGB colour as an
     * int, then the power multiplier as a float.
     */
    public static void broadcastBeamClashExplosion(final class_3218 world, final class_243 epicenter,
                                                   final double placedRadius, final int leadInTicks,
                                                   final int colorRgb, final float powerMultiplier) {
        for (final class_3222 viewer : world.method_18456()) {
            final class_2540 payload = PacketByteBufs.create();
            writeVec(payload, epicenter);
            payload.writeDouble(placedRadius);
            // Lead-in ticks use method_10804 like the entity ids, not writeInt. The reader must
            // use the matching read method.
            payload.method_10804(leadInTicks);
            payload.writeInt(colorRgb);
            payload.writeFloat(powerMultiplier);
            ServerPlayNetworking.send(viewer, BEAM_CLASH_EXPLOSION_PACKET, payload);
        }
    }

    /** Routes clash shockwave VFX through either player or non-player broadcast paths. */
    public static void broadcastBeamClashShockwave(final class_1309 source, final class_243 impact,
                                                   final double range, final boolean mutual) {
        if (source instanceof class_3222 player) {
            broadcastBeamClashShockwave(player.method_51469(), impact, range, mutual);
            return;
        }
        if (source == null || !(source.method_37908() instanceof class_3218 world)) {
            return;
        }

        for (final class_3222 viewer : world.method_18456()) {
            final class_2540 payload = PacketByteBufs.create();
            payload.method_10804(source.method_5628());
            writeVec(payload, impact);
            payload.writeDouble(range);
            payload.writeBoolean(mutual);
            ServerPlayNetworking.send(viewer, MOB_BEAM_CLASH_SHOCKWAVE_PACKET, payload);
        }
    }

    /**
     * The world-based heat mark writes no entity id and goes out on HEAT_MARK_PACKET.
     */
    public static void broadcastHeatMark(final class_3218 world, final class_243 impact,
                                         final class_243 surfaceNormal, final float hitWidth,
                                         final float intensity, final int style) {
        for (final class_3222 viewer : world.method_18456()) {
            final class_2540 payload = PacketByteBufs.create();
            writeVec(payload, impact);
            writeVec(payload, surfaceNormal);
            payload.writeFloat(hitWidth);
            payload.writeFloat(intensity);
            // The style is clamped to 0 to 255 because writeByte keeps only the low 8 bits.
            // Without the clamp, 300 would arrive as 44, and with it, it arrives as 255; -2
            // becomes 0.
            payload.writeByte(Math.max(0, Math.min(255, style)));
            ServerPlayNetworking.send(viewer, HEAT_MARK_PACKET, payload);
        }
    }

    /** Routes heat marks through either player or non-player broadcast paths. */
    public static void broadcastHeatMark(final class_1309 source, final class_243 impact,
                                         final class_243 surfaceNormal, final float hitWidth,
                                         final float intensity, final int style) {
        // Player sources take the id-less world path. Non-players send the same fields prefixed by
        // their entity id on MOB_HEAT_MARK_PACKET, with the style clamped the same way.
        if (source instanceof class_3222 player) {
            broadcastHeatMark(player.method_51469(), impact, surfaceNormal, hitWidth, intensity, style);
            return;
        }
        if (source == null || !(source.method_37908() instanceof class_3218 world)) {
            return;
        }

        for (final class_3222 viewer : world.method_18456()) {
            final class_2540 payload = PacketByteBufs.create();
            payload.method_10804(source.method_5628());
            writeVec(payload, impact);
            writeVec(payload, surfaceNormal);
            payload.writeFloat(hitWidth);
            payload.writeFloat(intensity);
            payload.writeByte(Math.max(0, Math.min(255, style)));
            ServerPlayNetworking.send(viewer, MOB_HEAT_MARK_PACKET, payload);
        }
    }

    /**
     * Writes the three components as doubles in the order field_1352, field_1351, field_1350, 24
     * bytes per vector. Every caller depends on this order, so the matching reader must follow it.
     */
    private static void writeVec(final class_2540 payload, final class_243 vector) {
        payload.writeDouble(vector.field_1352);
        payload.writeDouble(vector.field_1351);
        payload.writeDouble(vector.field_1350);
    }
}
