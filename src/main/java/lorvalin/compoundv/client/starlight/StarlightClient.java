/*
 * Client side of a light-based power. A tick callback turns the player's key state into input
 * packets for the server. Network receivers turn server events into short-lived visuals and
 * per-entity flags, which are kept in static lists and maps. A render callback that runs last ages
 * and draws those visuals each frame, drops the expired ones, and keeps optional dynamic lights in
 * step by id. The HUD energy bar eases toward values from the energy packet, and a disconnect
 * clears all state. register must run once at client start; renderers and the HUD read state
 * through the public query methods.
 */
package lorvalin.compoundv.client.starlight;

import lorvalin.compoundv.client.flight.PoweredMobFlightPose;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.render.AbilityBloom;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.client.render.WorldVfxCompositor;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.starlight.StarlightConfig;
import lorvalin.compoundv.starlight.StarlightNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

/**
 * Holds only static state. Every receiver reads its buffer at once and then defers the state
 * change through client.execute, so the lists and maps are changed only from the client thread,
 * where the tick and render callbacks also run.
 */
@Environment(EnvType.CLIENT)
public final class StarlightClient {
    /**
     * Each flight packet sets expiry to the current world time plus 1,728,000 ticks. A state
     * therefore lasts until a mode -1 packet, a disconnect, or this long expiry found by
     * cleanupExpiredFlightStates.
     */
    private static final int FLIGHT_STATE_TIMEOUT_TICKS = 86_400 * 20;
    /**
     * Lifetime of ground slam rings from SLAM_PACKET; the ring spawned when a hover starts uses
     * its own 18-tick lifetime instead.
     */
    private static final int SLAM_LIFETIME_TICKS = 72;
    private static final int FLIGHT_SHOCKWAVE_LIFETIME_TICKS = 36;
    /**
     * Kept as a float so it can divide the float visual age directly in drawFlashList.
     */
    private static final float TAP_FLASH_LIFETIME_TICKS = 14.0F;
    /**
     * Caps on queued world flashes and charged explosions. When a cap is exceeded, the oldest
     * entries are dropped first and their dynamic lights removed, so a burst of packets cannot
     * grow these lists without bound.
     */
    private static final int MAX_WORLD_FLASHES = 256;
    private static final int MAX_CHARGED_LIGHT_EXPLOSIONS = 64;
    /**
     * Base RGB for the outer ring of every shockwave; the inner ring is always drawn white.
     */
    private static final int AIR_RED = 0xda;
    private static final int AIR_GREEN = 0xf4;
    private static final int AIR_BLUE = 0xff;
    /**
     * Fill colours, with full alpha, for the first, second and third 100-energy slices of the
     * energy bar.
     */
    private static final int ENERGY_YELLOW = 0xffffd34d;
    private static final int ENERGY_AQUA = 0xff45e5ff;
    private static final int ENERGY_LIME = 0xff92ff58;
    /**
     * Same value as ENERGY_YELLOW; used for light-burst world flashes and as the eye glow colour.
     */
    private static final int LIGHT_BURST_YELLOW = 0xffffd34d;
    /**
     * Three axis-aligned and two diagonal plane normals. Glow volumes draw one radial disc per
     * plane, so the glow still has visible area from any viewing angle.
     */
    private static final class_243[] WORLD_FLASH_PLANES = new class_243[]{
            new class_243(1.0D, 0.0D, 0.0D),
            new class_243(0.0D, 1.0D, 0.0D),
            new class_243(0.0D, 0.0D, 1.0D),
            new class_243(1.0D, 1.0D, 1.0D).method_1029(),
            new class_243(-1.0D, 1.0D, 1.0D).method_1029()
    };
    /**
     * Added to an entity id to give that entity's glow its dynamic-light id. Burst and explosion
     * lights count up from -1,900,000,000 instead, so the two id ranges stay apart.
     */
    private static final int ACTIVE_LIGHT_ID_OFFSET = 1_600_000_000;
    /**
     * Checked once at class load. Every dynamic-light helper below is gated on it, so
     * StarlightDynamicLighting is only called when that mod is present.
     */
    private static final boolean DYNAMIC_LIGHTS_LOADED = FabricLoader.getInstance().isModLoaded("lambdynlights");

    /**
     * Ground rings, filled both by slam packets and by the hover-start ring in the flight
     * receiver.
     */
    private static final List<LightShockwaveVisual> SLAMS = new ArrayList<>();
    private static final List<LightShockwaveVisual> FLIGHT_SHOCKWAVES = new ArrayList<>();
    private static final List<FlashVisual> FLASHES = new ArrayList<>();
    private static final List<LightBurstVisual> LIGHT_BURSTS = new ArrayList<>();
    private static final List<WorldFlashVisual> WORLD_FLASHES = new ArrayList<>();
    private static final List<ChargedLightExplosionVisual> CHARGED_LIGHT_EXPLOSIONS = new ArrayList<>();
    /**
     * Flight mode and expiry per entity id. Presence in this map also keeps an entity's active
     * glow and light alive.
     */
    private static final Map<Integer, FlightVisualState> FLIGHT_STATES = new HashMap<>();
    /**
     * The Boolean maps store only true; membership is the flag. ABSORBING means absorption is
     * active, and ABSORB_POSES means the entity should also hold the absorb pose.
     */
    private static final Map<Integer, Boolean> ABSORBING = new HashMap<>();
    private static final Map<Integer, Boolean> ABSORB_POSES = new HashMap<>();
    private static final Map<Integer, Boolean> FLASH_CHARGING = new HashMap<>();
    private static final Map<Integer, Boolean> PULSE_GLOWING = new HashMap<>();
    /**
     * Value of entity field_6012 when flash charging began. Pose progress and HUD progress are
     * measured from it.
     */
    private static final Map<Integer, Float> FLASH_CHARGE_STARTED_AGES = new HashMap<>();
    private static final Map<Integer, AbsorbWindState> ABSORB_WIND = new HashMap<>();
    /**
     * Light ids registered for per-entity glows during the last drawActiveGlows pass, used to
     * remove lights whose entity no longer glows.
     */
    private static final Set<Integer> ACTIVE_GLOW_LIGHTS = new HashSet<>();
    /**
     * Input values last sent to the server. Each tick compares against them, so a packet goes out
     * on change rather than every tick.
     */
    private static boolean lastJump;
    private static boolean lastSneak;
    private static boolean lastSprint;
    private static boolean lastSprintHeld;
    private static boolean lastForward;
    /**
     * Ticks since the last flight input packet; forces a resend every 5 ticks even when nothing
     * changed.
     */
    private static int flightInputHeartbeatTicks;
    private static boolean lastActive;
    private static boolean lastAbsorb;
    /**
     * Whether the player was grounded on the previous tick; lets a jump pressed right after
     * stepping off an edge still count as starting on the ground.
     */
    private static boolean wasGroundedLastTick;

    /**
     * HUD energy. target* values come straight from the server; displayedEnergy eases toward
     * targetEnergy in renderEnergyBar. All start at 100 and return to 100 on reset or disconnect.
     */
    private static float targetEnergy = 100.0F;
    private static float displayedEnergy = 100.0F;
    private static float targetMaximumEnergy = 100.0F;
    private static float passiveEnergyCap = 100.0F;
    private static boolean depleted;
    /**
     * Next id for burst, explosion and world-flash dynamic lights. It is incremented on every use
     * and is not reset on disconnect.
     */
    private static int nextLightBurstId = -1_900_000_000;

    private StarlightClient() {
    }

    /**
     * Creation timestamp from SandevistanClient's clock at the given position, with zero partial
     * tick, truncated to long. The draw methods later measure age with visualAgeAt at the same
     * position, so both sides use that per-position clock.
     */
    private static long nowAt(class_243 position) {
        return (long) SandevistanClient.visualTimeAt(position, 0.0F);
    }

