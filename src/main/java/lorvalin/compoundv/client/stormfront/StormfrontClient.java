/*
 * Draws the client-side lightning effects for the stormfront power and keeps the local player's
 * inputs in sync with the server. Each end-of-client-tick eases the charge field-of-view offset
 * and expires old flight, pose and hand-anchor entries. On even world ticks it re-spawns flight
 * arcs, and it sends a seven-boolean input packet whenever an input changes or five ticks pass.
 * Packet receivers fill the shared static lists and maps (arcs, slams, shockwaves, flight modes,
 * stream poses, energy, cooldown, charge) through client.execute, and a last-stage world render
 * hook draws those timed visuals and prunes the ones that have expired. Disconnect clears every
 * collection and resets every mutable field, and renderers and HUD code read the state through the
 * public accessors.
 */
package lorvalin.compoundv.client.stormfront;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.ability.AbilityPresentationRegistry;
import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.controls.AbilityInputRouter;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.flight.PoweredMobFlightPose;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.power.ability.AbilityKey;
import lorvalin.compoundv.stormfront.StormfrontNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class StormfrontClient {
    /**
     * Multiplied by an arc's jaggednessScale to give the full width of the perpendicular jitter
     * band in drawArc. Offsets fall within half of that on either side, so a scale of 1 allows up
     * to about 0.588 each way.
     */
    private static final double GLOBAL_JAGGEDNESS = 1.176;
    private static final double GROUND_ARC_JAGGEDNESS_SCALE = 0.5;
    /**
     * Ground found within this distance counts as a grounded hover. Raycasts probe one block
     * further (13), and a miss returns 13, so "nothing below" never passes the 12 test.
     */
    private static final double GROUND_ARC_MAX_DISTANCE = 12.0;
    /**
     * Lifetime of arcs received from the server. Arcs spawned locally for flight pass their own
     * lifetimes of 5, 8 or 10.
     */
    private static final int ARC_LIFETIME_TICKS = 6;
    private static final int SLAM_LIFETIME_TICKS = 72;
    private static final int FLIGHT_SHOCKWAVE_LIFETIME_TICKS = 36;
    /**
     * Equals 1,728,000 world ticks after the last flight packet for that entity. Each new packet
     * refreshes it, so in practice an entry lasts until a mode -1 packet, a disconnect or this
     * long silence.
     */
    private static final int FLIGHT_STATE_TIMEOUT_TICKS = 24 * 60 * 60 * 20;
    private static final class_243 UP = new class_243(0.0, 1.0, 0.0);
    /**
     * Arcs, slams and shockwaves are added in tick and execute callbacks and are removed only by
     * the render hook once they age out, or by clearFlightArcs and disconnect.
     */
    private static final List<ArcVisual> ARCS = new ArrayList<>();
    private static final List<SlamVisual> SLAMS = new ArrayList<>();
    private static final List<FlightShockwaveVisual> FLIGHT_SHOCKWAVES = new ArrayList<>();
    /**
     * Keyed by entity id. Holds the last flight mode the server reported, plus the world time
     * after which the entry is treated as absent.
     */
    private static final Map<Integer, FlightVisualState> FLIGHT_STATES = new HashMap<>();
    private static final Map<Integer, StreamPoseState> STREAM_POSES = new HashMap<>();
    /**
     * Hand positions captured by a renderer. They are trusted for spawning arcs only while at most
     * 3 world ticks old, and they are purged after that.
     */
    private static final Map<Integer, RenderedHandAnchors> RENDERED_HAND_ANCHORS = new HashMap<>();
    /**
     * The last* flags hold the values sent in the most recent input packet. Comparing against them
     * is how the tick handler detects a change.
     */
    private static boolean lastActive;
    private static boolean lastJump;
    private static boolean lastSneak;
    private static boolean lastSprint;
    private static boolean lastSprintHeld;
    private static boolean lastForward;
    /**
     * Counts ticks since the last input packet. Reaching 5 forces a resend even when nothing
     * changed.
     */
    private static int flightInputHeartbeatTicks;
    /**
     * Lets a jump pressed on the tick right after leaving the ground still count as starting on
     * the ground.
     */
    private static boolean wasGroundedLastTick;
    /**
     * The server-reported energy, clamped to 0..100. displayedEnergy chases it in renderEnergyBar.
     */
    private static float targetEnergy = 100.0F;
    private static float displayedEnergy = 100.0F;
    private static boolean depleted;
    private static int invokeRainCooldownTicks;
    /**
     * -1 means no charge is in progress, and chargeHudProgress passes that through to the HUD.
     */
    private static float lightningChargeProgress = -1.0F;
    /**
     * Stage from the previous charge packet. Only a rise in stage narrows the field of view.
     */
    private static int lightningChargeSoundStage;
    /**
     * Target, previous-tick and current charge FOV offsets. The current value eases toward the
     * target each tick, and the previous value allows per-frame interpolation.
     */
    private static float targetLightningChargeFov;
    private static float previousLightningChargeFov;
    private static float lightningChargeFov;

    private StormfrontClient() {
    }

    /**
     * Creation stamps for visuals come from SandevistanClient.visualTimeAt at the effect's own
     * position, with partial tick 0, truncated to long. The render hook later measures ages
     * through SandevistanClient.visualAgeAt at that same position.
     */
    private static long nowAt(class_243 position) {
        return (long)SandevistanClient.visualTimeAt(position, 0.0F);
    }

    /**
     * Installs the cooldown provider, the tick handler, all packet receivers, the disconnect reset
     * and the world render hook. Each call registers another copy of every handler.
     */
    public static void register() {
        // The invoke_rain cooldown display reads the field that COOLDOWN_PACKET sets.
        AbilityPresentationRegistry.registerCooldownProvider(
                AbilityKey.of(TheBoysMod.id("stormfront"), "invoke_rain"),
                StormfrontClient::invokeRainCooldownTicks);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Saves the old value before easing, so lightningChargeFov can blend between the two
            // with tickDelta. For example, a target of -0.05 starting from 0 gives -0.0175 after
            // one tick.
            previousLightningChargeFov = lightningChargeFov;
            lightningChargeFov += (targetLightningChargeFov - lightningChargeFov) * 0.35F;
            // Snaps to the target once within 0.0005, so the easing actually settles instead of
            // approaching forever.
            if (Math.abs(targetLightningChargeFov - lightningChargeFov) < 0.0005F) lightningChargeFov = targetLightningChargeFov;
            // With no player or no network handler, the edge-tracking state is cleared and nothing
            // else runs. The first tick of a new session then compares against all-false values.
            if (client.field_1724 == null || client.method_1562() == null) {
                lastActive = false;
                lastJump = false;
                lastSneak = false;
                lastSprint = false;
                lastSprintHeld = false;
                lastForward = false;
                flightInputHeartbeatTicks = 0;
                wasGroundedLastTick = false;
                return;
            }
            // Expiry runs before the refresh, so entries that just timed out do not spawn another
            // round of arcs.
            cleanupExpiredFlightStates(client);
            // On even world ticks, each live flight entry's arcs are replaced, because
            // spawnFlightLightning clears the owner's arcs first.
            if ((client.field_1687.method_8510() & 1L) == 0L) refreshFlightLightning(client);
            boolean stormfront = CompoundControlsData.isDisplayedPower("stormfront");
            boolean sixSeven = CompoundControlsData.isDisplayedPower("sixseven");
            // Stormfront uses the use-power key and sixseven uses the raw lightning_strike input.
            // Any other displayed power reports false.
            boolean active = stormfront
                    ? PowerKeyBindings.isUsePowerPressed()
                    : sixSeven && AbilityInputRouter.isRawPressed("lightning_strike");
            // When gameplay input is not allowed, every movement flag below is forced to false.
            boolean gameplayInputAllowed = PowerKeyBindings.isGameplayInputAllowed();
            boolean jump = gameplayInputAllowed && client.field_1690.field_1903.method_1434();
            boolean sneak = gameplayInputAllowed && client.field_1690.field_1832.method_1434();
            boolean sprintHeld = gameplayInputAllowed && client.field_1690.field_1867.method_1434();
            boolean forward = gameplayInputAllowed && client.field_1690.field_1894.method_1434();
            // Sprint is true if the sprint key is held or the player's method_5624 reports true,
            // still gated by gameplayInputAllowed.
            boolean sprint = gameplayInputAllowed && (sprintHeld || client.field_1724.method_5624());
            // True only on the tick jump goes from released to pressed, and only while the player
            // is on the ground now or was on the previous tick.
            boolean jumpStartedOnGround = jump && !lastJump && (client.field_1724.method_24828() || wasGroundedLastTick);
            flightInputHeartbeatTicks++;
            // jumpStartedOnGround is not compared here. It can only be true when jump differs from
            // lastJump, so it is always sent on the tick it holds.
            if (active != lastActive
                    || jump != lastJump
                    || sneak != lastSneak
                    || sprint != lastSprint
                    || sprintHeld != lastSprintHeld
                    || forward != lastForward
                    || flightInputHeartbeatTicks >= 5) {
                // Wire order of the seven booleans: active, jump, sneak, sprint, sprintHeld,
                // forward, jumpStartedOnGround. The server's reader must match this order.
                class_2540 buffer = PacketByteBufs.create();
                buffer.writeBoolean(active);
                buffer.writeBoolean(jump);
                buffer.writeBoolean(sneak);
                buffer.writeBoolean(sprint);
                buffer.writeBoolean(sprintHeld);
                buffer.writeBoolean(forward);
                buffer.writeBoolean(jumpStartedOnGround);
                ClientPlayNetworking.send(StormfrontNetworking.ACTIVE_PACKET, buffer);
                lastActive = active;
                lastJump = jump;
                lastSneak = sneak;
                lastSprint = sprint;
                lastSprintHeld = sprintHeld;
                lastForward = forward;
                flightInputHeartbeatTicks = 0;
            }
            // Recorded after the send, so the next tick's jumpStartedOnGround sees this tick's
            // ground state.
            wasGroundedLastTick = client.field_1724.method_24828();
        });
        // Payload is a stream flag, then a count read with method_10816, then for each arc a start
        // point, an end point, a chain boolean and a visual-scale float. Java evaluates the
        // constructor arguments left to right, so the boolean is read before the float.
        ClientPlayNetworking.registerGlobalReceiver(StormfrontNetworking.ARC_PACKET, (client, handler, buffer, responseSender) -> {
            boolean stream = buffer.readBoolean();
            int count = buffer.method_10816();
            List<ArcVisual> arcs = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                class_243 start = readVec(buffer);
                class_243 end = readVec(buffer);
                arcs.add(new ArcVisual(start, end, buffer.readBoolean(),
                        stream, nowAt(start), index * 37, ARC_LIFETIME_TICKS, buffer.readFloat(), 1.0F, -1));
            }
            // The list is built on the network thread and handed over in one execute, so the
            // render hook never sees a half-filled batch.
            client.execute(() -> ARCS.addAll(arcs));
        });
        ClientPlayNetworking.registerGlobalReceiver(
                StormfrontNetworking.MOB_ARC_PACKET,
                (client, handler, buffer, responseSender) -> {
                    // Same layout as ARC_PACKET but prefixed with the caster's entity id. The
                    // batch is dropped unless that id resolves to a class_1309 in the current
                    // world.
                    int casterId = buffer.method_10816();
                    boolean stream = buffer.readBoolean();
                    int count = buffer.method_10816();
                    List<ArcVisual> arcs = new ArrayList<>();
                    for (int index = 0; index < count; index++) {
                        class_243 start = readVec(buffer);
                        class_243 end = readVec(buffer);
                        arcs.add(new ArcVisual(
                                start,
                                end,
                                buffer.readBoolean(),
                                stream,
                                nowAt(start),
                                index * 37,
                                ARC_LIFETIME_TICKS,
                                buffer.readFloat(),
                                1.0F,
                                -1));
                    }
                    client.execute(() -> {
                        if (client.field_1687 != null
                                && client.field_1687.method_8469(casterId) instanceof class_1309)
                            ARCS.addAll(arcs);
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(
                StormfrontNetworking.FLIGHT_PACKET,
                (client, handler, buffer, responseSender) -> {
                    int entityId = buffer.method_10816();
                    // Mode -1 means flight ended. Any other value is stored as the entity's visual
                    // mode.
                    int mode = buffer.readByte();
                    client.execute(() -> {
                        if (client.field_1687 != null) {
                            FlightVisualState previous = FLIGHT_STATES.get(entityId);
                            // On flight end, the entity's arcs are cleared, and method_18382 is
                            // called on it only if its previous mode was sprint flight.
                            if (mode == -1) {
                                FLIGHT_STATES.remove(entityId);
                                clearFlightArcs(entityId);
                                class_1297 entity = client.field_1687.method_8469(entityId);
                                if (previous != null
                                        && StormfrontNetworking.isSprintFlight(previous.mode())
                                        && entity != null)
                                    entity.method_18382();
                                return;
                            }
                            FLIGHT_STATES.put(entityId, new FlightVisualState(
                                    mode, client.field_1687.method_8510() + FLIGHT_STATE_TIMEOUT_TICKS));
                            class_1297 entity = client.field_1687.method_8469(entityId);
                            // method_18382 runs when the entity enters or leaves sprint flight,
                            // including sprint-to-sprint. The || groups both mode checks under the
                            // entity null test.
                            if (entity != null
                                    && (previous != null && StormfrontNetworking.isSprintFlight(previous.mode())
                                    || StormfrontNetworking.isSprintFlight(mode)))
                                entity.method_18382();
                        }
                        // Reached only for non-negative modes. It spawns the first round of arcs
                        // immediately instead of waiting for the next even tick.
                        spawnFlightLightning(client, entityId, mode);
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(StormfrontNetworking.SLAM_PACKET, (client, handler, buffer, responseSender) -> {
            class_243 position = readVec(buffer);
            // The radius is sent as a double and narrowed to float here.
            float radius = (float)buffer.readDouble();
            client.execute(() -> {
                SLAMS.add(new SlamVisual(position, radius, nowAt(position)));
                if (client.field_1687 != null) {
                    // Base count of 36 is scaled by the config multiplier, so a multiplier of 0.5
                    // gives 18 particles. If the count rounds to 0, the loop is skipped, and
                    // Math.max guards the division anyway.
                    int particleCount = Math.round(36.0F * VisualEffectsConfig.get().particleMultiplier());
                    for (int index = 0; index < particleCount; index++) {
                        // Spreads the particles at even angles around a full circle, each pushed
                        // outward at a random speed with a small fixed upward component.
                        double angle = Math.PI * 2.0 * index / Math.max(1, particleCount);
                        double speed = 0.16 + client.field_1687.field_9229.method_43058() * 0.18;
                        client.field_1687.method_8406(class_2398.field_29644, position.field_1352, position.field_1351 + 0.12, position.field_1350,
                                Math.cos(angle) * speed, 0.035, Math.sin(angle) * speed);
                    }
                }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(StormfrontNetworking.FLIGHT_SHOCKWAVE_PACKET, (client, handler, buffer, responseSender) -> {
            class_243 center = readVec(buffer);
            class_243 normal = readVec(buffer);
            float radius = (float)buffer.readDouble();
            // The radius is floored at 0.1, because drawFlightShockwave grows rings from 0.3
            // toward this value.
            client.execute(() -> FLIGHT_SHOCKWAVES.add(new FlightShockwaveVisual(
                    center, normal, Math.max(0.1F, radius), nowAt(center))));
        });
        ClientPlayNetworking.registerGlobalReceiver(StormfrontNetworking.ENERGY_PACKET, (client, handler, buffer, responseSender) -> {
            float energy = buffer.readFloat();
            boolean depletedNow = buffer.readBoolean();
            client.execute(() -> {
                // Out-of-range server energy is clamped to 0..100 before the bar uses it.
                targetEnergy = Math.max(0.0F, Math.min(100.0F, energy));
                depleted = depletedNow;
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(StormfrontNetworking.COOLDOWN_PACKET, (client, handler, buffer, responseSender) -> {
            int cooldown = buffer.method_10816();
            client.execute(() -> invokeRainCooldownTicks = Math.max(0, cooldown));
        });
        ClientPlayNetworking.registerGlobalReceiver(StormfrontNetworking.CHARGE_PACKET, (client, handler, buffer, responseSender) -> {
            float progress = buffer.readFloat();
            boolean active = buffer.readBoolean();
            int soundStage = buffer.method_10816();
            client.execute(() -> {
                // An inactive packet resets progress to -1 and stage to 0 and aims the FOV back to
                // 0. The current FOV then eases back over later ticks.
                if (!active) {
                    lightningChargeProgress = -1.0F;
                    lightningChargeSoundStage = 0;
                    targetLightningChargeFov = 0.0F;
                    return;
                }
                lightningChargeProgress = Math.max(0.0F, Math.min(1.0F, progress));
                // Each rise in sound stage lowers the target by 0.05, down to a floor of -0.15, so
                // targets go 0, -0.05, -0.10, -0.15. A jump of several stages still subtracts only
                // once.
                if (soundStage > lightningChargeSoundStage)
                    targetLightningChargeFov = Math.max(-0.15F,
                            targetLightningChargeFov - 0.05F);
                lightningChargeSoundStage = soundStage;
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(StormfrontNetworking.POSE_PACKET, (client, handler, buffer, responseSender) -> {
            int entityId = buffer.method_10816();
            boolean active = buffer.readBoolean();
            client.execute(() -> {
                if (client.field_1687 == null)
                    return;
                if (active) {
                    StreamPoseState previous = STREAM_POSES.get(entityId);
                    class_1297 entity = client.field_1687.method_8469(entityId);
                    // A repeat active packet keeps the original start age so the pose ramp does
                    // not restart. A new pose starts from the entity's field_6012, or 0 if the
                    // entity is not loaded.
                    float startedAge = previous == null
                            ? (entity == null ? 0.0F : entity.field_6012)
                            : previous.startedAge();
                    // An expiry of Long.MAX_VALUE never passes the cleanup test, so only an
                    // inactive packet or a disconnect removes the pose.
                    STREAM_POSES.put(entityId, new StreamPoseState(startedAge, Long.MAX_VALUE));
                } else {
                    STREAM_POSES.remove(entityId);
                }
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ARCS.clear();
            SLAMS.clear();
            FLIGHT_SHOCKWAVES.clear();
            FLIGHT_STATES.clear();
            RENDERED_HAND_ANCHORS.clear();
            // Also resets the shared mob flight-pose state alongside this class's own state.
            PoweredMobFlightPose.reset();
            STREAM_POSES.clear();
            lastActive = false;
            lastJump = false;
            lastSneak = false;
            lastSprint = false;
            lastSprintHeld = false;
            lastForward = false;
            flightInputHeartbeatTicks = 0;
            wasGroundedLastTick = false;
            targetEnergy = 100.0F;
            displayedEnergy = 100.0F;
            depleted = false;
            invokeRainCooldownTicks = 0;
            lightningChargeProgress = -1.0F;
            lightningChargeSoundStage = 0;
            targetLightningChargeFov = 0.0F;
            previousLightningChargeFov = 0.0F;
            lightningChargeFov = 0.0F;
        });
        WorldRenderEvents.LAST.register(context -> {
            class_4597 consumers = context.consumers();
            // Returns before asking for a buffer when there is nothing to draw. The && binds
            // tighter, so all three lists must be empty to skip.
            if (consumers == null || ARCS.isEmpty() && SLAMS.isEmpty() && FLIGHT_SHOCKWAVES.isEmpty())
                return;
            // All three effect kinds share one lightning render layer, and every vertex is placed
            // relative to the camera position.
            class_4588 vertices = consumers.getBuffer(AbilityRenderLayers.lightning());
            Matrix4f matrix = context.matrixStack().method_23760().method_23761();
            class_243 camera = context.camera().method_19326();
            Iterator<ArcVisual> arcIterator = ARCS.iterator();
            while (arcIterator.hasNext()) {
                ArcVisual arc = arcIterator.next();
                // Age is sampled with this frame's tickDelta. An arc is dropped once its age
                // reaches its own lifetime, and pruning happens only during this render pass.
                float age = SandevistanClient.visualAgeAt(arc.start(), arc.createdAt(), context.tickDelta());
                if (age >= arc.lifetimeTicks()) {
                    arcIterator.remove();
                    continue;
                }
                drawArc(matrix, vertices, camera, arc, age);
            }
            Iterator<SlamVisual> slamIterator = SLAMS.iterator();
            while (slamIterator.hasNext()) {
                SlamVisual slam = slamIterator.next();
                float age = SandevistanClient.visualAgeAt(slam.position(), slam.createdAt(), context.tickDelta());
                if (age >= SLAM_LIFETIME_TICKS) {
                    slamIterator.remove();
                    continue;
                }
                drawSlam(matrix, vertices, camera, slam, age);
            }
            Iterator<FlightShockwaveVisual> shockwaveIterator = FLIGHT_SHOCKWAVES.iterator();
            while (shockwaveIterator.hasNext()) {
                FlightShockwaveVisual visual = shockwaveIterator.next();
                float age = SandevistanClient.visualAgeAt(visual.center(), visual.createdAt(), context.tickDelta());
                if (age >= FLIGHT_SHOCKWAVE_LIFETIME_TICKS) {
                    shockwaveIterator.remove();
                    continue;
                }
                // Passes normalised progress, from 0 at creation toward 1 at 36 ticks of age.
                drawFlightShockwave(matrix, vertices, camera, visual,
                        age / FLIGHT_SHOCKWAVE_LIFETIME_TICKS);
            }
        });
    }

    /**
     * True only when the entity has a flight entry, that entry's mode is sprint flight, and the
     * world time has not passed its expiry. The expiry test is inclusive.
     */
    public static boolean isLightningSprinting(class_1297 entity) {
        FlightVisualState state = FLIGHT_STATES.get(entity.method_5628());
        return state != null
                && StormfrontNetworking.isSprintFlight(state.mode())
                && entity.method_37908().method_8510() <= state.expiresAt();
    }

    /**
     * Returns the stored mode, or -1 when there is no entry or it has expired, the same value a
     * mode -1 packet represents.
     */
    public static int getFlightVisualMode(class_1297 entity) {
        FlightVisualState state = FLIGHT_STATES.get(entity.method_5628());
        return state != null && entity.method_37908().method_8510() <= state.expiresAt() ? state.mode() : -1;
    }

    /**
     * Modes 1 and 3 are the ones whose strikes can start from hand anchors. A null entity maps to
     * -1 and returns false.
     */
    public static boolean needsRenderedHandAnchors(class_1297 entity) {
        int mode = entity == null ? -1 : getFlightVisualMode(entity);
        return mode == 1 || mode == 3;
    }

    /**
     * Ignores nulls and entities not in modes 1 or 3. It stamps the capture with the current world
     * time, which the 3-tick freshness checks read.
     */
    public static void recordRenderedHandAnchors(class_1297 entity, class_243 leftHand, class_243 rightHand) {
        if (entity == null || leftHand == null || rightHand == null || !needsRenderedHandAnchors(entity))
            return;
        RENDERED_HAND_ANCHORS.put(entity.method_5628(), new RenderedHandAnchors(
                leftHand, rightHand, entity.method_37908().method_8510()));
    }

    public static boolean isStreamingLightning(class_1297 entity) {
        StreamPoseState state = STREAM_POSES.get(entity.method_5628());
        return state != null && entity.method_37908().method_8510() <= state.expiresAt();
    }

    /**
     * Ramps from 0 to 1 over 6 units of animationProgress after the stored start age. For example,
     * start 100 and progress 103 gives 0.5, and values before the start clamp to 0.
     */
    public static float streamPoseProgress(class_1297 entity, float animationProgress) {
        StreamPoseState state = STREAM_POSES.get(entity.method_5628());
        if (state == null || entity.method_37908().method_8510() > state.expiresAt()) return 0.0F;
        return Math.max(0.0F, Math.min(1.0F,
                (animationProgress - state.startedAge()) / 6.0F));
    }

    /**
     * The energy bar replaces the experience bar while energy is below full or depleted. Testing
     * displayedEnergy as well keeps the bar visible while the fill animates back up, for example
     * target 100 with displayed 99.4.
     */
    public static boolean shouldReplaceExperienceBar() {
        return targetEnergy < 99.95F || displayedEnergy < 99.5F || depleted;
    }

    /**
     * Returns the server value, not the eased value that the bar displays.
     */
    public static float resourceEnergy() {
        return targetEnergy;
    }

    public static int invokeRainCooldownTicks() {
        return invokeRainCooldownTicks;
    }

    /**
     * Only the local player gets charge progress. Every other entity sees -1.
     */
    public static float chargeHudProgress(class_1297 entity) {
        return entity == class_310.method_1551().field_1724 ? lightningChargeProgress : -1.0F;
    }

    /**
     * Blends the previous and current tick's FOV offsets by the clamped tickDelta. Other entities
     * always get 0.
     */
    public static float lightningChargeFov(class_1297 entity, float tickDelta) {
        if (entity != class_310.method_1551().field_1724) return 0.0F;
        float delta = Math.max(0.0F, Math.min(1.0F, tickDelta));
        return previousLightningChargeFov
                + (lightningChargeFov - previousLightningChargeFov) * delta;
    }

    /**
     * Resets only the HUD values. The charge progress and FOV fields are left untouched.
     */
    public static void resetHudState() {
        targetEnergy = 100.0F;
        displayedEnergy = 100.0F;
        depleted = false;
        invokeRainCooldownTicks = 0;
    }

    /**
     * Eases the displayed value 18% of the remaining gap per call, so the speed follows the render
     * rate. For example, from 100 toward 50 the first call gives 91.
     */
    public static void renderEnergyBar(class_332 context, int x) {
        displayedEnergy += (targetEnergy - displayedEnergy) * 0.18F;
        // Snaps once within 0.08, so the fill settles exactly on the target.
        if (Math.abs(displayedEnergy - targetEnergy) < 0.08F) displayedEnergy = targetEnergy;
        // The bar sits 29 pixels above the context's method_51443 value and is 182 wide and 5
        // tall.
        int y = context.method_51443() - 29;
        int width = 182;
        // Fill length is width times the energy fraction, rounded and clamped. For example, 37.5
        // energy gives 68.25, which rounds to 68 pixels.
        int fillWidth = Math.max(0, Math.min(width, Math.round(width * displayedEnergy / 100.0F)));
        // Draws the background, then an inner frame, then the fill and its one-pixel top
        // highlight. Depleted switches each colour.
        context.method_25294(x, y, x + width, y + 5, -1442376679);
        context.method_25294(x + 1, y + 1, x + width - 1, y + 4, depleted ? -1439681482 : -1442305206);
        if (fillWidth > 0) {
            context.method_25294(x, y, x + fillWidth, y + 5, depleted ? -7695463 : -12398593);
            context.method_25294(x, y, x + fillWidth, y + 1, depleted ? -3024675 : -2819073);
        }
        // The label shows the rounded server energy 9 pixels above the bar, at half the context's
        // method_51421 value.
        context.method_25300(class_310.method_1551().field_1772, Integer.toString(Math.round(targetEnergy)),
                context.method_51421() / 2, y - 9, depleted ? 12568524 : 11072255);
    }

    /**
     * Drops flight entries whose expiry is strictly earlier than the current world time, clearing
     * their arcs and calling method_18382 on entities that were sprint-flying. It also drops
     * expired stream poses and hand anchors more than 3 ticks old.
     */
    private static void cleanupExpiredFlightStates(class_310 client) {
        if (client.field_1687 == null) return;
        long worldTime = client.field_1687.method_8510();
        Iterator<Map.Entry<Integer, FlightVisualState>> iterator = FLIGHT_STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, FlightVisualState> entry = iterator.next();
            // Entries stay alive while the world time is less than or equal to expiresAt, matching
            // the <= checks in the public accessors.
            if (entry.getValue().expiresAt() >= worldTime) continue;
            // The entity and its mode are read before the entry is removed, because both are
            // needed after removal.
            class_1297 entity = client.field_1687.method_8469(entry.getKey());
            boolean wasSprinting = StormfrontNetworking.isSprintFlight(entry.getValue().mode());
            clearFlightArcs(entry.getKey());
            iterator.remove();
            if (wasSprinting && entity != null) entity.method_18382();
        }
        STREAM_POSES.entrySet().removeIf(entry -> entry.getValue().expiresAt() < worldTime);
        RENDERED_HAND_ANCHORS.entrySet().removeIf(entry -> worldTime - entry.getValue().capturedAt() > 3L);
    }

    /**
     * Respawns arcs for every unexpired flight entry, using the same inclusive expiry test.
     */
    private static void refreshFlightLightning(class_310 client) {
        if (client.field_1687 == null) return;
        for (Map.Entry<Integer, FlightVisualState> entry : FLIGHT_STATES.entrySet()) {
            if (entry.getValue().expiresAt() >= client.field_1687.method_8510())
                spawnFlightLightning(client, entry.getKey(), entry.getValue().mode());
        }
    }

    private static void clearFlightArcs(int entityId) {
        ARCS.removeIf(arc -> arc.flightOwnerId() == entityId);
    }

    /**
     * The entity's previous arcs are always cleared first, so each call replaces rather than
     * stacks them. Sprint modes end up with no arcs, and an unloaded entity is skipped entirely.
     */
    private static void spawnFlightLightning(class_310 client, int entityId, int mode) {
        if (client.field_1687 == null) return;
        class_1297 entity = client.field_1687.method_8469(entityId);
        if (entity == null) return;
        clearFlightArcs(entityId);
        if (StormfrontNetworking.isSprintFlight(mode)) return;
        class_243 center = entity.method_19538().method_1031(0.0, entity.method_17682() * 0.52, 0.0);
        class_243 direction = entity.method_5828(1.0F).method_1029();
        class_243 side = direction.method_1036(new class_243(0.0, 1.0, 0.0));
        // If the derived side is degenerate (below 1.0e-6), it falls back to a fixed axis.
        if (side.method_1027() < 1.0e-6) side = new class_243(1.0, 0.0, 0.0);
        else side = side.method_1029();
        RenderedHandAnchors renderedHands = RENDERED_HAND_ANCHORS.get(entityId);
        // Rendered hands are used only when captured within 3 world ticks. Otherwise the hands are
        // approximated as 0.42 to either side at 48% of the entity's method_17682 height.
        boolean handsAreFresh = renderedHands != null
                && entity.method_37908().method_8510() - renderedHands.capturedAt() <= 3L;
        class_243 leftHand = handsAreFresh
                ? renderedHands.leftHand()
                : entity.method_19538().method_1019(side.method_1021(-0.42)).method_1031(0.0, entity.method_17682() * 0.48, 0.0);
        class_243 rightHand = handsAreFresh
                ? renderedHands.rightHand()
                : entity.method_19538().method_1019(side.method_1021(0.42)).method_1031(0.0, entity.method_17682() * 0.48, 0.0);
        // Strikes cycle through four anchors: the two hands, then two low points 0.22 to either
        // side and 0.08 up. Ten strikes give 3 each to the hands and 2 each to the low points.
        class_243[] anchors = {
                leftHand,
                rightHand,
                entity.method_19538().method_1019(side.method_1021(0.22)).method_1031(0.0, 0.08, 0.0),
                entity.method_19538().method_1019(side.method_1021(-0.22)).method_1031(0.0, 0.08, 0.0)
        };
        // Probes one block past the grounded limit, so a miss (13) fails the 12 test below.
        double groundDistance = distanceToGround(client, entity, GROUND_ARC_MAX_DISTANCE + 1.0);
        // A grounded hover is mode 1 with ground within 12 blocks. Mode 3 strikes the ground at
        // any height.
        boolean groundedHover = mode == 1 && groundDistance <= GROUND_ARC_MAX_DISTANCE;
        if (mode == 3 || groundedHover) {
            int strikeCount = mode == 3 ? 10 : 8;
            for (int index = 0; index < strikeCount; index++) {
                class_243 anchor = anchors[index % anchors.length];
                // The strike radius is a random value raised to the power 1.8 and then scaled by
                // 2.5. The angle is random around the entity.
                double radius = 2.5 * Math.pow(client.field_1687.field_9229.method_43058(), 1.8);
                double angle = client.field_1687.field_9229.method_43058() * Math.PI * 2.0;
                class_243 offset = new class_243(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
                class_243 ground = groundPoint(client, entity, offset);
                // Grounded-hover strikes use half jitter, while mode 3 strikes keep full jitter.
                float jaggedness = groundedHover ? (float)GROUND_ARC_JAGGEDNESS_SCALE : 1.0F;
                // The seed mixes entity id, strike index and the current visual time, so each
                // refresh reshapes the bolts. These arcs last 5 ticks and carry the owner id so
                // they can be cleared.
                ARCS.add(new ArcVisual(anchor, ground, true, true, nowAt(anchor), entityId * 31 + index * 97 + (int)nowAt(anchor), 5, 1.0F, jaggedness, entityId));
            }
        }
        // Airborne mode 1 draws four arcs at quarter turns around a circle of radius 0.9 about the
        // body centre. Each spans 0.7 radians, rotates with visual time times 0.35, and bobs up to
        // 0.15.
        if (mode == 1 && !groundedHover) {
            double time = SandevistanClient.visualTimeAt(entity, 0.0F) * 0.35;
            for (int index = 0; index < 4; index++) {
                double angle = time + index * Math.PI * 2.0 / 4.0;
                class_243 start = center.method_1031(Math.cos(angle) * 0.9, Math.sin(time + index) * 0.15, Math.sin(angle) * 0.9);
                class_243 end = center.method_1031(Math.cos(angle + 0.7) * 0.9, Math.cos(time + index) * 0.15, Math.sin(angle + 0.7) * 0.9);
                ARCS.add(new ArcVisual(start, end, true, true, nowAt(start), entityId * 53 + index * 41 + (int)nowAt(start), 10, 1.0F, 1.0F, entityId));
            }
        }
        // Mode 0 draws three short downward arcs from random points near the body, at 0.75 scale
        // and 0.6 jaggedness, lasting 8 ticks.
        if (mode == 0) {
            for (int index = 0; index < 3; index++) {
                class_243 start = center.method_1019(randomBodyOffset(client, entity).method_1021(0.5));
                class_243 end = start.method_1031(0.0, -0.65 - client.field_1687.field_9229.method_43058() * 0.75, 0.0).method_1019(side.method_1021((client.field_1687.field_9229.method_43058() - 0.5) * 0.6));
                ARCS.add(new ArcVisual(start, end, true, true, nowAt(start), entityId * 101 + index * 61 + (int)nowAt(start), 8, 0.75F, 0.6F, entityId));
            }
        }
    }

    /**
     * Casts from 0.35 above the entity straight down by maximumDistance, ignoring the entity
     * itself. A hit returns the distance from the ray's top, so ground 2 below the position
     * reports 2.35.
     */
    private static double distanceToGround(class_310 client, class_1297 entity, double maximumDistance) {
        class_243 top = entity.method_19538().method_1031(0.0, 0.35, 0.0);
        class_243 bottom = top.method_1031(0.0, -maximumDistance, 0.0);
        class_3965 hit = client.field_1687.method_17742(new class_3959(
                top, bottom, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, entity));
        return hit.method_17783() == class_239.class_240.field_1333
                ? maximumDistance
                : top.method_1022(hit.method_17784());
    }

    /**
     * Casts from the offset point, starting 0.35 up and extending 13 down. A miss returns the
     * bottom of the ray, so a strike still has an end 13 below.
     */
    private static class_243 groundPoint(class_310 client, class_1297 entity, class_243 offset) {
        class_243 top = entity.method_19538().method_1019(offset).method_1031(0.0, 0.35, 0.0);
        class_243 bottom = top.method_1031(0.0, -GROUND_ARC_MAX_DISTANCE - 1.0, 0.0);
        class_3965 hit = client.field_1687.method_17742(new class_3959(
                top, bottom, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, entity));
        return hit.method_17783() == class_239.class_240.field_1333 ? bottom : hit.method_17784();
    }

    /**
     * The horizontal offset is 0.35 plus a random amount up to 0.8 further, at a random angle. The
     * vertical offset is a random share of the entity's method_17682 height, shifted down by 35%
     * of it.
     */
    private static class_243 randomBodyOffset(class_310 client, class_1297 entity) {
        double radius = 0.35 + client.field_1687.field_9229.method_43058() * 0.8;
        double angle = client.field_1687.field_9229.method_43058() * Math.PI * 2.0;
        double y = client.field_1687.field_9229.method_43058() * entity.method_17682() - entity.method_17682() * 0.35;
        return new class_243(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
    }

    /**
     * Splits the beam into 4 segments for chain arcs or 7 otherwise. Only interior points are
     * jittered, so both endpoints stay exact. Each segment is drawn as a wide blue stroke and then
     * a core at 0.38 width.
     */
    private static void drawArc(Matrix4f matrix, class_4588 vertices, class_243 camera, ArcVisual arc, float age) {
        class_243 beam = arc.end().method_1020(arc.start());
        if (beam.method_1027() < 1.0e-6) return;
        class_243 direction = beam.method_1029();
        class_243 side = direction.method_1036(new class_243(0.0, 1.0, 0.0));
        // Second and third fallbacks handle beams where the first derived side is degenerate.
        if (side.method_1027() < 1.0e-6) side = direction.method_1036(new class_243(1.0, 0.0, 0.0));
        if (side.method_1027() < 1.0e-6) side = new class_243(1.0, 0.0, 0.0);
        else side = side.method_1029();
        class_243 up = side.method_1036(direction).method_1029();
        int segments = arc.chain() ? 4 : 7;
        // Fade drops linearly from 1 to 0 over the arc's lifetime, scaling the outer alpha from
        // 190 and the core alpha from 255.
        float fade = 1.0F - age / arc.lifetimeTicks();
        // For example, a stream chain arc at scale 1 is 0.025 × 0.72 = 0.018 wide.
        float width = (arc.stream() ? 0.025F : 0.04F) * (arc.chain() ? 0.72F : 1.0F) * arc.visualScale();
        class_243 previous = arc.start();
        for (int index = 1; index <= segments; index++) {
            double fraction = (double)index / segments;
            class_243 point = arc.start().method_35590(arc.end(), fraction);
            if (index < segments) {
                // Deterministic per-arc jitter derived from the seed so the bolt shape stays stable between frames.
                double jitter = Math.sin((arc.seed() + index * 19) * 12.9898) * 43758.5453;
                double jaggedness = GLOBAL_JAGGEDNESS * arc.jaggednessScale();
                // Uses the fractional part of jitter, shifted to -0.5..0.5 and scaled. With
                // GLOBAL_JAGGEDNESS and a grounded-hover scale of 0.5, the offset stays within
                // ±0.294.
                double offsetA = ((jitter - Math.floor(jitter)) - 0.5) * jaggedness;
                // The second offset uses the fractional part of sin(jitter), so the side and up
                // displacements differ.
                double offsetB = ((Math.sin(jitter) - Math.floor(Math.sin(jitter))) - 0.5) * jaggedness;
                point = point.method_1019(side.method_1021(offsetA)).method_1019(up.method_1021(offsetB));
            }
            drawArcSegment3d(matrix, vertices, previous.method_1020(camera), point.method_1020(camera), width,
                    88, 196, 255, (int)(190.0F * fade));
            drawArcSegment3d(matrix, vertices, previous.method_1020(camera), point.method_1020(camera), width * 0.38F,
                    245, 255, 255, (int)(255.0F * fade));
            previous = point;
        }
    }

    /**
     * Builds three quads rotated 60 degrees apart around the segment at angles 0, π/3 and 2π/3, so
     * the stroke reads as a tube from most angles.
     */
    private static void drawArcSegment3d(Matrix4f matrix, class_4588 vertices,
            class_243 start, class_243 end, float width, int red, int green, int blue, int alpha) {
        class_243 segment = end.method_1020(start);
        if (segment.method_1027() < 1.0e-6) return;
        class_243 direction = segment.method_1029();
        // The reference switches from UP to (1,0,0) once the direction's field_1351 component
        // magnitude reaches 0.9.
        class_243 reference = Math.abs(direction.field_1351) < 0.9 ? UP : new class_243(1.0, 0.0, 0.0);
        class_243 radialA = direction.method_1036(reference).method_1029();
        class_243 radialB = direction.method_1036(radialA).method_1029();
        for (int plane = 0; plane < 3; plane++) {
            double angle = Math.PI * plane / 3.0;
            class_243 offset = radialA.method_1021(Math.cos(angle) * width)
                    .method_1019(radialB.method_1021(Math.sin(angle) * width));
            class_243 startPositive = start.method_1019(offset);
            class_243 endPositive = end.method_1019(offset);
            class_243 endNegative = end.method_1020(offset);
            class_243 startNegative = start.method_1020(offset);
            vertex(matrix, vertices, startPositive, red, green, blue, alpha);
            vertex(matrix, vertices, endPositive, red, green, blue, alpha);
            vertex(matrix, vertices, endNegative, red, green, blue, alpha);
            vertex(matrix, vertices, startNegative, red, green, blue, alpha);
            // The same quad is emitted again in reverse winding, so it is visible from both sides.
            vertex(matrix, vertices, startNegative, red, green, blue, alpha);
            vertex(matrix, vertices, endNegative, red, green, blue, alpha);
            vertex(matrix, vertices, endPositive, red, green, blue, alpha);
            vertex(matrix, vertices, startPositive, red, green, blue, alpha);
        }
    }

    /**
     * Ease-out growth: the radius runs from 0.2 to 1.45 times the slam radius while alpha falls
     * from 210 to 0. At age 36, progress is 0.5, eased is 0.75, the radius is 1.1375 times, and
     * alpha is 105.
     */
    private static void drawSlam(Matrix4f matrix, class_4588 vertices, class_243 camera, SlamVisual slam, float age) {
        float progress = Math.min(1.0F, age / SLAM_LIFETIME_TICKS);
        float eased = 1.0F - (1.0F - progress) * (1.0F - progress);
        float radius = slam.radius() * (0.2F + eased * 1.25F);
        int alpha = (int)(210.0F * (1.0F - progress));
        class_243 center = slam.position().method_1031(0.0, 0.08, 0.0).method_1020(camera);
        for (int index = 0; index < 32; index++) {
            double first = Math.PI * 2.0 * index / 32.0;
            double second = Math.PI * 2.0 * (index + 1) / 32.0;
            class_243 a = center.method_1031(Math.cos(first) * radius, 0.0, Math.sin(first) * radius);
            class_243 b = center.method_1031(Math.cos(second) * radius, 0.0, Math.sin(second) * radius);
            drawSegment(matrix, vertices, a, b, 0.19F, 112, 214, 255, alpha);
            // A narrower, brighter ring sits 0.04 higher, with alpha 25 above the outer ring and
            // capped at 255.
            drawSegment(matrix, vertices, a.method_1031(0.0, 0.04, 0.0), b.method_1031(0.0, 0.04, 0.0), 0.09F,
                    245, 255, 255, Math.min(255, alpha + 25));
        }
    }

    /**
     * Fade holds at 1 until progress 0.62, then falls along a smoothstep curve. At progress 0.81
     * the fade is 0.5, giving outer alpha 83 and inner alpha 100.
     */
    private static void drawFlightShockwave(Matrix4f matrix,
            class_4588 vertices, class_243 camera,
            FlightShockwaveVisual visual, float progress) {
        float fadeProgress = class_3532.method_15363((progress - 0.62F) / 0.38F, 0.0F, 1.0F);
        float fade = 1.0F - fadeProgress * fadeProgress * (3.0F - 2.0F * fadeProgress);
        // The radius grows linearly from 0.3 to the visual's radius, while thickness shrinks from
        // 0.17 to 0.10.
        float radius = 0.3F + progress * (visual.radius() - 0.3F);
        float thickness = 0.10F + (1.0F - progress) * 0.07F;
        int alpha = Math.round(165.0F * fade);
        int innerAlpha = Math.round(200.0F * fade);
        class_243 center = visual.center().method_1020(camera);
        // A near-zero normal falls back to (0,0,1). If side is degenerate, it falls back to
        // (1,0,0).
        class_243 normal = visual.normal().method_1027() < 1.0e-5
                ? new class_243(0.0, 0.0, 1.0)
                : visual.normal().method_1029();
        class_243 side = UP.method_1036(normal);
        side = side.method_1027() < 1.0e-5 ? new class_243(1.0, 0.0, 0.0) : side.method_1029();
        class_243 vertical = normal.method_1036(side).method_1029();
        // The outer ring is drawn first. The inner ring sits 0.035 along the normal at 78% of the
        // radius, and both inner radii are floored at 0.05.
        drawOctagonalRing(matrix, vertices, center, side, vertical, radius,
                Math.max(0.05F, radius - thickness), 88, 196, 255, alpha);
        drawOctagonalRing(matrix, vertices, center.method_1019(normal.method_1021(0.035)), side, vertical,
                radius * 0.78F, Math.max(0.05F, radius * 0.78F - thickness * 0.60F),
                245, 255, 255, innerAlpha);
    }

    /**
     * The eight corners are rotated by half a segment (π/8). Each segment is a quad between the
     * outer and inner radii, emitted in both windings.
     */
    private static void drawOctagonalRing(Matrix4f matrix,
            class_4588 vertices, class_243 center, class_243 side,
            class_243 up, float outerRadius, float innerRadius,
            int red, int green, int blue, int alpha) {
        final int segments = 8;
        for (int index = 0; index < segments; index++) {
            double firstAngle = Math.PI * 2.0 * index / segments + Math.PI / segments;
            double secondAngle = Math.PI * 2.0 * (index + 1) / segments + Math.PI / segments;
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
     * Places a point at the given angle on the circle spanned by side and up around center.
     */
    private static class_243 ringPoint(class_243 center, class_243 side, class_243 up,
            double angle, float radius) {
        return center.method_1019(side.method_1021(Math.cos(angle) * radius))
                .method_1019(up.method_1021(Math.sin(angle) * radius));
    }

    /**
     * Emits one flat quad, single-winding and 2 × width across, offset along the derived side.
     * Degenerate segments are skipped.
     */
    private static void drawSegment(Matrix4f matrix, class_4588 vertices, class_243 start, class_243 end, float width, int red, int green, int blue, int alpha) {
        class_243 segment = end.method_1020(start);
        if (segment.method_1027() < 1.0e-6) return;
        class_243 side = segment.method_1029().method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0e-6) side = new class_243(1.0, 0.0, 0.0);
        else side = side.method_1029();
        class_243 offset = side.method_1021(width);
        vertex(matrix, vertices, start.method_1019(offset), red, green, blue, alpha);
        vertex(matrix, vertices, end.method_1019(offset), red, green, blue, alpha);
        vertex(matrix, vertices, end.method_1020(offset), red, green, blue, alpha);
        vertex(matrix, vertices, start.method_1020(offset), red, green, blue, alpha);
    }

    /**
     * Only alpha is clamped to 0..255, and the colour channels are passed through unchanged.
     */
    private static void vertex(Matrix4f matrix, class_4588 vertices, class_243 position, int red, int green, int blue, int alpha) {
        vertices.method_22918(matrix, (float)position.field_1352, (float)position.field_1351, (float)position.field_1350)
                .method_1336(red, green, blue, Math.max(0, Math.min(255, alpha)))
                .method_1344();
    }

    /**
     * Reads three doubles in order. The matching writer must use the same order.
     */
    private static class_243 readVec(class_2540 buffer) {
        return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * chain and stream pick segment count and width. seed fixes the jitter. flightOwnerId is -1
     * unless the arc belongs to a flight entity.
     */
    @Environment(EnvType.CLIENT)
    private record ArcVisual(class_243 start, class_243 end, boolean chain, boolean stream, long createdAt, int seed, int lifetimeTicks, float visualScale, float jaggednessScale, int flightOwnerId) {
    }

    @Environment(EnvType.CLIENT)
    private record SlamVisual(class_243 position, float radius, long createdAt) {
    }

    @Environment(EnvType.CLIENT)
    private record FlightShockwaveVisual(class_243 center, class_243 normal, float radius, long createdAt) {
    }

    @Environment(EnvType.CLIENT)
    private record FlightVisualState(int mode, long expiresAt) {
    }

    @Environment(EnvType.CLIENT)
    private record StreamPoseState(float startedAge, long expiresAt) {
    }

    /**
     * capturedAt is a world time, compared against the 3-tick freshness window.
     */
    @Environment(EnvType.CLIENT)
    private record RenderedHandAnchors(class_243 leftHand, class_243 rightHand,
                                       long capturedAt) {
    }
}