    /**
     * Registers the tick input sender, every packet receiver, the disconnect reset and the world
     * render hook. Calling it twice would register each of these twice.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // With no player or no network handler, all remembered inputs return to released.
            // Comparisons in the next session then start from a known baseline instead of stale
            // values.
            if (client.field_1724 == null || client.method_1562() == null) {
                lastJump = false;
                lastSneak = false;
                lastSprint = false;
                lastSprintHeld = false;
                lastForward = false;
                flightInputHeartbeatTicks = 0;
                lastActive = false;
                lastAbsorb = false;
                wasGroundedLastTick = false;
                return;
            }
            // Expired flight states are dropped before any input is sent, so their glow lights and
            // method_18382 calls happen on the same tick they expire.
            cleanupExpiredFlightStates(client);
            boolean absorb = PowerKeyBindings.isAbilityTwoPressed();
            // The absorb key is sent only on change. Storing lastAbsorb outside the if has the
            // same effect as storing it inside.
            if (absorb != lastAbsorb) {
                class_2540 buffer = PacketByteBufs.create();
                buffer.writeBoolean(absorb);
                ClientPlayNetworking.send(StarlightNetworking.ABSORB_INPUT_PACKET, buffer);
            }
            lastAbsorb = absorb;
            boolean active = PowerKeyBindings.isUsePowerPressed();
            if (active != lastActive) {
                class_2540 buffer = PacketByteBufs.create();
                buffer.writeBoolean(active);
                ClientPlayNetworking.send(StarlightNetworking.ACTIVE_PACKET, buffer);
                lastActive = active;
            }
            // When PowerKeyBindings reports gameplay input as not allowed, all five movement flags
            // read false; the server then sees them released even while the keys are physically
            // held.
            boolean gameplayInputAllowed = PowerKeyBindings.isGameplayInputAllowed();
            boolean jump = gameplayInputAllowed && client.field_1690.field_1903.method_1434();
            boolean sneak = gameplayInputAllowed && client.field_1690.field_1832.method_1434();
            boolean sprintHeld = gameplayInputAllowed && client.field_1690.field_1867.method_1434();
            boolean forward = gameplayInputAllowed && client.field_1690.field_1894.method_1434();
            // Sprint counts as on if the sprint key is held or the player's method_5624 check is
            // true, while sprintHeld reports the key alone.
            boolean sprint = gameplayInputAllowed && (sprintHeld || client.field_1724.method_5624());
            // True only on the tick jump goes from released to pressed, and only if the player is
            // grounded now or was grounded last tick. Holding jump never re-triggers it.
            boolean jumpStartedOnGround = jump && !lastJump
                    && (client.field_1724.method_24828() || wasGroundedLastTick);
            // Steady held keys still produce a packet every 5 ticks (at counts 5, 10, ...), so the
            // server's copy of the inputs is refreshed regularly.
            flightInputHeartbeatTicks++;
            if (jump != lastJump || sneak != lastSneak || sprint != lastSprint
                    || sprintHeld != lastSprintHeld || forward != lastForward
                    || flightInputHeartbeatTicks >= 5) {
                // The six booleans are written in a fixed order, which the server-side reader of
                // FLIGHT_INPUT_PACKET must match.
                class_2540 buffer = PacketByteBufs.create();
                buffer.writeBoolean(jump);
                buffer.writeBoolean(sneak);
                buffer.writeBoolean(sprint);
                buffer.writeBoolean(sprintHeld);
                buffer.writeBoolean(forward);
                buffer.writeBoolean(jumpStartedOnGround);
                ClientPlayNetworking.send(StarlightNetworking.FLIGHT_INPUT_PACKET, buffer);
                lastJump = jump;
                lastSneak = sneak;
                lastSprint = sprint;
                lastSprintHeld = sprintHeld;
                lastForward = forward;
                flightInputHeartbeatTicks = 0;
            }
            // Recorded after the send, so next tick's jumpStartedOnGround check sees this tick's
            // grounding.
            wasGroundedLastTick = client.field_1724.method_24828();
        });

        // Packet layout is a varint entity id then a signed byte mode. Mode -1 ends flight; any
        // other value replaces the stored state.
        ClientPlayNetworking.registerGlobalReceiver(StarlightNetworking.FLIGHT_PACKET, (client, handler, buffer, responseSender) -> {
            int entityId = buffer.method_10816();
            int mode = buffer.readByte();
            client.execute(() -> {
                if (client.field_1687 == null) {
                    return;
                }
                FlightVisualState previous = FLIGHT_STATES.get(entityId);
                // Ending flight removes the state and the entity's glow light. method_18382 is
                // called only if the previous mode was sprint flight and the entity is still in
                // the world.
                if (mode == -1) {
                    FLIGHT_STATES.remove(entityId);
                    removeDynamicLight(activeLightId(entityId));
                    ACTIVE_GLOW_LIGHTS.remove(activeLightId(entityId));
                    class_1297 entity = client.field_1687.method_8469(entityId);
                    if (previous != null && StarlightNetworking.isSprintFlight(previous.mode()) && entity != null) {
                        entity.method_18382();
                    }
                    return;
                }
                // startingHover is true only when no state existed and mode is 1. A repeated mode
                // 1 packet therefore does not spawn another hover ring.
                boolean wasFlying = previous != null && StarlightNetworking.isSprintFlight(previous.mode());
                boolean startingHover = previous == null && mode == 1;
                // Every non-ending packet replaces the state, which also refreshes its expiry.
                FLIGHT_STATES.put(entityId, new FlightVisualState(mode, client.field_1687.method_8510() + FLIGHT_STATE_TIMEOUT_TICKS));
                class_1297 entity = client.field_1687.method_8469(entityId);
                // method_18382 runs on any update that involves sprint flight: entering it,
                // leaving it for another mode, or staying in it.
                if (entity != null && (wasFlying || StarlightNetworking.isSprintFlight(mode))) {
                    entity.method_18382();
                }
                if (startingHover && entity != null) {
                    // Hover start adds a ring 0.08 above the entity position with radius 1.25 and
                    // an 18-tick lifetime. It goes into SLAMS, so it is drawn with the ground-ring
                    // shape.
                    class_243 center = entity.method_19538().method_1031(0.0D, 0.08D, 0.0D);
                    SLAMS.add(new LightShockwaveVisual(center, new class_243(0.0D, 1.0D, 0.0D), 1.25F, nowAt(center), 18));
                }
            });
        });
        // Layout is three doubles for position then a double radius. The radius is floored at 0.1,
        // so a zero or negative value still gives a visible ring.
        ClientPlayNetworking.registerGlobalReceiver(StarlightNetworking.SLAM_PACKET, (client, handler, buffer, responseSender) -> {
            class_243 position = readVec(buffer);
            float radius = (float) buffer.readDouble();
            client.execute(() -> SLAMS.add(new LightShockwaveVisual(
                    position,
                    new class_243(0.0D, 1.0D, 0.0D),
                    Math.max(0.1F, radius),
                    nowAt(position),
                    SLAM_LIFETIME_TICKS
            )));
        });
        // Layout is centre, normal, then radius. A near-zero normal is tolerated here and replaced
        // with straight up when drawn.
        ClientPlayNetworking.registerGlobalReceiver(StarlightNetworking.FLIGHT_SHOCKWAVE_PACKET, (client, handler, buffer, responseSender) -> {
            class_243 center = readVec(buffer);
            class_243 normal = readVec(buffer);
            float radius = (float) buffer.readDouble();
            client.execute(() -> FLIGHT_SHOCKWAVES.add(new LightShockwaveVisual(
                    center,
                    normal,
                    Math.max(0.1F, radius),
                    nowAt(center),
                    FLIGHT_SHOCKWAVE_LIFETIME_TICKS
            )));
        });
        // The maximum is clamped first, so the next two clamps use the new maximum. For example,
        // maximum 0 becomes 1, and energy 250 with maximum 200 becomes 200. Negative energy and
        // negative passive cap become 0.
        ClientPlayNetworking.registerGlobalReceiver(StarlightNetworking.ENERGY_PACKET, (client, handler, buffer, responseSender) -> {
            float energy = buffer.readFloat();
            float maximum = buffer.readFloat();
            float passiveCap = buffer.readFloat();
            boolean depletedNow = buffer.readBoolean();
            client.execute(() -> {
                targetMaximumEnergy = Math.max(1.0F, maximum);
                passiveEnergyCap = Math.max(0.0F, Math.min(targetMaximumEnergy, passiveCap));
                targetEnergy = Math.max(0.0F, Math.min(targetMaximumEnergy, energy));
                depleted = depletedNow;
            });
        });
        // Layout is entity id, active, pose flag, a count, then that many block positions. Each
        // position becomes its block centre: (3, 64, -2) becomes (3.5, 64.5, -1.5).
        ClientPlayNetworking.registerGlobalReceiver(StarlightNetworking.ABSORB_PACKET, (client, handler, buffer, responseSender) -> {
            int entityId = buffer.method_10816();
            boolean active = buffer.readBoolean();
            boolean absorbPose = buffer.readBoolean();
            int sourceCount = buffer.method_10816();
            List<class_243> sources = new ArrayList<>();
            for (int index = 0; index < sourceCount; index++) {
                class_2338 pos = buffer.method_10811();
                sources.add(new class_243(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D));
            }
            client.execute(() -> {
                // Activation is ignored unless the id resolves to a class_1309 in the current
                // world. Deactivation is always applied, so a stop for a missing entity still
                // clears its flags.
                if (active) {
                    if (!hasLivingEntity(client, entityId)) {
                        return;
                    }
                    ABSORBING.put(entityId, true);
                    // Absorbing can be active without the pose; only ABSORB_POSES drives the pose,
                    // hand glows and the XP-bar swap.
                    if (absorbPose) {
                        ABSORB_POSES.put(entityId, true);
                    } else {
                        ABSORB_POSES.remove(entityId);
                    }
                    // The wind state is created on first activation, and its source list is
                    // replaced, not merged, by each later activation packet.
                    ABSORB_WIND.computeIfAbsent(entityId, ignored -> new AbsorbWindState()).charge(sources);
                } else {
                    // Stopping clears the flags but keeps the wind state, so particles already in
                    // flight finish; drawAbsorbWind removes the state once it reports done.
                    ABSORBING.remove(entityId);
                    ABSORB_POSES.remove(entityId);
                    AbsorbWindState wind = ABSORB_WIND.get(entityId);
                    if (wind != null) {
                        wind.stop();
                    }
                }
            });
        });
        // Starting records the entity's field_6012 age as the charge start, or 0 if the entity
        // cannot be found. Stopping drops both the flag and the start age.
        ClientPlayNetworking.registerGlobalReceiver(StarlightNetworking.FLASH_CHARGE_PACKET, (client, handler, buffer, responseSender) -> {
            int entityId = buffer.method_10816();
            boolean active = buffer.readBoolean();
            client.execute(() -> {
                if (active) {
                    if (!hasLivingEntity(client, entityId)) {
                        return;
                    }
                    FLASH_CHARGING.put(entityId, true);
                    class_1297 entity = client.field_1687 == null ? null : client.field_1687.method_8469(entityId);
                    FLASH_CHARGE_STARTED_AGES.put(entityId, entity == null ? 0.0F : (float) entity.field_6012);
                } else {
                    FLASH_CHARGING.remove(entityId);
                    FLASH_CHARGE_STARTED_AGES.remove(entityId);
                }
            });
        });
        // Pulse glow is a plain flag. Like the others, it is set only for a living entity and
        // cleared for any id.
        ClientPlayNetworking.registerGlobalReceiver(StarlightNetworking.PULSE_GLOW_PACKET, (client, handler, buffer, responseSender) -> {
            int entityId = buffer.method_10816();
            boolean active = buffer.readBoolean();
            client.execute(() -> {
                if (active) {
                    if (!hasLivingEntity(client, entityId)) {
                        return;
                    }
                    PULSE_GLOWING.put(entityId, true);
                } else {
                    PULSE_GLOWING.remove(entityId);
                }
            });
        });
        // Mob variant: the leading varint is read and discarded, and the rest has the same layout
        // as FLASH_PACKET.
        ClientPlayNetworking.registerGlobalReceiver(StarlightNetworking.MOB_FLASH_PACKET, (client, handler, buffer, responseSender) -> {
            buffer.method_10816();
            class_243 start = readVec(buffer);
            class_243 direction = readVec(buffer);
            float range = (float) buffer.readDouble();
            float endRadius = (float) buffer.readDouble();
            float charge = buffer.readFloat();
            client.execute(() -> FLASHES.add(new FlashVisual(start, direction, range, endRadius, charge, nowAt(start))));
        });
        // The trailing boolean is optional. isReadable makes it false when the sender did not
        // write it, so both the shorter and the longer layout parse.
        ClientPlayNetworking.registerGlobalReceiver(StarlightNetworking.MOB_LIGHT_BURST_PACKET, (client, handler, buffer, responseSender) -> {
            buffer.method_10816();
            class_243 center = readVec(buffer);
            class_243 normal = readVec(buffer);
            float radius = (float) buffer.readDouble();
            float scale = buffer.readFloat();
            boolean boundedWhiteFlash = buffer.isReadable() && buffer.readBoolean();
            client.execute(() -> {
                // Each burst takes a fresh id so its dynamic light can be updated and removed on
                // its own.
                LIGHT_BURSTS.add(new LightBurstVisual(nextLightBurstId++, center, normal, radius, scale, nowAt(center), boundedWhiteFlash));
                triggerLightBurstFlash(center, radius, scale, boundedWhiteFlash);
            });
        });
        // Mob variant of the charged explosion: leading id discarded, then centre, radius and a
        // varint expansion time.
        ClientPlayNetworking.registerGlobalReceiver(StarlightNetworking.MOB_CHARGED_EXPLOSION_PACKET, (client, handler, buffer, responseSender) -> {
            buffer.method_10816();
            class_243 center = readVec(buffer);
            float radius = (float) buffer.readDouble();
            int expansionTicks = buffer.method_10816();
            client.execute(() -> triggerChargedLightExplosion(center, radius, expansionTicks));
        });
        // Player variants of the flash, light-burst and charged-explosion packets use the same
        // layouts as the mob variants, but without the leading id.
        ClientPlayNetworking.registerGlobalReceiver(StarlightNetworking.FLASH_PACKET, (client, handler, buffer, responseSender) -> {
            class_243 start = readVec(buffer);
            class_243 direction = readVec(buffer);
            float range = (float) buffer.readDouble();
            float endRadius = (float) buffer.readDouble();
            float charge = buffer.readFloat();
            client.execute(() -> FLASHES.add(new FlashVisual(start, direction, range, endRadius, charge, nowAt(start))));
        });
        ClientPlayNetworking.registerGlobalReceiver(StarlightNetworking.LIGHT_BURST_PACKET, (client, handler, buffer, responseSender) -> {
            class_243 center = readVec(buffer);
            class_243 normal = readVec(buffer);
            float radius = (float) buffer.readDouble();
            float scale = buffer.readFloat();
            boolean boundedWhiteFlash = buffer.isReadable() && buffer.readBoolean();
            client.execute(() -> {
                LIGHT_BURSTS.add(new LightBurstVisual(nextLightBurstId++, center, normal, radius, scale, nowAt(center), boundedWhiteFlash));
                triggerLightBurstFlash(center, radius, scale, boundedWhiteFlash);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(StarlightNetworking.CHARGED_EXPLOSION_PACKET, (client, handler, buffer, responseSender) -> {
            class_243 center = readVec(buffer);
            float radius = (float) buffer.readDouble();
            int expansionTicks = buffer.method_10816();
            client.execute(() -> triggerChargedLightExplosion(center, radius, expansionTicks));
        });

        // Disconnect wipes every visual, flag, wind state, remembered input and dynamic light, and
        // resets HUD energy to 100. This keeps effects from one server from leaking into the next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            SLAMS.clear();
            FLIGHT_SHOCKWAVES.clear();
            FLASHES.clear();
            LIGHT_BURSTS.clear();
            WORLD_FLASHES.clear();
            CHARGED_LIGHT_EXPLOSIONS.clear();
            FLIGHT_STATES.clear();
            PoweredMobFlightPose.reset();
            ABSORBING.clear();
            ABSORB_POSES.clear();
            FLASH_CHARGING.clear();
            PULSE_GLOWING.clear();
            FLASH_CHARGE_STARTED_AGES.clear();
            ABSORB_WIND.clear();
            ACTIVE_GLOW_LIGHTS.clear();
            lastJump = false;
            lastSneak = false;
            lastSprint = false;
            lastSprintHeld = false;
            lastForward = false;
            flightInputHeartbeatTicks = 0;
            lastActive = false;
            lastAbsorb = false;
            wasGroundedLastTick = false;
            targetEnergy = 100.0F;
            displayedEnergy = 100.0F;
            targetMaximumEnergy = 100.0F;
            passiveEnergyCap = 100.0F;
            depleted = false;
            clearDynamicLights();
        });
        // Runs at the end of world rendering. It returns early when there is no consumer provider
        // or when every list and map is empty; any entry, even an expired one, keeps the pass
        // running so that the draw methods can remove it.
        WorldRenderEvents.LAST.register(context -> {
            class_4597 consumers = context.consumers();
            if (consumers == null || SLAMS.isEmpty() && FLIGHT_SHOCKWAVES.isEmpty() && FLASHES.isEmpty() && LIGHT_BURSTS.isEmpty()
                    && WORLD_FLASHES.isEmpty() && CHARGED_LIGHT_EXPLOSIONS.isEmpty()
                    && ABSORBING.isEmpty() && FLASH_CHARGING.isEmpty() && PULSE_GLOWING.isEmpty()
                    && FLIGHT_STATES.isEmpty() && ABSORB_WIND.isEmpty()) {
                return;
            }
            // Most effects share the luminous buffer from AbilityBloom over the lightning layer;
            // only the charged-explosion sphere shells use the separate explosion-shell layer.
            class_4588 vertices = AbilityBloom.luminous(consumers, AbilityRenderLayers.lightning());
            class_4588 shellVertices = consumers.getBuffer(AbilityRenderLayers.explosionShell());
            // Only the current pose matrix is used; every draw helper subtracts the camera
            // position itself, so vertices are camera-relative.
            Matrix4f matrix = context.matrixStack().method_23760().method_23761();
            class_243 camera = context.camera().method_19326();
            // Each draw method also removes its own expired entries, so this pass is where lists
            // shrink. drawActiveGlows and drawAbsorbWind also purge entries for entities that have
            // left the world.
            drawShockwaveList(matrix, vertices, camera, context.tickDelta(), SLAMS, true);
            drawShockwaveList(matrix, vertices, camera, context.tickDelta(), FLIGHT_SHOCKWAVES, false);
            drawFlashList(matrix, vertices, camera, context.tickDelta(), FLASHES);
            drawLightBursts(matrix, vertices, camera, context.tickDelta(), LIGHT_BURSTS);
            drawWorldFlashes(matrix, vertices, camera, context.tickDelta(), WORLD_FLASHES);
            drawChargedLightExplosions(matrix, vertices, shellVertices, camera, context.tickDelta(), CHARGED_LIGHT_EXPLOSIONS);
            drawActiveGlows(class_310.method_1551(), matrix, vertices, camera, context.tickDelta());
            drawAbsorbWind(class_310.method_1551(), matrix, vertices, camera, context.tickDelta());
        });
    }

    /**
     * True only for a sprint-flight mode whose expiry is not yet past, as measured by the entity's
     * own world time.
     */
    public static boolean isStarlightFlying(class_1297 entity) {
        FlightVisualState state = FLIGHT_STATES.get(entity.method_5628());
        return state != null && StarlightNetworking.isSprintFlight(state.mode())
                && entity.method_37908().method_8510() <= state.expiresAt();
    }

    /**
     * Returns the stored mode, or -1 when there is no state or it has expired; this matches the -1
     * the flight packet uses to end flight.
     */
    public static int getFlightVisualMode(class_1297 entity) {
        FlightVisualState state = FLIGHT_STATES.get(entity.method_5628());
        return state != null && entity.method_37908().method_8510() <= state.expiresAt()
                ? state.mode()
                : -1;
    }

    /**
     * Any unexpired flight state counts here, hover as well as sprint flight.
     */
    private static boolean isStarlightInFlightState(class_1297 entity) {
        FlightVisualState state = FLIGHT_STATES.get(entity.method_5628());
        return state != null && entity.method_37908().method_8510() <= state.expiresAt();
    }

    /**
     * Ramps from 0 to 1 over 8 animation ticks after the charge started, clamped at both ends. For
     * example, a start at 100 gives 0.5 at 104 and 1 from 108 on. An entity that is not charging
     * gives 0.
     */
    public static float flashChargePoseProgress(class_1297 entity, float animationProgress) {
        Float startedAge = FLASH_CHARGE_STARTED_AGES.get(entity.method_5628());
        if (startedAge == null) {
            return 0.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, (animationProgress - startedAge) / 8.0F));
    }

    /** Returns ready progress for the HUD charge bar, or -1 when idle. */
    public static float chargeHudProgress(class_1297 entity) {
        // Needs both a recorded start age and an active charge flag. Progress is (elapsed + 6)
        // divided by flashChargeTicks, with the divisor at least 1, so the bar starts 6 ticks
        // ahead. With flashChargeTicks 20, 4 elapsed ticks give 0.5 and the bar is full after 14.
        Float startedAge = entity == null ? null : FLASH_CHARGE_STARTED_AGES.get(entity.method_5628());
        if (startedAge == null || !FLASH_CHARGING.containsKey(entity.method_5628())) {
            return -1.0F;
        }
        float elapsed = Math.max(0.0F, entity.field_6012 - startedAge);
        return class_3532.method_15363((elapsed + 6.0F) / Math.max(1.0F, StarlightConfig.current().flashChargeTicks),
                0.0F, 1.0F);
    }

    /**
     * Reports the pose flag, not ABSORBING, so absorption sent without the pose reads as false
     * here.
     */
    public static boolean isAbsorbing(class_1297 entity) {
        return ABSORB_POSES.containsKey(entity.method_5628());
    }

    /**
     * The energy bar replaces the XP bar while the local player holds the absorb pose, the maximum
     * is above the base 100, energy is below maximum, the displayed value is still catching up, or
     * energy is depleted. The 0.05 and 0.50 margins ignore float residue: target 99.97 of 100 does
     * not count as below maximum.
     */
    public static boolean shouldReplaceExperienceBar() {
        class_310 client = class_310.method_1551();
        boolean absorbing = client.field_1724 != null && ABSORB_POSES.containsKey(client.field_1724.method_5628());
        return absorbing
                || targetMaximumEnergy > 100.5F
                || targetEnergy < targetMaximumEnergy - 0.05F
                || displayedEnergy < targetMaximumEnergy - 0.50F
                || depleted;
    }

    /**
     * Return the server values, not the smoothed displayed value.
     */
    public static float resourceEnergy() {
        return targetEnergy;
    }

    public static float resourceMaximum() {
        return targetMaximumEnergy;
    }

    /**
     * Queues a coloured, non-point world flash. The radius is floored at 0.1 and then multiplied
     * by 4, ticks are at least 1, and intensity is 0.35 + 0.65 × power, clamped to [0, 1]. For
     * example, radius 2 with power 0 gives radius 8 at intensity 0.35, and power 1 gives 1.0.
     */
    public static void spawnColoredChargedExplosion(class_243 center, float radius, int expansionTicks, int colorRgb, float power) {
        float lightRadius = Math.max(0.1F, radius) * 4.0F;
        int safeTicks = Math.max(1, expansionTicks);
        triggerWorldExplosion(center, lightRadius, safeTicks, colorRgb,
                class_3532.method_15363(0.35F + power * 0.65F, 0.0F, 1.0F));
    }

    /**
     * Visual radius is radius × max(0.75, scale), floored at 0.75; intensity is 0.58 + 0.22 ×
     * scale, clamped. Radius 3 with scale 1 gives 3 and 0.80. With the bounded-white-flash flag, a
     * short point flash is queued, and WorldVfxCompositor also gets a pale bounded flash of radius
     * max(1, 1.25 × radius) at 0.38 intensity.
     */
    private static void triggerLightBurstFlash(class_243 center, float radius, float scale, boolean soldierBoyStyle) {
        float visualRadius = Math.max(0.75F, radius * Math.max(0.75F, scale));
        float intensity = class_3532.method_15363(0.58F + scale * 0.22F, 0.0F, 1.0F);
        if (soldierBoyStyle) {
            queueWorldFlash(center, visualRadius, 6, LIGHT_BURST_YELLOW, intensity, true);
            WorldVfxCompositor.triggerBoundedFlash(center, Math.max(1.0F, radius * 1.25F), 6, 0xfff2cc, 0.38F);
        } else {
            triggerWorldExplosion(center, visualRadius, 6, LIGHT_BURST_YELLOW, intensity);
        }
    }

    private static void triggerWorldExplosion(class_243 center, float radius, int expansionTicks, int colorRgb, float intensity) {
        queueWorldFlash(center, radius, expansionTicks, colorRgb, intensity, false);
    }

    /**
     * The visual radius is twice the packet radius, with the radius floored at 0.1 first, and the
     * expansion time is at least 1. The same radius and timing also go to WorldVfxCompositor as a
     * full-intensity pale bounded flash.
     */
    private static void triggerChargedLightExplosion(class_243 center, float radius, int expansionTicks) {
        float visualRadius = Math.max(0.1F, radius) * 2.0F;
        int safeTicks = Math.max(1, expansionTicks);
        CHARGED_LIGHT_EXPLOSIONS.add(new ChargedLightExplosionVisual(
                nextLightBurstId++, center, visualRadius, safeTicks, nowAt(center)));
        WorldVfxCompositor.triggerBoundedFlash(center, visualRadius, safeTicks, 0xfff2cc, 1.0F);
        // Trims from the front, which holds the oldest entries, until at most 64 remain, and
        // removes each dropped entry's dynamic light with it.
        while (CHARGED_LIGHT_EXPLOSIONS.size() > MAX_CHARGED_LIGHT_EXPLOSIONS) {
            ChargedLightExplosionVisual removed = CHARGED_LIGHT_EXPLOSIONS.remove(0);
            removeDynamicLight(removed.lightId());
        }
    }

    /**
     * All world flashes pass through here. The radius is floored at 0.1, ticks at 1, the colour
     * loses its alpha byte, and intensity is clamped to [0, 1] before storage, so the draw code
     * can rely on these ranges.
     */
    private static void queueWorldFlash(
            class_243 center,
            float radius,
            int expansionTicks,
            int colorRgb,
            float intensity,
            boolean point
    ) {
        WORLD_FLASHES.add(new WorldFlashVisual(
                nextLightBurstId++,
                center,
                Math.max(0.1F, radius),
                Math.max(1, expansionTicks),
                colorRgb & 0x00ffffff,
                class_3532.method_15363(intensity, 0.0F, 1.0F),
                point,
                nowAt(center)
        ));
        // Same oldest-first trimming as the charged explosions, at a cap of 256.
        while (WORLD_FLASHES.size() > MAX_WORLD_FLASHES) {
            WorldFlashVisual removed = WORLD_FLASHES.remove(0);
            removeDynamicLight(removed.lightId());
        }
    }

    /**
     * Resets only the HUD energy fields; flags, visuals and lights are left as they are.
     */
    public static void resetHudState() {
        targetEnergy = 100.0F;
        displayedEnergy = 100.0F;
        targetMaximumEnergy = 100.0F;
        passiveEnergyCap = 100.0F;
        depleted = false;
    }

    /**
     * Called once per HUD frame. Each call closes 18% of the gap to the target and snaps once the
     * gap is under 0.08; going from 100 toward 50, one call gives 91. The easing speed therefore
     * depends on how often this runs.
     */
    public static void renderEnergyBar(class_332 context, int x) {
        displayedEnergy += (targetEnergy - displayedEnergy) * 0.18F;
        if (Math.abs(displayedEnergy - targetEnergy) < 0.08F) {
            displayedEnergy = targetEnergy;
        }

        // The bar is 182 pixels wide and 5 tall, with its top 29 pixels above the bottom of the
        // screen, at the caller's x.
        int y = context.method_51443() - 29;
        int width = 182;
        // One bar per started 100 units of the larger of displayed and target energy, from 1 to 3.
        // For example, 120 gives 2 and 250 gives 3; anything over 300 is still drawn as 3 full
        // bars.
        int visibleBars = Math.max(1, Math.min(3,
                (int) Math.ceil(Math.max(1.0F, Math.max(displayedEnergy, targetEnergy)) / 100.0F)));
        // Dark border first, then an inner background that turns grey while depleted.
        context.method_25294(x, y, x + width, y + 5, 0xaa191407);
        context.method_25294(x + 1, y + 1, x + width - 1, y + 4, depleted ? 0xaa303436 : 0xaa463609);

        // Each bar fills its own 100-unit slice over the same strip, drawn in order so later
        // colours overlay earlier ones. At 150, yellow fills the whole width, then aqua covers the
        // left half.
        for (int bar = 0; bar < visibleBars; bar++) {
            float chunk = Math.max(0.0F, Math.min(100.0F, displayedEnergy - bar * 100.0F));
            int fillWidth = Math.max(0, Math.min(width, Math.round(width * chunk / 100.0F)));
            int color = bar == 0 ? ENERGY_YELLOW : bar == 1 ? ENERGY_AQUA : ENERGY_LIME;
            if (fillWidth > 0) {
                context.method_25294(x, y, x + fillWidth, y + 5, depleted ? 0xff8a9399 : color);
                // A one-pixel highlight row on top of each fill, about two thirds of the way
                // toward white.
                context.method_25294(x, y, x + fillWidth, y + 1, depleted ? 0xffd1d8dd : highlightColor(color));
            }
        }
        // The number shows the rounded server target, not the eased value, centred on the screen
        // width, 9 pixels above the bar.
        context.method_25300(class_310.method_1551().field_1772, Integer.toString(Math.round(targetEnergy)),
                context.method_51421() / 2, y - 9, depleted ? 0xbfc7cc : 0xffeca8);
    }

    /**
     * Iterator.remove lets expired states be deleted during iteration. Each removal also drops the
     * entity's glow light, and calls method_18382 when the state was sprint flight and the entity
     * is still loaded.
     */
    private static void cleanupExpiredFlightStates(class_310 client) {
        if (client.field_1687 == null) {
            return;
        }
        long worldTime = client.field_1687.method_8510();
        Iterator<Map.Entry<Integer, FlightVisualState>> iterator = FLIGHT_STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, FlightVisualState> entry = iterator.next();
            class_1297 entity = client.field_1687.method_8469(entry.getKey());
            boolean wasFlying = StarlightNetworking.isSprintFlight(entry.getValue().mode());
            if (entry.getValue().expiresAt() < worldTime) {
                iterator.remove();
                removeDynamicLight(activeLightId(entry.getKey()));
                ACTIVE_GLOW_LIGHTS.remove(activeLightId(entry.getKey()));
                if (wasFlying && entity != null) {
                    entity.method_18382();
                }
            }
        }
    }

    /**
     * Ground rings grow with an ease-out curve from 0.16 to 1.34 times their radius and fade
     * linearly from alpha 170. Flight rings grow linearly from 0.30 to their radius, hold alpha
     * 145 until 62% of life, then fade along a smoothstep. At progress 0.81 the smoothstep input
     * is 0.5, which gives fade 0.5 and alpha 72.
     */
    private static void drawShockwaveList(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            float tickDelta,
            List<LightShockwaveVisual> visuals,
            boolean groundRing
    ) {
        Iterator<LightShockwaveVisual> iterator = visuals.iterator();
        while (iterator.hasNext()) {
            LightShockwaveVisual visual = iterator.next();
            float age = SandevistanClient.visualAgeAt(visual.center(), visual.createdAt(), tickDelta);
            // Removal happens before drawing, so no entry is ever drawn at or past its lifetime.
            if (age >= visual.lifetimeTicks()) {
                iterator.remove();
                continue;
            }
            float progress = Math.min(1.0F, age / visual.lifetimeTicks());
            // Ease-out quadratic: fast growth at first that slows toward the end; progress 0.5
            // gives 0.75.
            float eased = 1.0F - (1.0F - progress) * (1.0F - progress);
            float flightFadeProgress = class_3532.method_15363((progress - 0.62F) / 0.38F, 0.0F, 1.0F);
            float flightFade = 1.0F - flightFadeProgress * flightFadeProgress
                    * (3.0F - 2.0F * flightFadeProgress);
            float radius = groundRing
                    ? visual.radius() * (0.16F + eased * 1.18F)
                    : 0.30F + progress * (visual.radius() - 0.30F);
            float thickness = groundRing ? 0.18F + (1.0F - progress) * 0.11F : 0.10F + (1.0F - progress) * 0.07F;
            int alpha = (int) (groundRing ? 170.0F * (1.0F - progress) : 145.0F * flightFade);
            int innerAlpha = groundRing ? Math.min(255, alpha + 35) : Math.round(180.0F * flightFade);
            // A near-zero normal falls back to straight up, so the ring basis is always built from
            // a usable axis.
            class_243 normal = visual.normal().method_1027() < 1.0E-5D
                    ? new class_243(0.0D, 1.0D, 0.0D)
                    : visual.normal().method_1029();
            // Each shockwave is two rings: the outer one in the air colour, and an inner white one
            // at 78% radius set 0.035 along the normal so the two are not coplanar. Inner radii
            // are floored at 0.05 so the ring never inverts.
            drawOctagonalRing(matrix, vertices, camera, visual.center(), normal,
                    radius, Math.max(0.05F, radius - thickness), AIR_RED, AIR_GREEN, AIR_BLUE, alpha);
            drawOctagonalRing(matrix, vertices, camera, visual.center().method_1019(normal.method_1021(0.035D)), normal,
                    radius * 0.78F, Math.max(0.05F, radius * 0.78F - thickness * 0.55F), 255, 255, 255, innerAlpha);
        }
    }

    /**
     * Each flash is five rings placed at fifths of its range along the direction, widening toward
     * the end and over time. Alpha starts at 120 + 70 × charge, fades linearly over 14 ticks, and
     * drops 8% per ring outward. At charge 1 and age 0, the first ring gets 190 and the fifth 129.
     */
    private static void drawFlashList(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            float tickDelta,
            List<FlashVisual> visuals
    ) {
        Iterator<FlashVisual> iterator = visuals.iterator();
        while (iterator.hasNext()) {
            FlashVisual visual = iterator.next();
            float age = SandevistanClient.visualAgeAt(visual.start(), visual.createdAt(), tickDelta);
            if (age >= TAP_FLASH_LIFETIME_TICKS) {
                iterator.remove();
                continue;
            }
            float progress = Math.min(1.0F, age / TAP_FLASH_LIFETIME_TICKS);
            float alphaScale = 1.0F - progress;
            class_243 direction = visual.direction().method_1027() < 1.0E-5D ? new class_243(0.0D, 0.0D, 1.0D) : visual.direction().method_1029();
            for (int index = 0; index < 5; index++) {
                float slice = (index + 1.0F) / 5.0F;
                float travel = visual.range() * slice;
                float radius = visual.endRadius() * slice * (0.65F + progress * 0.45F);
                class_243 center = visual.start().method_1019(direction.method_1021(travel));
                int alpha = (int) ((120.0F + visual.charge() * 70.0F) * alphaScale * (1.0F - index * 0.08F));
                drawOctagonalRing(matrix, vertices, camera, center, direction, radius, Math.max(0.05F, radius - 0.16F), 255, 210, 72, alpha);
                drawOctagonalRing(matrix, vertices, camera, center.method_1019(direction.method_1021(0.035D)), direction, radius * 0.64F, Math.max(0.04F, radius * 0.64F - 0.08F), 255, 255, 232, Math.min(255, alpha + 36));
            }
        }
    }

    /**
     * Bursts last 40 ticks. The radius grows from 0.24 to 1.34 times its base, and fade is 1 −
     * progress², so they stay bright early. The dynamic light is refreshed every frame at the fade
     * value and removed with the visual.
     */
    private static void drawLightBursts(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            float tickDelta,
            List<LightBurstVisual> visuals
    ) {
        Iterator<LightBurstVisual> iterator = visuals.iterator();
        while (iterator.hasNext()) {
            LightBurstVisual visual = iterator.next();
            float age = SandevistanClient.visualAgeAt(visual.center(), visual.createdAt(), tickDelta);
            if (age >= 40.0F) {
                removeDynamicLight(visual.lightId());
                iterator.remove();
                continue;
            }
            float progress = Math.min(1.0F, age / 40.0F);
            float fade = 1.0F - progress * progress;
            float radius = visual.radius() * (0.24F + progress * 1.10F);
            class_243 normal = visual.normal().method_1027() < 1.0E-5D ? new class_243(0.0D, 0.0D, 1.0D) : visual.normal().method_1029();
            updateDynamicLight(visual.lightId(), visual.center(), fade);
            drawOctagonalRing(matrix, vertices, camera, visual.center(), normal,
                    radius, Math.max(0.05F, radius - 0.12F * visual.scale()), 255, 206, 48, (int) (220.0F * fade));
            drawOctagonalRing(matrix, vertices, camera, visual.center().method_1019(normal.method_1021(0.04D)), normal,
                    radius * 0.72F, Math.max(0.04F, radius * 0.72F - 0.07F * visual.scale()), 255, 248, 186, (int) (235.0F * fade));
            // With the bounded-white-flash flag, three stacked diamond billboards form a hot core.
            // The outer one grows over life while the inner two shrink.
            if (visual.soldierBoyStyle()) {
                drawGlowBillboard(matrix, vertices, camera, visual.center(), 1.25F * visual.scale() * (0.90F + progress * 0.45F), 255, 214, 36, (int) (245.0F * fade));
                drawGlowBillboard(matrix, vertices, camera, visual.center(), 0.88F * visual.scale() * (1.0F - progress * 0.35F), 255, 238, 96, (int) (255.0F * fade));
                drawGlowBillboard(matrix, vertices, camera, visual.center(), 0.42F * visual.scale() * (1.0F - progress * 0.45F), 255, 255, 222, (int) (255.0F * fade));
            }
        }
    }

    /**
     * Point flashes live max(16, ticks + 10) ticks, and others max(28, ticks + 24); with 6
     * expansion ticks that is 16 and 30. A negative age also removes the flash along with its
     * light.
     */
    private static void drawWorldFlashes(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            float tickDelta,
            List<WorldFlashVisual> visuals
    ) {
        Iterator<WorldFlashVisual> iterator = visuals.iterator();
        while (iterator.hasNext()) {
            WorldFlashVisual visual = iterator.next();
            float age = SandevistanClient.visualAgeAt(visual.center(), visual.createdAt(), tickDelta);
            float lifetime = visual.point() ? Math.max(16.0F, visual.expansionTicks() + 10.0F)
                    : Math.max(28.0F, visual.expansionTicks() + 24.0F);
            if (age < 0.0F || age >= lifetime) {
                removeDynamicLight(visual.lightId());
                iterator.remove();
                continue;
            }
            // Radius eases from 8% to full over the expansion time. Brightness ramps up over the
            // first 0.75 tick, then decays as (1 − life) raised to 1.65 for point flashes or 1.32
            // otherwise, so point flashes fall off faster.
            float growth = class_3532.method_15363(age / visual.expansionTicks(), 0.0F, 1.0F);
            float easedGrowth = 1.0F - (1.0F - growth) * (1.0F - growth);
            float life = class_3532.method_15363(age / lifetime, 0.0F, 1.0F);
            float attack = class_3532.method_15363(age / 0.75F, 0.0F, 1.0F);
            float fade = attack * (float) Math.pow(1.0F - life, visual.point() ? 1.65F : 1.32F);
            float strength = fade * visual.intensity();
            float radius = visual.radius() * (0.08F + easedGrowth * 0.92F);
            camera.method_1022(visual.center());
            updateDynamicLight(visual.lightId(), visual.center(), strength);
            drawWorldGlowVolume(matrix, vertices, camera, visual.center(), radius,
                    red(visual.colorRgb()), green(visual.colorRgb()), blue(visual.colorRgb()), strength);
        }
    }

    /**
     * A charged explosion expands over its expansion ticks and then fades for 13 more. Brightness
     * ramps up within 0.5 tick and decays as (1 − life) to the power 1.85. The entry and its light
     * are removed when age is negative or fade has reached zero.
     */
    private static void drawChargedLightExplosions(
            Matrix4f matrix,
            class_4588 luminousVertices,
            class_4588 shellVertices,
            class_243 camera,
            float tickDelta,
            List<ChargedLightExplosionVisual> visuals
    ) {
        Iterator<ChargedLightExplosionVisual> iterator = visuals.iterator();
        while (iterator.hasNext()) {
            ChargedLightExplosionVisual visual = iterator.next();
            float age = SandevistanClient.visualAgeAt(visual.center(), visual.createdAt(), tickDelta);
            float expansion = class_3532.method_15363(age / visual.expansionTicks(), 0.0F, 1.0F);
            // The explosion lingers a few ticks after it has fully expanded.
            float lifetime = visual.expansionTicks() + 13.0F;
            float life = class_3532.method_15363(age / lifetime, 0.0F, 1.0F);
            float attack = class_3532.method_15363(age / 0.50F, 0.0F, 1.0F);
            float fade = attack * (float) Math.pow(1.0F - life, 1.85F);
            if (age < 0.0F || fade <= 0.0F) {
                removeDynamicLight(visual.lightId());
                iterator.remove();
                continue;
            }
            float eased = 1.0F - (1.0F - expansion) * (1.0F - expansion);
            float radius = Math.max(0.24F, visual.radius() * eased);
            // A small sine flicker between 0.94 and 1.0 multiplies the fade. The alphas are capped
            // at 96 for the shell, 230 for the bands and 255 for the core; at full fade they are
            // 48, 178 and 225.
            float pulse = 0.94F + 0.06F * (float) Math.sin(age * 0.72F);
            float visibleFade = fade * pulse;
            int shellAlpha = class_3532.method_15340(Math.round(48.0F * visibleFade), 0, 96);
            int lineAlpha = class_3532.method_15340(Math.round(178.0F * visibleFade), 0, 230);
            int coreAlpha = class_3532.method_15340(Math.round(225.0F * visibleFade), 0, 255);
            class_243 relativeCenter = visual.center().method_1020(camera);
            // The shell takes a camera-relative centre directly, unlike the ring helpers, which
            // subtract the camera themselves.
            drawSmoothSphereShell(matrix, shellVertices, relativeCenter,
                    radius, 32, 16, 255, 191, 34, shellAlpha);
            drawChargedLightBands(matrix, luminousVertices, camera, visual.center(), radius, lineAlpha);
            drawOmnidirectionalCore(matrix, luminousVertices, camera, visual.center(), radius * 0.28F, coreAlpha);
            updateDynamicLight(visual.lightId(), visual.center(), visibleFade);
        }
    }

    /**
     * Draws two rings on each axis plane: a bright thin ring just outside the sphere radius and a
     * deeper-coloured one near 70% radius at three quarters of the alpha.
     */
    private static void drawChargedLightBands(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_243 center,
            float radius,
            int alpha
    ) {
        class_243[] normals = new class_243[]{
                new class_243(0.0D, 1.0D, 0.0D),
                new class_243(1.0D, 0.0D, 0.0D),
                new class_243(0.0D, 0.0D, 1.0D)
        };
        for (class_243 normal : normals) {
            drawSmoothRing(matrix, vertices, camera, center, normal,
                    radius * 1.035F, radius * 0.985F, 255, 235, 140, alpha);
            drawSmoothRing(matrix, vertices, camera, center, normal,
                    radius * 0.72F, radius * 0.68F, 255, 184, 28, Math.max(0, (alpha * 3) / 4));
        }
    }

    /**
     * One radial gradient disc per WORLD_FLASH_PLANES normal gives a core that looks round from
     * any side.
     */
    private static void drawOmnidirectionalCore(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_243 center,
            float radius,
            int alpha
    ) {
        for (class_243 normal : WORLD_FLASH_PLANES) {
            drawRadialGlowPlane(matrix, vertices, camera, center, normal,
                    radius, 255, 250, 215, alpha);
        }
    }

    /**
     * Public helper for other renderers: an orange outer shell, a paler shell at 72% radius and a
     * bright core at 35% radius, all scaled by fade.
     */
    public static void drawFieryExplosion(
            Matrix4f matrix,
            class_4588 shellVertices,
            class_4588 luminousVertices,
            class_243 camera,
            class_243 center,
            float radius,
            float fade
    ) {
        drawSmoothSphereShell(matrix, shellVertices, center.method_1020(camera),
                radius, 24, 12, 255, 112, 16, Math.round(76.0F * fade));
        drawSmoothSphereShell(matrix, shellVertices, center.method_1020(camera),
                radius * 0.72F, 20, 10, 255, 220, 155, Math.round(110.0F * fade));
        drawOmnidirectionalCore(matrix, luminousVertices, camera, center,
                radius * 0.35F, Math.round(240.0F * fade));
    }

    /** Draws the fiery explosion recoloured with the given RGB colour. */
    public static void drawColoredFieryExplosion(
            Matrix4f matrix,
            class_4588 shellVertices,
            class_4588 luminousVertices,
            class_243 camera,
            class_243 center,
            float radius,
            float fade,
            int colorRgb
    ) {
        // Same layout as drawFieryExplosion, tinted by the given colour. The inner shell is
        // halfway to white and the core two thirds toward white; red 0x33 (51) becomes 153 and
        // 187.
        int red = (colorRgb >> 16) & 0xff;
        int green = (colorRgb >> 8) & 0xff;
        int blue = colorRgb & 0xff;

        drawSmoothSphereShell(matrix, shellVertices, center.method_1020(camera),
                radius, 24, 12, red, green, blue, Math.round(92.0F * fade));
        drawSmoothSphereShell(matrix, shellVertices, center.method_1020(camera),
                radius * 0.72F, 20, 10,
                (red + 255) / 2, (green + 255) / 2, (blue + 255) / 2,
                Math.round(125.0F * fade));
        for (class_243 normal : WORLD_FLASH_PLANES) {
            drawRadialGlowPlane(matrix, luminousVertices, camera, center, normal,
                    radius * 0.35F, (red + 510) / 3, (green + 510) / 3, (blue + 510) / 3,
                    Math.round(240.0F * fade));
        }
    }

    /**
     * Splits the sphere into latitude bands from −π/2 to π/2 and longitude slices around the full
     * circle, emitting one four-vertex quad per cell in a single winding. At 32 × 16 that is 512
     * quads per shell.
     */
    private static void drawSmoothSphereShell(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 center,
            float radius,
            int longitudeSegments,
            int latitudeSegments,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        for (int latitude = 0; latitude < latitudeSegments; latitude++) {
            double firstLatitude = -Math.PI / 2.0D
                    + Math.PI * latitude / latitudeSegments;
            double secondLatitude = -Math.PI / 2.0D
                    + Math.PI * (latitude + 1) / latitudeSegments;
            for (int longitude = 0; longitude < longitudeSegments; longitude++) {
                double firstLongitude = Math.PI * 2.0D * longitude / longitudeSegments;
                double secondLongitude = Math.PI * 2.0D * (longitude + 1) / longitudeSegments;
                class_243 first = spherePoint(center, radius, firstLatitude, firstLongitude);
                class_243 second = spherePoint(center, radius, firstLatitude, secondLongitude);
                class_243 third = spherePoint(center, radius, secondLatitude, secondLongitude);
                class_243 fourth = spherePoint(center, radius, secondLatitude, firstLongitude);
                vertex(matrix, vertices, first, red, green, blue, alpha);
                vertex(matrix, vertices, second, red, green, blue, alpha);
                vertex(matrix, vertices, third, red, green, blue, alpha);
                vertex(matrix, vertices, fourth, red, green, blue, alpha);
            }
        }
    }

    /**
     * Latitude sets height by sine and shrinks the horizontal radius by cosine, so the poles
     * collapse to single points on the Y axis.
     */
    private static class_243 spherePoint(class_243 center, float radius, double latitude, double longitude) {
        double horizontal = Math.cos(latitude) * radius;
        return center.method_1031(
                Math.cos(longitude) * horizontal,
                Math.sin(latitude) * radius,
                Math.sin(longitude) * horizontal
        );
    }

    /**
     * Draws three concentric discs per plane: the base colour at full radius, a whitened tint at
     * 52% and a near-white core at 19%. Their alphas (30, 66 and 150 at strength 1) are capped at
     * 72, 132 and 230.
     */
    private static void drawWorldGlowVolume(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_243 center,
            float radius,
            int red,
            int green,
            int blue,
            float strength
    ) {
        int outerAlpha = class_3532.method_15340(Math.round(30.0F * strength), 0, 72);
        int middleAlpha = class_3532.method_15340(Math.round(66.0F * strength), 0, 132);
        int coreAlpha = class_3532.method_15340(Math.round(150.0F * strength), 0, 230);
        int warmRed = mixWithWhite(red);
        int warmGreen = mixWithWhite(green);
        int warmBlue = mixWithWhite(blue);
        for (class_243 normal : WORLD_FLASH_PLANES) {
            drawRadialGlowPlane(matrix, vertices, camera, center, normal, radius,
                    red, green, blue, outerAlpha);
            drawRadialGlowPlane(matrix, vertices, camera, center, normal, radius * 0.52F,
                    warmRed, warmGreen, warmBlue, middleAlpha);
            drawRadialGlowPlane(matrix, vertices, camera, center, normal, radius * 0.19F,
                    255, 255, 244, coreAlpha);
        }
    }

    /**
     * Builds a 16-segment fan in the plane normal to the given vector. The centre carries the
     * alpha and the rim carries 0, so the colour fades radially. Nothing is drawn when the radius
     * is tiny or the alpha is zero.
     */
    private static void drawRadialGlowPlane(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_243 worldCenter,
            class_243 normal,
            float radius,
            int red,
            int green,
            int blue,
            int centerAlpha
    ) {
        if (radius <= 0.001F || centerAlpha <= 0) {
            return;
        }
        // The in-plane basis comes from crossing the normal with world up; a normal parallel to up
        // falls back to the X axis.
        class_243 side = normal.method_1036(new class_243(0.0D, 1.0D, 0.0D));
        if (side.method_1027() < 1.0E-6D) {
            side = new class_243(1.0D, 0.0D, 0.0D);
        } else {
            side = side.method_1029();
        }
        class_243 up = side.method_1036(normal).method_1029();
        class_243 center = worldCenter.method_1020(camera);
        int segments = 16;
        for (int index = 0; index < segments; index++) {
            double firstAngle = Math.PI * 2.0D * index / segments;
            double secondAngle = Math.PI * 2.0D * (index + 1) / segments;
            class_243 first = ringPoint(center, side, up, firstAngle, radius);
            class_243 second = ringPoint(center, side, up, secondAngle, radius);
            // Each fan segment is emitted with both windings so it shows from either side.
            vertex(matrix, vertices, center, red, green, blue, centerAlpha);
            vertex(matrix, vertices, first, red, green, blue, 0);
            vertex(matrix, vertices, second, red, green, blue, 0);
            vertex(matrix, vertices, center, red, green, blue, centerAlpha);
            vertex(matrix, vertices, center, red, green, blue, centerAlpha);
            vertex(matrix, vertices, second, red, green, blue, 0);
            vertex(matrix, vertices, first, red, green, blue, 0);
            vertex(matrix, vertices, center, red, green, blue, centerAlpha);
        }
    }

    /**
     * Gathers every entity that is absorbing, flash charging, pulse glowing or in an unexpired
     * flight state, then gives each a dynamic light at its glow position. Lights registered
     * earlier but not refreshed in this pass are removed.
     */
    private static void drawActiveGlows(class_310 client, Matrix4f matrix, class_4588 vertices, class_243 camera, float tickDelta) {
        if (client.field_1687 == null) {
            return;
        }
        Map<Integer, Boolean> active = new HashMap<>();
        active.putAll(ABSORBING);
        active.putAll(FLASH_CHARGING);
        active.putAll(PULSE_GLOWING);
        for (Map.Entry<Integer, FlightVisualState> entry : FLIGHT_STATES.entrySet()) {
            if (client.field_1687.method_8510() <= entry.getValue().expiresAt()) {
                active.put(entry.getKey(), true);
            }
        }
        Set<Integer> liveLightIds = new HashSet<>();
        for (int entityId : active.keySet()) {
            class_1297 entity = client.field_1687.method_8469(entityId);
            // An entity that has left the world loses every flag and its light here, so stale ids
            // do not linger in the maps.
            if (entity == null) {
                ABSORBING.remove(entityId);
                ABSORB_POSES.remove(entityId);
                FLASH_CHARGING.remove(entityId);
                PULSE_GLOWING.remove(entityId);
                FLASH_CHARGE_STARTED_AGES.remove(entityId);
                removeDynamicLight(activeLightId(entityId));
                ACTIVE_GLOW_LIGHTS.remove(activeLightId(entityId));
                continue;
            }
            boolean flash = FLASH_CHARGING.containsKey(entityId);
            boolean absorbing = ABSORBING.containsKey(entityId);
            boolean pulse = PULSE_GLOWING.containsKey(entityId);
            boolean flight = isStarlightInFlightState(entity);
            class_243 forward = SandevistanClient.renderRotationVec(entity, tickDelta);
            if (forward.method_1027() < 1.0E-5D) {
                forward = new class_243(0.0D, 0.0D, 1.0D);
            } else {
                forward = forward.method_1029();
            }
            class_243 side = forward.method_1036(new class_243(0.0D, 1.0D, 0.0D));
            if (side.method_1027() < 1.0E-5D) {
                side = new class_243(1.0D, 0.0D, 0.0D);
            } else {
                side = side.method_1029();
            }
            // Only the strongest state sets the light: flash charge 1.0, then pulse 0.90,
            // absorbing 0.84, flight 0.64.
            float intensity = flash
                    ? 1.0F
                    : pulse
                    ? 0.90F
                    : absorbing ? 0.84F : flight ? 0.64F : 0.0F;
            if (intensity > 0.0F) {
                int lightId = activeLightId(entityId);
                liveLightIds.add(lightId);
                ACTIVE_GLOW_LIGHTS.add(lightId);
                updateDynamicLight(lightId, activeLightPosition(entity, tickDelta), intensity);
            }
        }
        // Sweeps lights that no entity refreshed this frame, such as lights of entities whose last
        // flag was cleared by packet.
        Iterator<Integer> lightIterator = ACTIVE_GLOW_LIGHTS.iterator();
        while (lightIterator.hasNext()) {
            int lightId = lightIterator.next();
            if (!liveLightIds.contains(lightId)) {
                removeDynamicLight(lightId);
                lightIterator.remove();
            }
        }
    }

    /**
     * Uses the absorb pose, not ABSORBING, so absorbing without the pose does not show hand glows.
     */
    public static boolean shouldRenderHandGlows(class_1297 entity) {
        return FLASH_CHARGING.containsKey(entity.method_5628()) || PULSE_GLOWING.containsKey(entity.method_5628())
                || ABSORB_POSES.containsKey(entity.method_5628()) || isStarlightInFlightState(entity);
    }

    /**
     * Also requires shouldRenderEyes, which hides eye glows for the local player whenever the
     * perspective's method_31034 check is true.
     */
    public static boolean shouldRenderEyeGlows(class_1297 entity) {
        return shouldRenderEyes(entity) && (FLASH_CHARGING.containsKey(entity.method_5628()) || PULSE_GLOWING.containsKey(entity.method_5628())
                || ABSORBING.containsKey(entity.method_5628()) || ABSORB_POSES.containsKey(entity.method_5628()) || isStarlightInFlightState(entity));
    }

    /** Eyes always use the light-burst yellow. */
    public static int eyeGlowColor(class_1297 entity) {
        return LIGHT_BURST_YELLOW;
    }

    /**
     * Checked in priority order: flash charge is a steady 1.45; pulse swings between 0.45 and
     * 1.20; absorbing hovers around 1.15 ± 0.08; flight around 0.95 ± 0.06; anything else gives 0.
     */
    public static float eyeGlowIntensity(class_1297 entity, float animationProgress) {
        if (FLASH_CHARGING.containsKey(entity.method_5628())) {
            return 1.45F;
        }
        if (PULSE_GLOWING.containsKey(entity.method_5628())) {
            return 0.45F + 0.75F * (0.5F + 0.5F * (float) Math.sin(animationProgress * 0.42F));
        }
        if (ABSORBING.containsKey(entity.method_5628()) || ABSORB_POSES.containsKey(entity.method_5628())) {
            return 1.15F + 0.08F * (float) Math.sin(animationProgress * 0.35F);
        }
        if (isStarlightInFlightState(entity)) {
            return 0.95F + 0.06F * (float) Math.sin(animationProgress * 0.42F);
        }
        return 0.0F;
    }

    /**
     * Priority differs from the eyes: absorb pose first, then pulse (0.35 to 0.90), then flight.
     * Otherwise the result follows the flash-charge ramp but never drops below 0.35.
     */
    public static float handGlowIntensity(class_1297 entity, float animationProgress) {
        if (ABSORB_POSES.containsKey(entity.method_5628())) {
            return 0.85F + 0.15F * (float) Math.sin(animationProgress * 0.30F);
        }
        if (PULSE_GLOWING.containsKey(entity.method_5628())) {
            return 0.35F + 0.55F * (0.5F + 0.5F * (float) Math.sin(animationProgress * 0.42F));
        }
        if (isStarlightInFlightState(entity)) {
            return 0.65F + 0.10F * (float) Math.sin(animationProgress * 0.42F);
        }
        return Math.max(0.35F, flashChargePoseProgress(entity, animationProgress));
    }

    /**
     * In flight the light sits a fixed 1.35 above the render position; otherwise it sits at 72% of
     * the entity's method_17682 value above it.
     */
    private static class_243 activeLightPosition(class_1297 entity, float tickDelta) {
        if (isStarlightInFlightState(entity)) {
            return SandevistanClient.renderPosition(entity, tickDelta).method_1031(0.0D, 1.35D, 0.0D);
        }
        return SandevistanClient.renderPosition(entity, tickDelta).method_1031(0.0D, entity.method_17682() * 0.72D, 0.0D);
    }

    /**
     * Entity id 42 maps to light id 1,600,000,042.
     */
    private static int activeLightId(int entityId) {
        return ACTIVE_LIGHT_ID_OFFSET + entityId;
    }

    private static boolean shouldRenderEyes(class_1297 source) {
        class_310 client = class_310.method_1551();
        return source != client.field_1724 || !client.field_1690.method_31044().method_31034();
    }

    /**
     * Places three camera-facing squares 0.17 in front of the eye along the view direction: a
     * halo, a whitened middle and a core. Their size pulses slightly with the entity's age.
     */
    private static void drawEyeGlow(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_1297 source,
            class_243 eyePosition,
            int colorRgb,
            float intensity,
            float tickDelta
    ) {
        class_243 forward = SandevistanClient.renderRotationVec(source, tickDelta).method_1029();
        class_243 worldPosition = eyePosition.method_1019(forward.method_1021(0.17D));
        class_243 toCamera = camera.method_1020(worldPosition).method_1029();
        class_243 side = toCamera.method_1036(new class_243(0.0D, 1.0D, 0.0D));
        if (side.method_1027() < 1.0E-6D) {
            side = new class_243(1.0D, 0.0D, 0.0D);
        } else {
            side = side.method_1029();
        }
        class_243 up = side.method_1036(toCamera).method_1029();
        class_243 center = worldPosition.method_1020(camera);
        float pulse = 0.94F + 0.06F * (float) Math.sin((source.field_6012 + tickDelta) * 0.45F);
        float haloSize = 0.090F * (0.8F + intensity * 0.2F) * pulse;
        float middleSize = haloSize * 0.62F;
        float coreSize = haloSize * 0.28F;
        int red = red(colorRgb);
        int green = green(colorRgb);
        int blue = blue(colorRgb);
        drawBillboard(matrix, vertices, center, side, up, haloSize, red, green, blue, 165);
        drawBillboard(matrix, vertices, center, side, up, middleSize, mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue), 225);
        drawBillboard(matrix, vertices, center, side, up, coreSize, mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue), 255);
    }

    /**
     * Advances each entity's particle simulation once per render call and then draws every
     * particle as a small camera-facing square. The state is dropped when its entity is gone, or
     * when its particles have run out while the entity is no longer absorbing.
     */
    private static void drawAbsorbWind(
            class_310 client,
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            float tickDelta
    ) {
        if (client.field_1687 == null) {
            return;
        }
        Iterator<Map.Entry<Integer, AbsorbWindState>> iterator = ABSORB_WIND.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, AbsorbWindState> entry = iterator.next();
            class_1297 entity = client.field_1687.method_8469(entry.getKey());
            AbsorbWindState wind = entry.getValue();
            if (entity == null) {
                iterator.remove();
                continue;
            }
            boolean absorbing = ABSORBING.containsKey(entry.getKey());
            class_243 center = absorbEffectCenter(entity, tickDelta);
            wind.tick(client, center, absorbing);
            for (WindParticle particle : wind.particles) {
                class_243 toCamera = camera.method_1020(particle.position);
                class_243 side = toCamera.method_1036(new class_243(0.0D, 1.0D, 0.0D));
                if (side.method_1027() < 1.0E-6D) {
                    side = new class_243(1.0D, 0.0D, 0.0D);
                } else {
                    side = side.method_1029();
                }
                class_243 up = side.method_1036(toCamera.method_1029()).method_1029();
                // Fade in quickly, then fade out over the last part of the particle's life.
                float life = particle.age / particle.maxAge;
                float fade = Math.min(1.0F, life * 3.0F) * (1.0F - Math.max(0.0F, life - 0.72F) / 0.28F);
                float size = 0.034F;
                int alpha = Math.max(0, Math.min(150, Math.round(112.0F * fade)));
                drawBillboard(matrix, vertices, particle.position.method_1020(camera), side, up, size,
                        red(particle.colorRgb), green(particle.colorRgb), blue(particle.colorRgb), alpha);
            }
            if (wind.isDone() && !absorbing) {
                iterator.remove();
            }
        }
    }

    /**
     * Particles converge on a point at 55% of the entity's method_17682 value above its render
     * position.
     */
    private static class_243 absorbEffectCenter(class_1297 entity, float tickDelta) {
        return SandevistanClient.renderPosition(entity, tickDelta).method_1031(0.0D, entity.method_17682() * 0.55D, 0.0D);
    }

    /**
     * Draws a diamond facing the camera. The side points are whitened and 35 alpha brighter than
     * the top and bottom, which gives a cross-shaped highlight.
     */
    private static void drawGlowBillboard(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_243 worldCenter,
            float radius,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        class_243 normal = worldCenter.method_1020(camera);
        if (normal.method_1027() < 1.0E-5D) {
            normal = new class_243(0.0D, 0.0D, 1.0D);
        } else {
            normal = normal.method_1029();
        }
        class_243 side = normal.method_1036(new class_243(0.0D, 1.0D, 0.0D));
        if (side.method_1027() < 1.0E-5D) {
            side = new class_243(1.0D, 0.0D, 0.0D);
        } else {
            side = side.method_1029();
        }
        class_243 up = side.method_1036(normal).method_1029();
        class_243 center = worldCenter.method_1020(camera);
        class_243 top = center.method_1019(up.method_1021(radius));
        class_243 right = center.method_1019(side.method_1021(radius));
        class_243 bottom = center.method_1020(up.method_1021(radius));
        class_243 left = center.method_1020(side.method_1021(radius));
        vertex(matrix, vertices, top, red, green, blue, alpha);
        vertex(matrix, vertices, right, 255, 255, 235, Math.min(255, alpha + 35));
        vertex(matrix, vertices, bottom, red, green, blue, alpha);
        vertex(matrix, vertices, left, 255, 255, 235, Math.min(255, alpha + 35));
    }

    /**
     * Emits the square twice, once per winding, so it shows from either side.
     */
    private static void drawBillboard(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 center,
            class_243 side,
            class_243 up,
            float size,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        class_243 horizontal = side.method_1021(size);
        class_243 vertical = up.method_1021(size);
        vertex(matrix, vertices, center.method_1020(horizontal).method_1020(vertical), red, green, blue, alpha);
        vertex(matrix, vertices, center.method_1019(horizontal).method_1020(vertical), red, green, blue, alpha);
        vertex(matrix, vertices, center.method_1019(horizontal).method_1019(vertical), red, green, blue, alpha);
        vertex(matrix, vertices, center.method_1020(horizontal).method_1019(vertical), red, green, blue, alpha);
        vertex(matrix, vertices, center.method_1020(horizontal).method_1019(vertical), red, green, blue, alpha);
        vertex(matrix, vertices, center.method_1019(horizontal).method_1019(vertical), red, green, blue, alpha);
        vertex(matrix, vertices, center.method_1019(horizontal).method_1020(vertical), red, green, blue, alpha);
        vertex(matrix, vertices, center.method_1020(horizontal).method_1020(vertical), red, green, blue, alpha);
    }

    /**
     * An 8-segment ring gives the octagonal look of shockwaves and flashes; drawSmoothRing uses 32
     * segments for the explosion bands.
     */
    private static void drawOctagonalRing(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_243 worldCenter,
            class_243 normal,
            float outerRadius,
            float innerRadius,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        drawRing(matrix, vertices, camera, worldCenter, normal, outerRadius, innerRadius,
                red, green, blue, alpha, 8);
    }

    private static void drawSmoothRing(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_243 worldCenter,
            class_243 normal,
            float outerRadius,
            float innerRadius,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        drawRing(matrix, vertices, camera, worldCenter, normal, outerRadius, innerRadius,
                red, green, blue, alpha, 32);
    }

    /**
     * Builds a flat annulus from one quad per segment, each emitted in both windings. Angles are
     * offset by half a segment, so with 8 segments the corners sit at 22.5°, 67.5° and so on.
     */
    private static void drawRing(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_243 worldCenter,
            class_243 normal,
            float outerRadius,
            float innerRadius,
            int red,
            int green,
            int blue,
            int alpha,
            int segments
    ) {
        class_243 side = normal.method_1036(new class_243(0.0D, 1.0D, 0.0D));
        if (side.method_1027() < 1.0E-6D) {
            side = new class_243(1.0D, 0.0D, 0.0D);
        } else {
            side = side.method_1029();
        }
        class_243 up = side.method_1036(normal).method_1029();
        class_243 center = worldCenter.method_1020(camera);
        for (int index = 0; index < segments; index++) {
            double firstAngle = Math.PI * 2.0D * index / segments + Math.PI / segments;
            double secondAngle = Math.PI * 2.0D * (index + 1) / segments + Math.PI / segments;
            class_243 outerFirst = ringPoint(center, side, up, firstAngle, outerRadius);
            class_243 outerSecond = ringPoint(center, side, up, secondAngle, outerRadius);
            class_243 innerFirst = ringPoint(center, side, up, firstAngle, innerRadius);
            class_243 innerSecond = ringPoint(center, side, up, secondAngle, innerRadius);
            vertex(matrix, vertices, outerFirst, red, green, blue, alpha);
            vertex(matrix, vertices, outerSecond, red, green, blue, alpha);
            vertex(matrix, vertices, innerSecond, red, green, blue, alpha);
            vertex(matrix, vertices, innerFirst, red, green, blue, alpha);
            vertex(matrix, vertices, innerFirst, red, green, blue, alpha);
            vertex(matrix, vertices, innerSecond, red, green, blue, alpha);
            vertex(matrix, vertices, outerSecond, red, green, blue, alpha);
            vertex(matrix, vertices, outerFirst, red, green, blue, alpha);
        }
    }

    /**
     * Point at the given angle and radius in the plane spanned by side and up, around an already
     * camera-relative centre.
     */
    private static class_243 ringPoint(class_243 center, class_243 side, class_243 up, double angle, float radius) {
        return center
                .method_1019(side.method_1021(Math.cos(angle) * radius))
                .method_1019(up.method_1021(Math.sin(angle) * radius));
    }

    /**
     * Each vertex carries only a transformed position and an RGBA colour before method_1344 ends
     * it.
     */
    private static void vertex(Matrix4f matrix, class_4588 vertices, class_243 position, int red, int green, int blue, int alpha) {
        vertices.method_22918(matrix, (float) position.field_1352, (float) position.field_1351, (float) position.field_1350)
                .method_1336(red, green, blue, alpha).method_1344();
    }

    private static int dimColor(int color) {
        return 0xaa000000
                | (red(color) / 4 << 16)
                | (green(color) / 4 << 8)
                | (blue(color) / 4);
    }

    /**
     * Keeps full alpha and moves each channel two thirds toward white: 0xd3 (211) becomes 240 and
     * 0x4d (77) becomes 195.
     */
    private static int highlightColor(int color) {
        return 0xff000000
                | (mixWithWhite(red(color)) << 16)
                | (mixWithWhite(green(color)) << 8)
                | mixWithWhite(blue(color));
    }

    /**
     * Extracts an RGB channel; the alpha byte is ignored.
     */
    private static int red(int colorRgb) {
        return (colorRgb >> 16) & 0xff;
    }

    private static int green(int colorRgb) {
        return (colorRgb >> 8) & 0xff;
    }

    private static int blue(int colorRgb) {
        return colorRgb & 0xff;
    }

    /**
     * Average of the channel and 255 weighted 1:2, so 0 becomes 170 and 255 stays 255.
     */
    private static int mixWithWhite(int channel) {
        return (channel + 510) / 3;
    }

    /**
     * Each dynamic-light helper does nothing unless the lights mod was present at class load.
     */
    private static void updateDynamicLight(int lightId, class_243 position, float intensity) {
        if (DYNAMIC_LIGHTS_LOADED) {
            StarlightDynamicLighting.updatePoint(lightId, position, intensity);
        }
    }

    private static void removeDynamicLight(int lightId) {
        if (DYNAMIC_LIGHTS_LOADED) {
            StarlightDynamicLighting.remove(lightId);
        }
    }

    private static void clearDynamicLights() {
        if (DYNAMIC_LIGHTS_LOADED) {
            StarlightDynamicLighting.clear();
        }
    }

    /**
     * Reads x, y, z in order, matching the three-double vectors in the server packets.
     */
    private static class_243 readVec(class_2540 buffer) {
        return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * False when there is no world or the id does not resolve to a class_1309.
     */
    private static boolean hasLivingEntity(class_310 client, int entityId) {
        return client.field_1687 != null && client.field_1687.method_8469(entityId) instanceof class_1309;
    }

    /**
     * createdAt is from nowAt at the centre, and lifetimeTicks is measured on the same clock.
     */
    @Environment(EnvType.CLIENT)
    private record LightShockwaveVisual(
            class_243 center,
            class_243 normal,
            float radius,
            long createdAt,
            int lifetimeTicks
    ) {
    }

    @Environment(EnvType.CLIENT)
    private record FlashVisual(
            class_243 start,
            class_243 direction,
            float range,
            float endRadius,
            float charge,
            long createdAt
    ) {
    }

    @Environment(EnvType.CLIENT)
    private record LightBurstVisual(
            int lightId,
            class_243 center,
            class_243 normal,
            float radius,
            float scale,
            long createdAt,
            boolean soldierBoyStyle
    ) {
    }

    /**
     * point selects the shorter lifetime and steeper fade in drawWorldFlashes; colorRgb carries no
     * alpha byte.
     */
    @Environment(EnvType.CLIENT)
    private record WorldFlashVisual(
            int lightId,
            class_243 center,
            float radius,
            int expansionTicks,
            int colorRgb,
            float intensity,
            boolean point,
            long createdAt
    ) {
    }

    @Environment(EnvType.CLIENT)
    private record ChargedLightExplosionVisual(
            int lightId,
            class_243 center,
            float radius,
            int expansionTicks,
            long createdAt
    ) {
    }

    /**
     * expiresAt is a world time in ticks, compared against the entity's world time.
     */
    @Environment(EnvType.CLIENT)
    private record FlightVisualState(int mode, long expiresAt) {
    }

    /**
     * Per-entity cloud of particles that appear around absorbed source blocks and are drawn in
     * toward the entity. It is fed by absorb packets and stepped from drawAbsorbWind.
     */
    @Environment(EnvType.CLIENT)
    private static final class AbsorbWindState {
        /**
         * At most 110 live particles per entity; colours alternate by list size at spawn.
         */
        private static final int MAX_PARTICLES = 110;
        private static final int[] COLORS = {0xffffd34d, 0xfff8ca};

        private final List<WindParticle> particles = new ArrayList<>();
        private final List<class_243> sources = new ArrayList<>();
        private class_243 center = class_243.field_1353;
        private boolean charging;

        /**
         * Replaces the source list with a copy of the given one, so later changes to the packet's
         * list do not reach it.
         */
        private void charge(List<class_243> sources) {
            this.sources.clear();
            this.sources.addAll(sources);
            this.charging = true;
        }

        private void stop() {
            this.charging = false;
        }

        /**
         * charging is overwritten every step with the live ABSORBING flag, so charge() and stop()
         * only matter until the next step. Up to 4 particles spawn per step while under the cap
         * and at least one source exists.
         */
        private void tick(class_310 client, class_243 center, boolean absorbing) {
            this.center = center;
            this.charging = absorbing;
            if (charging && !sources.isEmpty()) {
                for (int index = 0; index < 4 && particles.size() < MAX_PARTICLES; index++) {
                    class_243 source = sources.get(client.field_1687.field_9229.method_43048(sources.size()));
                    particles.add(spawnParticle(client, source, COLORS[particles.size() % COLORS.length]));
                }
            }
            Iterator<WindParticle> iterator = particles.iterator();
            while (iterator.hasNext()) {
                WindParticle particle = iterator.next();

                class_243 toOrigin = center.method_1020(particle.position);
                double distance = toOrigin.method_1033();
                // Particles that reach the centre are absorbed.
                if (distance < 0.14D) {
                    iterator.remove();
                    continue;
                }

                // Steps scale with SandevistanClient's local time scale. For the first 10 age
                // units a particle stays still; after that its velocity is damped by 0.78^scale
                // and pulled 0.036 × scale toward the centre along the unit direction.
                float scale = SandevistanClient.timeScaleAt(particle.position.field_1352, particle.position.field_1350);
                if (particle.age >= 10.0F) {
                    particle.velocity = particle.velocity.method_1021(Math.pow(0.78D, scale))
                            .method_1019(toOrigin.method_1021(0.036D * scale / Math.max(0.001D, distance)));
                    particle.position = particle.position.method_1019(particle.velocity.method_1021(scale));
                }
                // Age also advances by the time scale, so in slowed regions particles live longer
                // in real time.
                particle.age += scale;
                if (particle.age >= particle.maxAge) {
                    iterator.remove();
                }
            }
        }

        /**
         * Starts a particle at rest at a random direction from the source, at least 0.18 away plus
         * a random share of 0.48, with a random lifetime of at least 34.
         */
        private WindParticle spawnParticle(class_310 client, class_243 source, int particleColor) {
            class_243 offset = randomUnitVector(client).method_1021(0.18D + client.field_1687.field_9229.method_43058() * 0.48D);
            class_243 position = source.method_1019(offset);
            class_243 velocity = class_243.field_1353;
            return new WindParticle(position, velocity, 0, 34 + client.field_1687.field_9229.method_43048(18), particleColor);
        }

        /**
         * Normalizes three random components, falling back to straight up if they come out near
         * zero.
         */
        private class_243 randomUnitVector(class_310 client) {
            class_243 vector = new class_243(
                    client.field_1687.field_9229.method_43059(),
                    client.field_1687.field_9229.method_43059(),
                    client.field_1687.field_9229.method_43059()
            );
            if (vector.method_1027() < 1.0E-6D) {
                return new class_243(0.0D, 1.0D, 0.0D);
            }
            return vector.method_1029();
        }

        /**
         * Done only after charging has stopped and every particle has been absorbed or has aged
         * out.
         */
        private boolean isDone() {
            return !charging && particles.isEmpty();
        }
    }

    /**
     * Position, velocity and age change every step. Age is a float because it advances by
     * fractional time-scale steps.
     */
    @Environment(EnvType.CLIENT)
    private static final class WindParticle {
        private class_243 position;
        private class_243 velocity;
        private float age;
        private final int maxAge;
        private final int colorRgb;

        private WindParticle(class_243 position, class_243 velocity, int age, int maxAge, int colorRgb) {
            this.position = position;
            this.velocity = velocity;
            this.age = age;
            this.maxAge = maxAge;
            this.colorRgb = colorRgb;
        }
    }

}
