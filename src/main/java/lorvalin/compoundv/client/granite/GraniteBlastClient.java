/*
 * Client half of a granite beam ability: it turns held ability keys into change-only packets and
 * receives server packets for beam state, charge progress, mode, bullet glows, heat marks, heat
 * level, homing target and homing impacts. The packet handlers read the buffer first and then
 * defer each state change through client.execute into static maps keyed by visual id or entity id.
 * A tick callback advances charge-wind effects, and a world-render pass draws beams, orbs, rings,
 * glows, marks and the homing outline from those maps, pruning expired entries as it goes. Public
 * query methods let HUD, input and pose code read the same state, and a disconnect handler clears
 * it.
 */
package lorvalin.compoundv.client.granite;

import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.effect.SeededSmokeEffect;
import lorvalin.compoundv.client.hud.ChargeProgressHud;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.render.AbilityBloom;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.client.render.BeamAimPresentation;
import lorvalin.compoundv.client.render.BeamRenderLayers;
import lorvalin.compoundv.client.render.BeamRenderStyle;
import lorvalin.compoundv.client.render.ChargedOrbRenderer;
import lorvalin.compoundv.client.render.EnergyBeamRenderer;
import lorvalin.compoundv.client.render.FiskBeamExperiment;
import lorvalin.compoundv.client.render.OrbConvergenceEffect;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.granite.GraniteBlastMode;
import lorvalin.compoundv.granite.GraniteBlastNetworking;
import lorvalin.compoundv.granite.GraniteBlastSnapshot;
import lorvalin.compoundv.granite.GraniteVisualKind;
import lorvalin.compoundv.laser.BeamCoreProfile;
import lorvalin.compoundv.laser.LaserImpactType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import net.minecraft.class_1308;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class GraniteBlastClient {
    /**
     * OUTER_WIDTH and CORE_WIDTH are base radii that get multiplied by each snapshot's size
     * multiplier. For example, a multiplier of 2 gives an outer radius of 0.09 and a core radius
     * of 0.034 in drawBeam.
     */
    private static final float OUTER_WIDTH = 0.045F;
    private static final float CORE_WIDTH = 0.017F;
    /**
     * FADE_TICKS is how many visual ticks a released anchored beam takes to shrink to nothing in
     * fadeScale. SPAWN_GROW_TICKS is the span spawnScale uses for a new beam to grow in; bullets
     * skip the grow-in.
     */
    private static final int FADE_TICKS = 20;
    private static final int SPAWN_GROW_TICKS = 4;
    /**
     * Base mark life in visual ticks, before addHeatMark applies the packet's lifetime multiplier
     * and its floors.
     */
    private static final int HEAT_MARK_LIFETIME_TICKS = 30;
    private static final int GRANITE_COLOR = 0xBFFFFF;
    private static final int GRANITE_STEAM_COLOR = 0xEBFAFF;
    private static final float ORB_SHELL_RADIUS = 0.0525F;
    /**
     * The orb sits ORB_FORWARD_OFFSET along the view direction and ORB_UP_OFFSET straight up in
     * world Y from the eye position. The first-person value equals the third-person one, so both
     * branches in graniteOrbPosition give the same offset.
     */
    private static final double ORB_FORWARD_OFFSET = 0.34;
    private static final double FIRST_PERSON_ORB_FORWARD_OFFSET = ORB_FORWARD_OFFSET;
    private static final double ORB_UP_OFFSET = 0.28;
    /**
     * Used only for the start of the local player's re-aimed standard beam in
     * localStandardAimSnapshot, which sits slightly closer to the eye than the orb does.
     */
    private static final double STANDARD_BEAM_FORWARD_OFFSET = 0.24;

    /**
     * Beam visuals keyed by the visual id from the state packet. An entry's owner id may equal its
     * key or differ from it, and the camera lock, mouse multiplier and pose queries tell those two
     * cases apart.
     */
    private static final Map<Integer, ClientGraniteState> ACTIVE = new HashMap<>();
    /**
     * CHARGING and WIND_STATES are keyed by the charging entity's id. FIRE_BURSTS is keyed by
     * visual id but stores the owner id, so each burst can follow its entity.
     */
    private static final Map<Integer, ChargeVisualState> CHARGING = new HashMap<>();
    private static final Map<Integer, FireBurstState> FIRE_BURSTS = new HashMap<>();
    private static final Map<Integer, OrbConvergenceEffect> WIND_STATES = new HashMap<>();
    /**
     * Heat marks are keyed by a quantised position and normal, so a repeat hit on nearly the same
     * spot replaces the older mark instead of stacking. BULLET_GLOWS is a plain list that the
     * render pass prunes by age.
     */
    private static final Map<HeatMarkKey, HeatMark> HEAT_MARKS = new HashMap<>();
    private static final List<BulletGlowState> BULLET_GLOWS = new ArrayList<>();
    /**
     * Checked once when the class loads. Every dynamic-light helper below does nothing when this
     * mod id is not loaded.
     */
    private static final boolean DYNAMIC_LIGHTS_LOADED =
            FabricLoader.getInstance().isModLoaded("lambdynlights");
    /**
     * localMode mirrors the last mode packet. The lastSent flags hold the key state last reported
     * to the server, so packets go out only when a key changes.
     */
    private static GraniteBlastMode localMode = GraniteBlastMode.STANDARD;
    private static boolean lastSentStandardActive;
    private static boolean lastSentBulletsActive;
    private static boolean lastSentChargedActive;
    private static boolean lastSentHomingActive;
    /**
     * A value of -1 means no homing target. HOMING_MARK_PACKET sets this field, and drawHomingMark
     * draws nothing while it is negative.
     */
    private static int localHomingTargetId = -1;
    /**
     * targetHeat is the server value clamped to 0..100. displayedHeat eases toward it on each call
     * to renderHeatBar.
     */
    private static float targetHeat;
    private static float displayedHeat;
    private static int overheatCooldownTicks;
    private static boolean heatCooling;
    /**
     * Local copy of the bullet fire-rate level. handleMouseScroll keeps it within 1..10 and
     * resetHudState sets it back to 1.
     */
    private static int localBulletFireRateLevel = 1;

    private GraniteBlastClient() {
    }

    /** Visual clock at the given position, truncated to whole ticks. */
    private static long nowAt(class_243 position) {
        // Reading at partial tick 0 and casting to long drops the fraction, so a visual time of
        // 120.7 becomes 120. Spawn, fade, burst, glow and mark stamps all come from this method,
        // so later age arithmetic is measured from a whole tick.
        return (long) SandevistanClient.visualTimeAt(position, 0.0F);
    }

    /**
     * Must be called once during client setup. It wires one tick callback, eight packet receivers,
     * a disconnect reset and a world-render pass, all sharing the static state above.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Without a player or network handler nothing can be sent, so the lastSent flags are
            // cleared and any key still held after reconnecting differs from false and is sent
            // again. Wind effects are dropped at the same time.
            if (client.field_1724 == null || client.method_1562() == null) {
                lastSentStandardActive = false;
                lastSentBulletsActive = false;
                lastSentChargedActive = false;
                lastSentHomingActive = false;
                WIND_STATES.clear();
                return;
            }

            boolean standardActive = PowerKeyBindings.isAbilityOnePressed();
            boolean bulletsActive = PowerKeyBindings.isAbilityTwoPressed();
            boolean chargedActive = PowerKeyBindings.isAbilityThreePressed();
            boolean homingActive = PowerKeyBindings.isAbilityFourPressed();
            // Each mode is sent only when its key state changes. The flags are updated after the
            // sends, so each comparison uses the previous tick's value. Homing goes through its
            // own packet.
            sendAbilityState(GraniteBlastMode.STANDARD, standardActive, lastSentStandardActive);
            sendAbilityState(GraniteBlastMode.BULLETS, bulletsActive, lastSentBulletsActive);
            sendAbilityState(GraniteBlastMode.CHARGED, chargedActive, lastSentChargedActive);
            lastSentStandardActive = standardActive;
            lastSentBulletsActive = bulletsActive;
            lastSentChargedActive = chargedActive;
            sendHomingState(homingActive, lastSentHomingActive);
            lastSentHomingActive = homingActive;

            // Advances every charge-wind effect once per client tick, after the input packets for
            // this tick have been sent.
            tickChargeWind(client);
        });

        ClientPlayNetworking.registerGlobalReceiver(
                GraniteBlastNetworking.STATE_PACKET,
                (client, handler, buffer, responseSender) -> {
            // Packet layout: entity id and visual id as var ints, an active flag, and only when
            // active the snapshot fields. Everything is read on the receiving side, and only the
            // finished values go into client.execute, so ACTIVE is changed on the client thread.
            int entityId = buffer.method_10816();
            int visualId = buffer.method_10816();
            boolean active = buffer.readBoolean();
            if (!active) {
                client.execute(() -> {
                    // On release there are three outcomes. A visual whose owner is a class_1308
                    // instance is dropped at once. A still-anchored visual starts its fade from
                    // the visual time at its start point. Any other visual is removed, and with an
                    // unknown visual id (state null) that last branch runs and removes nothing.
                    ClientGraniteState state = ACTIVE.get(visualId);
                    class_1297 owner = state == null || client.field_1687 == null ? null
                            : client.field_1687.method_8469(state.ownerEntityId);
                    if (state != null && owner instanceof class_1308) {
                        ACTIVE.remove(visualId);
                        removeDynamicLight(visualId);
                    } else if (state != null && state.current.anchoredToPlayer()) {
                        state.beginFade(nowAt(state.current.start()));
                    } else {
                        ACTIVE.remove(visualId);
                        removeDynamicLight(visualId);
                    }
                });
                return;
            }

            // Read order: start, end, impact ordinal, color, core profile ordinal, intensity, size
            // multiplier, anchored flag, visual kind ordinal. An out-of-range impact ordinal
            // becomes NONE through readImpactType.
            GraniteBlastSnapshot snapshot = new GraniteBlastSnapshot(
                    readVec(buffer),
                    readVec(buffer),
                    readImpactType(buffer),
                    buffer.readInt(),
                    BeamCoreProfile.fromOrdinal(buffer.readUnsignedByte()),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readBoolean(),
                    GraniteVisualKind.fromOrdinal(buffer.readUnsignedByte()));

            client.execute(() -> {
                // newVisual is taken before computeIfAbsent. A fresh entry is built from the
                // snapshot and then updated with that same snapshot, so previous and current are
                // equal and the first frame has nothing to interpolate from.
                boolean newVisual = !ACTIVE.containsKey(visualId);
                ACTIVE.computeIfAbsent(visualId, ignored -> new ClientGraniteState(entityId, snapshot))
                        .update(entityId, snapshot);
                updateDynamicLight(visualId, snapshot);
                // A new anchored visual whose id differs from its owner's id starts a release
                // burst at the owner and tells that owner's charge wind to release. A visual keyed
                // by the owner's own id does neither.
                if (newVisual && snapshot.anchoredToPlayer() && visualId != entityId) {
                    FIRE_BURSTS.put(visualId, new FireBurstState(entityId, nowAt(snapshot.start()), snapshot.colorRgb()));
                    OrbConvergenceEffect wind = WIND_STATES.get(entityId);
                    if (wind != null) {
                        wind.release(client);
                    }
                }
                // Runs on every active state packet, not only the first, subject to the checks in
                // spawnImpactParticles.
                spawnImpactParticles(client.field_1687, snapshot);
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(
                GraniteBlastNetworking.CHARGE_PACKET,
                (client, handler, buffer, responseSender) -> {
            // Charge packet layout: entity id, active flag, charge fraction and color. As with the
            // state packet, everything is read before the hand-off.
            int entityId = buffer.method_10816();
            boolean active = buffer.readBoolean();
            float chargeFraction = buffer.readFloat();
            int colorRgb = buffer.readInt();
            client.execute(() -> {
                if (active) {
                    // The fraction is clamped to 0..1 before it drives the HUD value, the pose
                    // strength and the wind effect; for example, 1.3 becomes 1 and -0.2 becomes 0.
                    float clampedCharge = Math.max(0.0F, Math.min(1.0F, chargeFraction));
                    CHARGING.put(entityId, new ChargeVisualState(clampedCharge, colorRgb));
                    WIND_STATES.computeIfAbsent(entityId, ignored -> new OrbConvergenceEffect())
                            .charge(clampedCharge, colorRgb, GRANITE_STEAM_COLOR);
                } else {
                    // Ending a charge drops the HUD state and the charge point light, but the wind
                    // effect stays in WIND_STATES until it reports done. A later new anchored
                    // visual from the same owner calls release on it.
                    CHARGING.remove(entityId);
                    removeDynamicLight(chargeLightId(entityId));
                    OrbConvergenceEffect wind = WIND_STATES.get(entityId);
                    if (wind != null) {
                        wind.awaitFire();
                    }
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(
                GraniteBlastNetworking.MODE_PACKET,
                (client, handler, buffer, responseSender) -> {
            // An unsigned byte is 0..255, so only the upper bound can reject a value, and any
            // ordinal past the last mode resets the mode to STANDARD.
            int ordinal = buffer.readUnsignedByte();
            client.execute(() -> {
                GraniteBlastMode[] modes = GraniteBlastMode.values();
                localMode = ordinal >= 0 && ordinal < modes.length
                        ? modes[ordinal] : GraniteBlastMode.STANDARD;
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(
                GraniteBlastNetworking.BULLET_GLOW_PACKET,
                (client, handler, buffer, responseSender) -> {
            // Each glow is stamped with the visual time at its own position, so the per-position
            // clock ages it. The render pass keeps it for nine visual ticks.
            class_243 position = readVec(buffer);
            int colorRgb = buffer.readInt();
            client.execute(() -> BULLET_GLOWS.add(
                    new BulletGlowState(position, colorRgb, nowAt(position))));
        });

        ClientPlayNetworking.registerGlobalReceiver(
                GraniteBlastNetworking.HEAT_MARK_PACKET,
                (client, handler, buffer, responseSender) -> {
            // Heat-mark packet layout: position, surface normal, size and lifetime multiplier.
            // Validation and deduplication happen in addHeatMark.
            class_243 position = readVec(buffer);
            class_243 normal = readVec(buffer);
            float size = buffer.readFloat();
            float lifetimeMultiplier = buffer.readFloat();
            client.execute(() -> addHeatMark(client, position, normal, size, lifetimeMultiplier));
        });

        ClientPlayNetworking.registerGlobalReceiver(
                GraniteBlastNetworking.HEAT_PACKET,
                (client, handler, buffer, responseSender) -> {
            // Heat is clamped to 0..100 and the cooldown to at least 0. renderHeatBar eases the
            // displayed value toward this target instead of jumping to it.
            float heat = buffer.readFloat();
            int cooldownTicks = buffer.method_10816();
            boolean cooling = buffer.readBoolean();
            client.execute(() -> {
                targetHeat = Math.max(0.0F, Math.min(100.0F, heat));
                overheatCooldownTicks = Math.max(0, cooldownTicks);
                heatCooling = cooling;
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(
                GraniteBlastNetworking.HOMING_MARK_PACKET,
                (client, handler, buffer, responseSender) -> {
            // The target id arrives shifted up by one. A sent 0 becomes -1 and clears the mark,
            // while a sent 43 marks entity 42.
            int targetId = buffer.method_10816() - 1;
            client.execute(() -> localHomingTargetId = targetId);
        });

        ClientPlayNetworking.registerGlobalReceiver(
                GraniteBlastNetworking.HOMING_IMPACT_PACKET,
                (client, handler, buffer, responseSender) -> {
            // Homing impact layout: position, color, particle count and seed. All four are passed
            // unchanged to SeededSmokeEffect.spawnImpact.
            class_243 position = readVec(buffer);
            int colorRgb = buffer.readInt();
            int particleCount = buffer.method_10816();
            long seed = buffer.readLong();
            client.execute(() -> spawnHomingImpact(client, position, colorRgb, particleCount, seed));
        });

        // Drops every visual, light and heat value so nothing from the previous connection is
        // drawn again. The lastSent flags return to false, so keys held in the next session are
        // sent again.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ACTIVE.clear();
            CHARGING.clear();
            FIRE_BURSTS.clear();
            WIND_STATES.clear();
            HEAT_MARKS.clear();
            BULLET_GLOWS.clear();
            clearDynamicLights();
            localMode = GraniteBlastMode.STANDARD;
            lastSentStandardActive = false;
            lastSentBulletsActive = false;
            lastSentChargedActive = false;
            lastSentHomingActive = false;
            localHomingTargetId = -1;
            targetHeat = 0.0F;
            displayedHeat = 0.0F;
            overheatCooldownTicks = 0;
            heatCooling = false;
        });

        WorldRenderEvents.LAST.register(context -> {
            var consumers = context.consumers();
            // Returns early when no buffer provider is available, or when there is nothing at all
            // to draw, which includes having no homing target.
            if (consumers == null || (ACTIVE.isEmpty() && CHARGING.isEmpty() && FIRE_BURSTS.isEmpty()
                    && WIND_STATES.isEmpty() && HEAT_MARKS.isEmpty() && BULLET_GLOWS.isEmpty()
                    && localHomingTargetId < 0)) {
                return;
            }

            // Draw order in this pass: active beams, a FiskBeamExperiment flush, charge
            // convergence rings, release bursts, wind effects, bullet glows, heat marks, the
            // homing outline, and finally the orbs collected along the way.
            var activeIterator = ACTIVE.entrySet().iterator();
            // vertices is the bloom-wrapped lightning layer that every billboard and ring is
            // written to. darkCoreVertices is a separate buffer used only for beam cores.
            var vertices = AbilityBloom.luminous(consumers, AbilityRenderLayers.lightning());
            var darkCoreVertices = consumers.getBuffer(BeamRenderLayers.darkCore());
            var matrix = context.matrixStack().method_23760().method_23761();
            class_243 camera = context.camera().method_19326();
            // renderedOrbs allows one orb per owner per frame. The first anchored non-bullet beam
            // of an owner claims the orb, and the charging loop adds an orb only for owners not
            // yet claimed.
            Set<Integer> renderedOrbs = new HashSet<>();
            List<GraniteOrbRender> orbRenders = new ArrayList<>();
            while (activeIterator.hasNext()) {
                var entry = activeIterator.next();
                ClientGraniteState state = entry.getValue();
                // stateTime is the visual clock at the beam start and is compared against the
                // whole-tick spawn and fade stamps. For example, 12.5 ticks after the fade start
                // gives fadeScale 1 - 12.5/20 = 0.375.
                double stateTime = SandevistanClient.visualTimeAt(state.current.start(), context.tickDelta());
                float fadeScale = state.fadeScale(stateTime);
                float lifecycleOpacity = state.lifecycleOpacity(stateTime, fadeScale);
                // A fading entry is removed together with its light once its scale reaches zero,
                // that is FADE_TICKS visual ticks after beginFade.
                if (state.fading && fadeScale <= 0.0F) {
                    activeIterator.remove();
                    removeDynamicLight(entry.getKey());
                    continue;
                }

                // The partial tick scaled by the clock at the beam start's x and z. interpolate
                // uses it as the blend between the previous and current snapshots.
                float visualDelta = SandevistanClient.tickDeltaAt(
                        state.current.start().field_1352, state.current.start().field_1350, context.tickDelta());
                GraniteBlastSnapshot snapshot = state.interpolate(visualDelta, fadeScale);
                GraniteBlastSnapshot authoritativeSnapshot = snapshot;
                class_1297 source = context.world().method_8469(state.ownerEntityId);
                // A live anchored beam whose owner entity is no longer in the world is dropped at
                // once, without a fade.
                if (!state.fading && snapshot.anchoredToPlayer() && source == null) {
                    activeIterator.remove();
                    removeDynamicLight(entry.getKey());
                    continue;
                }
                // For live anchored beams the delta is re-derived from the owner entity rather
                // than the start position. The owner's own time scaling then drives the blend, the
                // local re-aim and the charged loop.
                if (!state.fading && snapshot.anchoredToPlayer()) {
                    // Immune sources use the unscaled tick delta.
                    visualDelta = SandevistanClient.isImmune(source)
                            ? context.tickDelta()
                            : SandevistanClient.tickDelta(source, context.tickDelta());
                    // For the local player's standard beam, start and end are recomputed from the
                    // current view every frame. The server's version is kept in
                    // authoritativeSnapshot.
                    if (source == class_310.method_1551().field_1724
                            && snapshot.visualKind() == GraniteVisualKind.STANDARD) {
                        snapshot = localStandardAimSnapshot(snapshot, source, visualDelta);
                    }
                    // The light follows the snapshot that is drawn, which for the local standard
                    // beam is the re-aimed one.
                    updateDynamicLight(entry.getKey(), snapshot);
                    // A live charged beam also gets the expanding octagonal loop around its
                    // owner's orb, drawn before the beam itself.
                    if (snapshot.visualKind() == GraniteVisualKind.CHARGED) {
                        drawChargedBeamLoop(
                                matrix,
                                vertices,
                                camera,
                                source,
                                snapshot.colorRgb(),
                                SandevistanClient.visualTimeAt(source, context.tickDelta()),
                                visualDelta);
                    }
                }
                // The remembered snapshot is the server-derived one, not the local re-aim, and
                // beginFade freezes a fading beam on it. Fading entries never overwrite it, so the
                // frozen shape stays until removal.
                if (!state.fading) {
                    state.rememberRendered(authoritativeSnapshot);
                }
                if (snapshot.visualKind() != GraniteVisualKind.BULLET && snapshot.anchoredToPlayer()
                        && renderedOrbs.add(state.ownerEntityId)) {
                    // The orb sits at the beam start and is drawn at scale 1.15 for charged beams
                    // and 0.9 for other kinds.
                    class_243 orbPosition = snapshot.start();
                    float orbScale = snapshot.visualKind() == GraniteVisualKind.CHARGED ? 1.15F : 0.9F;
                    orbRenders.add(new GraniteOrbRender(orbPosition, snapshot.colorRgb(), orbScale));
                }
                // Bullets skip grow-in and pulsing. Their radius grows with the square root of the
                // size multiplier and never drops below OUTER_WIDTH.
                if (snapshot.visualKind() == GraniteVisualKind.BULLET) {
                    if (FiskBeamExperiment.isEnabled()) {
                        float radius = OUTER_WIDTH * Math.max(1.0F,
                                (float) Math.sqrt(snapshot.sizeMultiplier()));
                        FiskBeamExperiment.drawWorldBeam(matrix, camera,
                                snapshot.start(), snapshot.end(), snapshot.colorRgb(),
                                radius, radius * 0.45F,
                                snapshot.coreProfile(), false,
                                FiskBeamExperiment.Material.NO_BLOOM);
                    } else {
                        drawProjectile(matrix, vertices, darkCoreVertices,camera,
                                snapshot.start(), snapshot.end(),
                                snapshot.colorRgb(),
                                snapshot.sizeMultiplier(), snapshot.coreProfile());
                    }
                } else if (snapshot.visualKind() == GraniteVisualKind.CHARGED) {
                    // Charged beams pulse on the clock at the start point and grow in over
                    // SPAWN_GROW_TICKS. The fallback path draws a layered beam plus a gapped
                    // shell, tapered by chargedTaperStyle, while the FiskBeamExperiment path also
                    // receives lifecycleOpacity.
                    double effectTime = SandevistanClient.visualTimeAt(snapshot.start(), context.tickDelta());
                    float visualScale = state.spawnScale(stateTime) * EnergyBeamRenderer.subtlePulseScale(effectTime);
                    if (FiskBeamExperiment.isEnabled()) {
                        FiskBeamExperiment.drawWorldBeam(matrix, camera,
                                snapshot.start(), snapshot.end(), snapshot.colorRgb(),
                                OUTER_WIDTH * snapshot.sizeMultiplier() * visualScale,
                                CORE_WIDTH * snapshot.sizeMultiplier() * visualScale,
                                snapshot.coreProfile(), isLocalFirstPerson(source),
                                FiskBeamExperiment.Material.STANDARD, lifecycleOpacity);
                    } else {
                        drawChargedBeam(
                                matrix,
                                vertices,
                                darkCoreVertices,
                                camera,
                                snapshot.start(),
                                snapshot.end(),
                                snapshot.colorRgb(),
                                snapshot.sizeMultiplier() * visualScale,
                                snapshot.coreProfile(),
                                chargedTaperStyle(snapshot.sizeMultiplier()),
                                effectTime);
                    }
                    // Drawn for charged beams even while fading. The size multiplier here already
                    // includes fadeScale, so the flare shrinks together with the beam.
                    drawChargedEndpointFlare(
                            matrix,
                            vertices,
                            camera,
                            snapshot.start(),
                            snapshot.end(),
                            snapshot.impact(),
                            snapshot.colorRgb(),
                            snapshot.sizeMultiplier(),
                            effectTime);
                } else {
                    // Standard beams use the same grow-in and pulse as charged ones, but with the
                    // fixed GRANITE_STANDARD_TAPER style and no shell.
                    float visualScale = state.spawnScale(stateTime) * EnergyBeamRenderer.subtlePulseScale(stateTime);
                    if (FiskBeamExperiment.isEnabled()) {
                        FiskBeamExperiment.drawWorldBeam(matrix, camera,
                                snapshot.start(), snapshot.end(), snapshot.colorRgb(),
                                OUTER_WIDTH * snapshot.sizeMultiplier() * visualScale,
                                CORE_WIDTH * snapshot.sizeMultiplier() * visualScale,
                                snapshot.coreProfile(), isLocalFirstPerson(source),
                                FiskBeamExperiment.Material.STANDARD, lifecycleOpacity);
                    } else {
                        drawBeam(
                                matrix,
                                vertices,
                                darkCoreVertices,
                                camera,
                                snapshot.start(),
                                snapshot.end(),
                                snapshot.colorRgb(),
                                snapshot.sizeMultiplier() * visualScale,
                                snapshot.coreProfile(),
                                BeamRenderStyle.GRANITE_STANDARD_TAPER);
                    }
                }

                // Impact glow and clash pulse are skipped for fading beams, so they disappear at
                // release while the beam itself shrinks.
                if (!state.fading) {
                    drawImpactGlow(
                            matrix,
                            vertices,
                            camera,
                            snapshot.start(),
                            snapshot.end(),
                            snapshot.impact(),
                            snapshot.colorRgb(),
                            snapshot.sizeMultiplier());

                    // A CLASH impact gets this expanding pulse in place of the impact glow;
                    // drawImpactGlow returns early for CLASH.
                    if (snapshot.impact() == LaserImpactType.CLASH) {
                        drawClashPulse(
                                matrix,
                                vertices,
                                camera,
                                snapshot.start(),
                                snapshot.end(),
                                snapshot.colorRgb(),
                                snapshot.sizeMultiplier(),
                                SandevistanClient.visualTimeAt(snapshot.end(), context.tickDelta()));
                    }
                }
            }

            // Flushed once, after every beam has been queued and before the other effects are
            // drawn.
            FiskBeamExperiment.flush();
            var chargeIterator = CHARGING.entrySet().iterator();
            while (chargeIterator.hasNext()) {
                var entry = chargeIterator.next();
                // A charging entity that is no longer loaded loses its charge state and light
                // here, in addition to the removal on the charge-end packet.
                class_1297 source = context.world().method_8469(entry.getKey());
                if (source == null) {
                    chargeIterator.remove();
                    removeDynamicLight(chargeLightId(entry.getKey()));
                    continue;
                }

                // The charge light and the orb share graniteOrbPosition. The orb grows linearly
                // with charge, so a charge of 0.6 gives scale 1 + 0.6 * 0.35 = 1.21.
                class_243 chargeGlowPosition = graniteOrbPosition(source, context.tickDelta());
                updateDynamicPointLight(chargeLightId(entry.getKey()), chargeGlowPosition, entry.getValue().chargeFraction);
                if (renderedOrbs.add(entry.getKey())) {
                    float orbScale = 1.0F + entry.getValue().chargeFraction * 0.35F;
                    orbRenders.add(new GraniteOrbRender(chargeGlowPosition, entry.getValue().colorRgb, orbScale));
                }
                // Convergence rings use the owner's clock and, unless the owner is immune, the
                // owner's scaled tick delta.
                drawChargeConvergence(
                        matrix,
                        vertices,
                        camera,
                        source,
                        entry.getValue().chargeFraction,
                        entry.getValue().colorRgb,
                        SandevistanClient.visualTimeAt(source, context.tickDelta()),
                        SandevistanClient.isImmune(source) ? context.tickDelta()
                                : SandevistanClient.tickDelta(source, context.tickDelta()));
            }

            var burstIterator = FIRE_BURSTS.entrySet().iterator();
            while (burstIterator.hasNext()) {
                var entry = burstIterator.next();
                FireBurstState burst = entry.getValue();
                class_1297 source = context.world().method_8469(burst.ownerEntityId);
                // A missing owner gets an infinite age, so the same check removes the burst.
                // Otherwise a burst lives 16 visual ticks, which is exactly when the second ring
                // of drawChargedReleaseBurst finishes.
                float age = source == null ? Float.MAX_VALUE
                        : SandevistanClient.visualAgeAt(source, burst.spawnTick, context.tickDelta());
                if (source == null || age > 16.0F) {
                    burstIterator.remove();
                    continue;
                }
                drawChargedReleaseBurst(
                        matrix,
                        vertices,
                        camera,
                        source,
                        age,
                        burst.colorRgb,
                        context.tickDelta());
            }

            var windIterator = WIND_STATES.entrySet().iterator();
            while (windIterator.hasNext()) {
                var entry = windIterator.next();
                OrbConvergenceEffect wind = entry.getValue();
                // Wind effects are pruned here as well as in tickChargeWind, so a finished effect
                // is not drawn between ticks.
                if (wind.isDone()) {
                    windIterator.remove();
                    continue;
                }
                wind.draw(matrix, vertices, camera);
            }

            var glowIterator = BULLET_GLOWS.iterator();
            while (glowIterator.hasNext()) {
                BulletGlowState glow = glowIterator.next();
                // Glows age on the clock at their own position and are removed after nine ticks,
                // matching the nine-tick life in drawBulletGlow.
                float age = SandevistanClient.visualAgeAt(
                        glow.position, glow.spawnTick, context.tickDelta());
                if (age > 9.0F) {
                    glowIterator.remove();
                    continue;
                }
                drawBulletGlow(matrix, vertices, camera, glow.position, glow.colorRgb, age);
            }

            // Heat marks are pruned inside drawHeatMarks while they are drawn.
            drawHeatMarks(matrix, vertices, camera, context.tickDelta());
            // The homing outline goes through the world matrix stack to its own render layer
            // rather than to the bloom buffer.
            drawHomingMark(context.matrixStack(), consumers.getBuffer(class_1921.method_23594()),
                    camera, context.tickDelta(), context.world());

            // Orbs are drawn last, after every other effect, each timed by the clock at its own
            // position.
            for (GraniteOrbRender orb : orbRenders) {
                drawGraniteOrb(context.matrixStack(), AbilityBloom.luminousProvider(consumers), camera,
                        orb.position(), orb.colorRgb(), orb.sizeScale(),
                        SandevistanClient.visualTimeAt(orb.position(), context.tickDelta()));
            }
        });
    }

    /**
     * Keeps the heat bar up while heat is above zero, while the displayed value is still easing
     * down and above 0.5, or during an overheat cooldown.
     */
    public static boolean shouldReplaceExperienceBar() {
        return targetHeat > 0.0F || displayedHeat > 0.5F || overheatCooldownTicks > 0;
    }

    public static float resourceHeat() {
        return targetHeat;
    }

    public static boolean resourceCooling() {
        return heatCooling;
    }

    public static int bulletFireRateLevel() {
        return localBulletFireRateLevel;
    }

    /**
     * Clears heat, cooldown and cooling state, and sets the local fire-rate level back to 1.
     */
    public static void resetHudState() {
        targetHeat = 0.0F;
        displayedHeat = 0.0F;
        overheatCooldownTicks = 0;
        heatCooling = false;
        localBulletFireRateLevel = 1;
    }

    public static void renderHeatBar(class_332 context, int x) {
        // Each call moves displayedHeat 18% of the remaining gap, so the easing speed follows the
        // frame rate. From 0 toward 100 it shows 18 and then 32.76, and it snaps to the target
        // once the gap is under 0.08.
        displayedHeat += (targetHeat - displayedHeat) * 0.18F;
        if (Math.abs(displayedHeat - targetHeat) < 0.08F) {
            displayedHeat = targetHeat;
        }
        // The bar is 182 pixels wide and 5 tall, 29 pixels above the bottom edge. fillWidth is
        // clamped to 0..182; a heat of 32.76 fills round(59.6) = 60 pixels.
        int y = context.method_51443() - 29;
        int width = 182;
        int fillWidth = Math.max(0, Math.min(width, Math.round(width * displayedHeat / 100.0F)));
        // Either server cooling or a pending overheat cooldown switches the frame, fill, highlight
        // and number to the cooling colors.
        boolean cooling = heatCooling || overheatCooldownTicks > 0;
        context.method_25294(x, y, x + width, y + 5, 0xAA2B1608);
        context.method_25294(x + 1, y + 1, x + width - 1, y + 4, cooling ? 0xAA0A3345 : 0xAA5A2505);
        if (fillWidth > 0) {
            context.method_25294(x, y, x + fillWidth, y + 5, cooling ? 0xFF36B8E6 : 0xFFFF8C1A);
            context.method_25294(x, y, x + fillWidth, y + 1, cooling ? 0xFFB7F5FF : 0xFFFFC35A);
        }
        // Shows the rounded target heat, not the eased value, centred at method_51421() / 2 and
        // nine pixels above the bar.
        context.method_25300(
                class_310.method_1551().field_1772,
                Integer.toString(Math.round(targetHeat)),
                context.method_51421() / 2,
                y - 9,
                cooling ? 0x9CEBFF : 0xFFD070);
    }

    public static boolean handleMouseScroll(double verticalAmount) {
        // A scroll only counts while ability two is held. Returning false lets the scroll pass on
        // to other handlers.
        if (!PowerKeyBindings.isAbilityTwoPressed() || verticalAmount == 0.0) {
            return false;
        }
        class_2540 buffer = PacketByteBufs.create();
        // Any scroll amount becomes a step of one. The local level is clamped to 1..10, but the
        // raw step is sent regardless, so scrolling up at level 10 keeps 10 and still sends +1.
        int delta = verticalAmount > 0.0 ? 1 : -1;
        ChargeProgressHud.notifyAdjustment();
        localBulletFireRateLevel = Math.max(1, Math.min(10, localBulletFireRateLevel + delta));
        buffer.writeByte(delta);
        ClientPlayNetworking.send(GraniteBlastNetworking.BULLET_RATE_PACKET, buffer);
        return true;
    }

    /**
     * Sends the mode ordinal and new state only on a change, so holding a key produces one packet
     * on press and one on release.
     */
    private static void sendAbilityState(GraniteBlastMode mode, boolean active, boolean previous) {
        if (active == previous) {
            return;
        }
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeByte(mode.ordinal());
        buffer.writeBoolean(active);
        ClientPlayNetworking.send(GraniteBlastNetworking.ABILITY_PACKET, buffer);
    }

    private static void sendHomingState(boolean active, boolean previous) {
        if (active == previous) {
            return;
        }
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeBoolean(active);
        ClientPlayNetworking.send(GraniteBlastNetworking.HOMING_INPUT_PACKET, buffer);
    }

    /**
     * Draws a breathing outline around the marked target, only while the target exists and
     * method_5805 returns true for it.
     */
    private static void drawHomingMark(
            class_4587 matrices,
            class_4588 vertices,
            class_243 camera,
            float tickDelta,
            class_638 world) {
        if (localHomingTargetId < 0) {
            return;
        }
        class_1297 target = world.method_8469(localHomingTargetId);
        if (target == null || !target.method_5805()) {
            return;
        }
        // Interpolates the target between its previous-tick and current coordinates, then shifts
        // its current box by the difference so the outline matches where the entity is rendered.
        double x = class_3532.method_16436(tickDelta, target.field_6014, target.method_23317());
        double y = class_3532.method_16436(tickDelta, target.field_6036, target.method_23318());
        double z = class_3532.method_16436(tickDelta, target.field_5969, target.method_23321());
        // The box grows by 0.055 plus a sine of amplitude 0.018, so the margin cycles between
        // 0.037 and 0.073. It is then moved into camera-relative coordinates.
        class_238 renderedBox = target.method_5829()
                .method_989(x - target.method_23317(), y - target.method_23318(), z - target.method_23321())
                .method_1014(0.055 + Math.sin((world.method_8510() + tickDelta) * 0.22) * 0.018)
                .method_989(-camera.field_1352, -camera.field_1351, -camera.field_1350);
        class_761.method_22982(
                matrices, vertices, renderedBox, 0.43F, 0.96F, 1.0F, 0.52F);
    }

    private static void spawnHomingImpact(
            class_310 client,
            class_243 position,
            int colorRgb,
            int particleCount,
            long seed) {
        SeededSmokeEffect.spawnImpact(client, position, colorRgb, particleCount, seed);
    }

    /**
     * With no world loaded, every wind effect is dropped. Otherwise each effect is ticked at its
     * entity's orb position, or at its own last centre once the entity is gone. It is removed when
     * the entity is gone and the effect reports done, checked both before and after the tick.
     */
    private static void tickChargeWind(class_310 client) {
        if (client.field_1687 == null) {
            WIND_STATES.clear();
            return;
        }
        var iterator = WIND_STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            OrbConvergenceEffect wind = entry.getValue();
            class_1297 source = client.field_1687.method_8469(entry.getKey());
            if (source == null && wind.isDone()) {
                iterator.remove();
                continue;
            }
            class_243 center = source == null
                    ? wind.center()
                    : chargeEffectCenter(source, 1.0F, true);
            wind.tick(client, center);
            if (source == null && wind.isDone()) {
                iterator.remove();
            }
        }
    }

    /**
     * True while the local player is charging or owns any anchored beam, including a fading one.
     */
    public static boolean shouldSuppressPowerScroll() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return false;
        }

        int playerId = client.field_1724.method_5628();
        if (CHARGING.containsKey(playerId)) {
            return true;
        }
        for (ClientGraniteState state : ACTIVE.values()) {
            if (state.ownerEntityId == playerId && state.current.anchoredToPlayer()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Locks rotation only while field_1755 is null and the local player owns a non-fading anchored
     * beam whose visual id differs from the player's id.
     */
    public static boolean shouldLockCameraRotation() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1755 != null) {
            return false;
        }
        int playerId = client.field_1724.method_5628();
        for (var entry : ACTIVE.entrySet()) {
            ClientGraniteState state = entry.getValue();
            if (!state.fading && state.ownerEntityId == playerId && entry.getKey() != playerId
                    && state.current.anchoredToPlayer()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0.3 when a non-fading entry is both owned by and keyed by the local player's id,
     * otherwise 1.0. It makes the same null checks as the rotation lock.
     */
    public static double getStandardMouseMultiplier() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1755 != null) {
            return 1.0;
        }
        int playerId = client.field_1724.method_5628();
        for (var entry : ACTIVE.entrySet()) {
            ClientGraniteState state = entry.getValue();
            if (!state.fading && state.ownerEntityId == playerId && entry.getKey() == playerId) {
                return 0.3;
            }
        }
        return 1.0;
    }

    /**
     * While charging, the strength maps a 0..1 charge onto 0.35..1, so 0.5 gives 0.675. Without a
     * charge, an owned non-fading anchored beam keyed apart from the owner gives full strength;
     * anything else gives 0.
     */
    public static float chargedPoseStrength(class_1297 entity) {
        ChargeVisualState charge = CHARGING.get(entity.method_5628());
        if (charge != null) {
            return Math.max(0.35F, Math.min(1.0F, 0.35F + charge.chargeFraction() * 0.65F));
        }
        for (var entry : ACTIVE.entrySet()) {
            ClientGraniteState state = entry.getValue();
            if (!state.fading && state.ownerEntityId == entity.method_5628()
                    && entry.getKey() != entity.method_5628() && state.current.anchoredToPlayer()) {
                return 1.0F;
            }
        }
        return 0.0F;
    }

    public static boolean isCharging(class_1297 entity) {
        return entity != null && CHARGING.containsKey(entity.method_5628());
    }

    /**
     * -1 signals that there is no charge, which callers can tell apart from a charge of exactly 0.
     */
    public static float chargeHudProgress(class_1297 entity) {
        ChargeVisualState state = entity == null ? null : CHARGING.get(entity.method_5628());
        return state == null ? -1.0F : state.chargeFraction();
    }

    public static int chargeHudColor(class_1297 entity) {
        ChargeVisualState state = entity == null ? null : CHARGING.get(entity.method_5628());
        return state == null ? GRANITE_COLOR : state.colorRgb();
    }

    /**
     * Holds the pose while charging, or while a non-fading anchored CHARGED beam belongs to the
     * entity.
     */
    public static boolean shouldHoldChargedPose(class_1297 entity) {
        if (isCharging(entity)) {
            return true;
        }
        for (var entry : ACTIVE.entrySet()) {
            ClientGraniteState state = entry.getValue();
            if (!state.fading && state.ownerEntityId == entity.method_5628()
                    && state.current.anchoredToPlayer()
                    && state.current.visualKind() == GraniteVisualKind.CHARGED) {
                return true;
            }
        }
        return false;
    }

    public static boolean shouldRenderForeheadGlow(class_1297 entity) {
        return false;
    }

    /**
     * A charge color takes precedence over the color of an anchored beam, and GRANITE_COLOR is the
     * fallback when there is neither.
     */
    public static int foreheadGlowColor(class_1297 entity) {
        ChargeVisualState charge = CHARGING.get(entity.method_5628());
        if (charge != null) {
            return charge.colorRgb();
        }
        ClientGraniteState state = anchoredGlowState(entity);
        return state == null ? GRANITE_COLOR : state.current.colorRgb();
    }

    /**
     * pulse swings between 0.88 and 1.0. Charging gives 0.55 times the pulse, an owned anchored
     * beam 0.35 times it, and anything else 0.
     */
    public static float foreheadGlowIntensity(class_1297 entity, float animationProgress) {
        ChargeVisualState charge = CHARGING.get(entity.method_5628());
        float pulse = 0.94F + 0.06F * (float) Math.sin(animationProgress * 0.4F);
        if (charge != null) {
            return 0.55F * pulse;
        }
        ClientGraniteState state = anchoredGlowState(entity);
        if (state == null) {
            return 0.0F;
        }
        return 0.35F * pulse;
    }

    public static float foreheadGlowSizeScale(class_1297 entity) {
        return CHARGING.containsKey(entity.method_5628()) ? 1.44F : 0.72F;
    }

    /**
     * When an entity owns several matching entries, this returns the first one in HashMap
     * iteration order.
     */
    private static ClientGraniteState anchoredGlowState(class_1297 entity) {
        for (ClientGraniteState state : ACTIVE.values()) {
            if (!state.fading && state.ownerEntityId == entity.method_5628() && state.current.anchoredToPlayer()) {
                return state;
            }
        }
        return null;
    }

    private static void updateDynamicLight(int visualId, GraniteBlastSnapshot snapshot) {
        if (DYNAMIC_LIGHTS_LOADED) {
            GraniteDynamicLighting.update(visualId, snapshot);
        }
    }

    private static void updateDynamicPointLight(int visualId, class_243 position, float intensityFraction) {
        if (DYNAMIC_LIGHTS_LOADED) {
            GraniteDynamicLighting.updatePoint(visualId, position, intensityFraction);
        }
    }

    private static void removeDynamicLight(int visualId) {
        if (DYNAMIC_LIGHTS_LOADED) {
            GraniteDynamicLighting.remove(visualId);
        }
    }

    private static void clearDynamicLights() {
        if (DYNAMIC_LIGHTS_LOADED) {
            GraniteDynamicLighting.clear();
        }
    }

    /**
     * XOR with a constant maps each entity id to exactly one key, never equal to the entity id
     * itself. That key is what the charge point light uses in the same updatePoint and remove
     * calls that beam visual ids use.
     */
    private static int chargeLightId(int entityId) {
        return 0x9AAC0F00 ^ entityId;
    }

    /**
     * True for any other entity, or for the local player when the current perspective's
     * method_31034 returns false.
     */
    private static boolean shouldRenderForehead(class_1297 source) {
        class_310 client = class_310.method_1551();
        return source != client.field_1724 || !client.field_1690.method_31044().method_31034();
    }

    /**
     * Places a camera-facing halo 0.12 along the view direction from the given position. The inner
     * layer is 0.38 of the halo size, with its colors mixed toward white.
     */
    private static void drawForeheadGlow(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_1297 source,
            class_243 position,
            int colorRgb,
            float sizeMultiplier,
            float tickDelta) {
        class_243 forward = SandevistanClient.renderRotationVec(source, tickDelta).method_1029();
        class_243 worldPosition = position.method_1019(forward.method_1021(0.12));
        class_243 toCamera = camera.method_1020(worldPosition).method_1029();
        // side is the cross product of the camera direction with world up. Looking straight up or
        // down makes it vanish, so a fixed X axis is used instead.
        class_243 side = toCamera.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0E-6) {
            side = new class_243(1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }
        class_243 up = side.method_1036(toCamera).method_1029();
        class_243 center = worldPosition.method_1020(camera);
        float haloSize = 0.08F * Math.max(1.0F, (float) Math.sqrt(sizeMultiplier));
        int red = red(colorRgb);
        int green = green(colorRgb);
        int blue = blue(colorRgb);
        drawBillboard(matrix, vertices, center, side, up, haloSize, red, green, blue, 155);
        drawBillboard(matrix, vertices, center, side, up, haloSize * 0.38F, mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue), 245);
    }

    /**
     * Convenience overload that draws with BeamRenderStyle.STANDARD.
     */
    private static void drawBeam(
            Matrix4f matrix,
            class_4588 vertices,
            class_4588 darkCoreVertices,
            class_243 camera,
            class_243 worldStart,
            class_243 worldEnd,
            int colorRgb,
            float sizeMultiplier,
            BeamCoreProfile coreProfile) {
        drawBeam(
                matrix,
                vertices,
                darkCoreVertices,
                camera,
                worldStart,
                worldEnd,
                colorRgb,
                sizeMultiplier,
                coreProfile,
                BeamRenderStyle.STANDARD);
    }

    /**
     * Converts the size multiplier into outer and core radii, and leaves the camera-relative
     * conversion and drawing to EnergyBeamRenderer.
     */
    private static void drawBeam(
            Matrix4f matrix,
            class_4588 vertices,
            class_4588 darkCoreVertices,
            class_243 camera,
            class_243 worldStart,
            class_243 worldEnd,
            int colorRgb,
            float sizeMultiplier,
            BeamCoreProfile coreProfile,
            BeamRenderStyle style) {
        EnergyBeamRenderer.drawWorldBeam(
                matrix,
                vertices,
                darkCoreVertices,
                camera,
                worldStart,
                worldEnd,
                colorRgb,
                OUTER_WIDTH * sizeMultiplier,
                CORE_WIDTH * sizeMultiplier,
                coreProfile,
                style);
    }

    /**
     * Draws a base-size beam with a white core and the standard granite taper for the
     * customization preview. The endpoints are already camera-space coordinates, and any null
     * argument draws nothing.
     */
    public static void drawCustomizationPreviewBeam(
            Matrix4f matrix,
            class_4597 consumers,
            class_243 start,
            class_243 end,
            int colorRgb) {
        if (matrix == null || consumers == null || start == null || end == null) {
            return;
        }
        EnergyBeamRenderer.drawCameraSpaceBeam(
                matrix,
                AbilityBloom.luminous(consumers, AbilityRenderLayers.lightning()),
                consumers.getBuffer(BeamRenderLayers.darkCore()),
                start,
                end,
                colorRgb,
                OUTER_WIDTH,
                CORE_WIDTH,
                BeamCoreProfile.WHITE_CORE,
                BeamRenderStyle.GRANITE_STANDARD_TAPER);
    }

    /**
     * Draws the layered beam first, then a gapped shell into the same bloom buffer at the outer
     * radius, animated by animationTime.
     */
    private static void drawChargedBeam(
            Matrix4f matrix,
            class_4588 vertices,
            class_4588 darkCoreVertices,
            class_243 camera,
            class_243 worldStart,
            class_243 worldEnd,
            int colorRgb,
            float sizeMultiplier,
            BeamCoreProfile coreProfile,
            BeamRenderStyle style,
            double animationTime) {
        EnergyBeamRenderer.drawWorldLayeredGraniteBeam(
                matrix,
                vertices,
                darkCoreVertices,
                camera,
                worldStart,
                worldEnd,
                colorRgb,
                OUTER_WIDTH * sizeMultiplier,
                CORE_WIDTH * sizeMultiplier,
                coreProfile,
                style);
        EnergyBeamRenderer.drawWorldGappedGraniteShell(matrix, vertices, camera, worldStart, worldEnd, colorRgb, OUTER_WIDTH * sizeMultiplier, style, animationTime);
    }

    /**
     * Worked cases: a size multiplier of 1 gives radius 0.045, and 0.070875 / 0.045 = 1.575 is
     * clamped to 0.36. Size 10 gives 0.45 and 0.1575. Size 50 gives 2.25 and 0.0315, clamped to
     * 0.035. A zero or negative size keeps the default taper.
     */
    private static BeamRenderStyle chargedTaperStyle(float sizeMultiplier) {
        float fullRadius = OUTER_WIDTH * Math.max(0.0F, sizeMultiplier);
        if (fullRadius <= 1.0E-6F) {
            return BeamRenderStyle.GRANITE_CHARGED_TAPER;
        }
        // The taper starts at a fixed absolute radius, clamped as a fraction of the full radius.
        float startScale = Math.max(0.035F, Math.min(0.36F, 0.070875F / fullRadius));
        return BeamRenderStyle.GRANITE_CHARGED_TAPER.withTaper(startScale, 12.0);
    }

    /**
     * Passes white as the first color and the beam color for both remaining color arguments of
     * ChargedOrbRenderer.draw.
     */
    private static void drawGraniteOrb(
            class_4587 matrices,
            class_4597 consumers,
            class_243 camera,
            class_243 worldPosition,
            int colorRgb,
            float sizeScale,
            double time) {
        ChargedOrbRenderer.draw(matrices, consumers, camera, worldPosition,
                sizeScale, time, 0xffffff, colorRgb, colorRgb, 0.58F);
    }

    /**
     * Returns without drawing when the squared length is under 1e-6. A size of 4 gives radius 0.09
     * and core 0.0405, and any size up to 1 keeps the radius at 0.045.
     */
    private static void drawProjectile(
            Matrix4f matrix,
            class_4588 vertices,
            class_4588 darkCoreVertices,
            class_243 camera,
            class_243 worldStart,
            class_243 worldEnd,
            int colorRgb,
            float sizeMultiplier,
            BeamCoreProfile coreProfile) {
        class_243 beam = worldEnd.method_1020(worldStart);
        if (beam.method_1027() < 1.0E-6) {
            return;
        }
        beam.method_1029();
        class_243 start = worldStart.method_1020(camera);
        class_243 end = worldEnd.method_1020(camera);
        float radius = OUTER_WIDTH * Math.max(1.0F, (float) Math.sqrt(sizeMultiplier));
        EnergyBeamRenderer.drawCameraSpaceBeam(
                matrix,
                vertices,
                darkCoreVertices,
                start,
                end,
                colorRgb,
                radius,
                radius * 0.45F,
                coreProfile);
    }

    /**
     * NONE and CLASH draw nothing here. The glow is moved 0.035 back toward the beam start and
     * turned to face the camera. An entity hit uses base size 0.18 and any other hit 0.13, scaled
     * by the square root of size multipliers above 1.
     */
    private static void drawImpactGlow(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_243 worldStart,
            class_243 worldPosition,
            LaserImpactType impactType,
            int colorRgb,
            float sizeMultiplier) {
        if (impactType == LaserImpactType.NONE || impactType == LaserImpactType.CLASH) {
            return;
        }

        class_243 towardBeam = worldStart.method_1020(worldPosition);
        if (towardBeam.method_1027() > 1.0E-6) {
            worldPosition = worldPosition.method_1019(towardBeam.method_1029().method_1021(0.035));
        }
        class_243 toCamera = camera.method_1020(worldPosition).method_1029();
        class_243 side = toCamera.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0E-6) {
            side = new class_243(1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }
        class_243 up = side.method_1036(toCamera).method_1029();

        class_243 center = worldPosition.method_1020(camera);
        float haloSize = (impactType == LaserImpactType.ENTITY ? 0.18F : 0.13F)
                * Math.max(1.0F, (float) Math.sqrt(sizeMultiplier));
        int red = red(colorRgb);
        int green = green(colorRgb);
        int blue = blue(colorRgb);
        // The outer halo is drawn at alpha 160. The inner core is 35% of its size, in a
        // white-mixed color at full alpha.
        drawBillboard(matrix, vertices, center, side, up, haloSize, red, green, blue, 160);
        drawBillboard(matrix, vertices, center, side, up, haloSize * 0.35F, mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue), 255);
    }

    /**
     * The flare sits 0.22 back from the end, and its second and third layers step 0.08 and 0.14
     * forward toward the end. Its size pulses between 0.8 and 1.0 of 0.18 times the square-root
     * scale.
     */
    private static void drawChargedEndpointFlare(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_243 worldStart,
            class_243 worldEnd,
            LaserImpactType impactType,
            int colorRgb,
            float sizeMultiplier,
            double time) {
        if (impactType == LaserImpactType.CLASH) {
            return;
        }
        class_243 beam = worldEnd.method_1020(worldStart);
        if (beam.method_1027() < 1.0E-6) {
            return;
        }
        class_243 direction = beam.method_1029();
        class_243 worldCenter = worldEnd.method_1020(direction.method_1021(0.22));
        class_243 toCamera = camera.method_1020(worldCenter);
        // If the camera sits exactly at the flare, the reversed beam direction is used as the
        // camera vector so the basis stays defined.
        if (toCamera.method_1027() < 1.0E-6) {
            toCamera = direction.method_22882();
        }
        class_243 side = toCamera.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0E-6) {
            side = new class_243(1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }
        class_243 up = side.method_1036(toCamera.method_1029()).method_1029();
        class_243 center = worldCenter.method_1020(camera);
        float pulse = 0.9F + 0.1F * (float) Math.sin(time * 0.34);
        float size = 0.18F * Math.max(1.0F, (float) Math.sqrt(sizeMultiplier)) * pulse;
        int red = red(colorRgb);
        int green = green(colorRgb);
        int blue = blue(colorRgb);
        drawBillboard(matrix, vertices, center, side, up, size * 1.25F, red, green, blue, 80);
        drawBillboard(matrix, vertices, center.method_1019(direction.method_1021(0.08)), side, up, size * 0.58F, mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue), 170);
        drawBillboard(matrix, vertices, center.method_1019(direction.method_1021(0.14)), side, up, size * 0.25F, 255, 255, 255, 220);
    }

    /**
     * The pulse lies in the plane facing along the beam, centred at the end, rather than facing
     * the camera. Its phase repeats every 10 ticks; at time 25 the phase is 0.5, giving radius
     * 0.475 at size 1 and alpha round(107.5) = 108.
     */
    private static void drawClashPulse(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_243 start,
            class_243 end,
            int colorRgb,
            float sizeMultiplier,
            double time) {
        class_243 normal = end.method_1020(start);
        if (normal.method_1027() < 1.0E-6) {
            return;
        }
        normal = normal.method_1029();
        class_243 side = normal.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0E-6) {
            side = new class_243(1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }
        class_243 up = side.method_1036(normal).method_1029();
        class_243 center = end.method_1020(camera);
        float phase = (float) ((time / 10.0) % 1.0);
        float radius = (0.15F + phase * 0.65F) * Math.max(1.0F, (float) Math.sqrt(sizeMultiplier));
        int alpha = Math.max(0, Math.min(255, Math.round(215.0F * (1.0F - phase))));
        int red = red(colorRgb);
        int green = green(colorRgb);
        int blue = blue(colorRgb);
        drawBillboard(matrix, vertices, center, side, up, radius, red, green, blue, alpha);
        drawBillboard(matrix, vertices, center, side, up, radius * 0.42F, mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue), Math.min(255, alpha + 40));
    }

    /**
     * The rings face along the view direction at the orb position. scale runs from 1.5 at no
     * charge to 3.2 at full charge. Two pulses half a cycle apart repeat every 12 ticks and
     * contract inward; at phase 0 a ring is at its widest, (0.12 + 0.72) * scale, and invisible,
     * and it brightens as it shrinks.
     */
    private static void drawChargeConvergence(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_1297 source,
            float chargeFraction,
            int colorRgb,
            double time,
            float tickDelta) {
        class_243 forward = SandevistanClient.renderRotationVec(source, tickDelta).method_1029();
        class_243 worldCenter = chargeEffectCenter(source, tickDelta, true);
        class_243 side = forward.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0E-6) {
            side = new class_243(1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }
        class_243 up = side.method_1036(forward).method_1029();
        class_243 center = worldCenter.method_1020(camera);

        float scale = 0.75F + chargeFraction * 0.85F;
        scale *= 2.0F;
        int red = red(colorRgb);
        int green = green(colorRgb);
        int blue = blue(colorRgb);
        for (int pulseIndex = 0; pulseIndex < 2; pulseIndex++) {
            float phase = (float) ((time / 12.0 + pulseIndex * 0.5) % 1.0);
            float reversePhase = 1.0F - phase;
            float radius = (0.12F + reversePhase * 0.72F) * scale;
            int alpha = Math.max(0, Math.min(255, Math.round((140.0F + chargeFraction * 95.0F) * phase)));
            drawOctagonalRing(matrix, vertices, center, side, up, radius, radius * 0.72F, red, green, blue, alpha);
            drawOctagonalRing(matrix, vertices, center, side, up, radius * 0.91F, radius * 0.79F, mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue), Math.min(255, alpha + 35));
        }
    }

    /**
     * Two rings expand outward and fade, the second starting 2.5 ticks after the first, each
     * lasting 13.5 ticks. Both are fully faded at age 16. At age 0 the first ring has radius 0.54
     * and alpha 230, and the second ring also sits at phase 0.
     */
    private static void drawChargedReleaseBurst(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_1297 source,
            float age,
            int colorRgb,
            float tickDelta) {
        class_243 forward = SandevistanClient.renderRotationVec(source, tickDelta).method_1029();
        class_243 worldCenter = chargedEffectCenter(source, tickDelta);
        class_243 side = forward.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0E-6) {
            side = new class_243(1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }
        class_243 up = side.method_1036(forward).method_1029();
        class_243 center = worldCenter.method_1020(camera);
        int red = red(colorRgb);
        int green = green(colorRgb);
        int blue = blue(colorRgb);
        for (int pulseIndex = 0; pulseIndex < 2; pulseIndex++) {
            float phase = Math.max(0.0F, Math.min(1.0F, (age - pulseIndex * 2.5F) / 13.5F));
            float radius = (0.18F + phase * 1.05F) * 3.0F;
            int alpha = Math.max(0, Math.min(255, Math.round(230.0F * (1.0F - phase))));
            if (alpha > 0) {
                drawOctagonalRing(matrix, vertices, center, side, up, radius, radius * 0.74F, red, green, blue, alpha);
                drawOctagonalRing(matrix, vertices, center, side, up, radius * 0.88F, radius * 0.78F, mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue), Math.min(255, alpha + 35));
            }
        }
    }

    /**
     * Two rings half a cycle apart repeat every 9 ticks while the charged beam is live. At time
     * 4.5 one ring has phase 0.5, radius 1.86 and alpha 88, while the other restarts at radius
     * 0.48 and alpha 175.
     */
    private static void drawChargedBeamLoop(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_1297 source,
            int colorRgb,
            double time,
            float tickDelta) {
        class_243 forward = SandevistanClient.renderRotationVec(source, tickDelta).method_1029();
        class_243 worldCenter = chargedEffectCenter(source, tickDelta);
        class_243 side = forward.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0E-6) {
            side = new class_243(1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }
        class_243 up = side.method_1036(forward).method_1029();
        class_243 center = worldCenter.method_1020(camera);
        int red = red(colorRgb);
        int green = green(colorRgb);
        int blue = blue(colorRgb);
        for (int pulseIndex = 0; pulseIndex < 2; pulseIndex++) {
            float phase = (float) ((time / 9.0 + pulseIndex * 0.5) % 1.0);
            float radius = (0.16F + phase * 0.92F) * 3.0F;
            int alpha = Math.max(0, Math.min(255, Math.round(175.0F * (1.0F - phase))));
            drawOctagonalRing(matrix, vertices, center, side, up, radius, radius * 0.74F, red, green, blue, alpha);
            drawOctagonalRing(matrix, vertices, center, side, up, radius * 0.88F, radius * 0.78F, mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue), Math.min(255, alpha + 25));
        }
    }

    /**
     * life runs from 0 to 1 over nine ticks. The glow grows to full size in the first 35% and then
     * shrinks, so age 3.15 gives the peak size 0.322 at alpha 230 and age 9 gives zero.
     */
    private static void drawBulletGlow(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            class_243 position,
            int colorRgb,
            float age) {
        class_243 toCamera = camera.method_1020(position);
        class_243 side = toCamera.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0E-6) {
            side = new class_243(1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }
        class_243 up = side.method_1036(toCamera.method_1029()).method_1029();
        class_243 center = position.method_1020(camera);
        float life = Math.max(0.0F, Math.min(1.0F, age / 9.0F));
        float pop = life < 0.35F ? life / 0.35F : 1.0F - (life - 0.35F) / 0.65F;
        float size = 0.322F * Math.max(0.0F, pop);
        int alpha = Math.max(0, Math.min(255, Math.round(230.0F * Math.max(0.0F, pop))));
        int red = red(colorRgb);
        int green = green(colorRgb);
        int blue = blue(colorRgb);
        drawBillboard(matrix, vertices, center, side, up, size, red, green, blue, alpha);
        drawBillboard(matrix, vertices, center, side, up, size * 0.38F,
                mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue),
                Math.min(255, alpha + 35));
    }

    /**
     * A zero normal gives no mark. The lifetime is the base scaled by the multiplier, with the
     * multiplier floored at 0.1 and the result at 4 ticks: a multiplier of 0.5 gives 15 ticks and
     * 0 gives 4. The mark is lifted 0.018 off the surface along the normal, and its size is
     * floored at 0.08.
     */
    private static void addHeatMark(
            class_310 client,
            class_243 position,
            class_243 normal,
            float size,
            float lifetimeMultiplier) {
        if (client.field_1687 == null || normal.method_1027() < 1.0E-6) {
            return;
        }
        class_243 unitNormal = normal.method_1029();
        int lifetimeTicks = Math.max(4, Math.round(HEAT_MARK_LIFETIME_TICKS
                * Math.max(0.1F, lifetimeMultiplier)));
        class_243 adjustedPosition = position.method_1019(unitNormal.method_1021(0.018));
        // The key is the lifted position in 1/16-block cells plus the normal scaled by 10 and
        // rounded. For example, x 1.03 falls in cell 16, and normal (0, 1, 0) becomes (0, 10, 0).
        // A mark with an equal key overwrites the earlier one and restarts its age.
        HeatMarkKey key = new HeatMarkKey(
                (int) Math.floor(adjustedPosition.field_1352 * 16.0),
                (int) Math.floor(adjustedPosition.field_1351 * 16.0),
                (int) Math.floor(adjustedPosition.field_1350 * 16.0),
                (int) Math.round(unitNormal.field_1352 * 10.0),
                (int) Math.round(unitNormal.field_1351 * 10.0),
                (int) Math.round(unitNormal.field_1350 * 10.0));
        HEAT_MARKS.put(key, new HeatMark(
                adjustedPosition,
                unitNormal,
                Math.max(0.08F, size),
                nowAt(adjustedPosition),
                lifetimeTicks));
    }

    /**
     * Each mark fades linearly with age. Fifteen ticks into a 30-tick life, fade is 0.5, size is
     * 0.86 of the stored size, and the two alphas are 77 and 117.
     */
    private static void drawHeatMarks(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 camera,
            float tickDelta) {
        var iterator = HEAT_MARKS.entrySet().iterator();
        while (iterator.hasNext()) {
            HeatMark mark = iterator.next().getValue();
            float age = SandevistanClient.visualAgeAt(
                    mark.position, mark.createdAt, tickDelta);
            if (age >= mark.lifetimeTicks()) {
                iterator.remove();
                continue;
            }
            float fade = 1.0F - age / mark.lifetimeTicks();
            class_243 normal = mark.normal();
            // The quad lies in the surface plane. A vertical normal makes the cross product with
            // world up vanish, so world X is tried next.
            class_243 side = normal.method_1036(new class_243(0.0, 1.0, 0.0));
            if (side.method_1027() < 1.0E-6) {
                side = normal.method_1036(new class_243(1.0, 0.0, 0.0));
            }
            if (side.method_1027() < 1.0E-6) {
                side = new class_243(1.0, 0.0, 0.0);
            } else {
                side = side.method_1029();
            }
            class_243 up = side.method_1036(normal).method_1029();
            class_243 center = mark.position.method_1020(camera);
            float size = mark.size * (0.72F + fade * 0.28F);
            drawBillboard(matrix, vertices, center, side, up, size,
                    255, 126, 18, (int) (155.0F * fade));
            // The smaller, brighter layer is nudged 0.006 further out along the normal, so it sits
            // just in front of the base layer.
            drawBillboard(matrix, vertices, center.method_1019(normal.method_1021(0.006)),
                    side, up, size * 0.48F,
                    255, 236, 116, (int) (235.0F * fade));
        }
    }

    /**
     * Returns the orb position for either flag value, so charge rings, release bursts, wind
     * effects and the orb all share one centre.
     */
    private static class_243 chargeEffectCenter(class_1297 source, float tickDelta, boolean useChargeOffset) {
        return graniteOrbPosition(source, tickDelta);
    }

    /**
     * Eye position, plus 0.34 along the normalized view direction, plus 0.28 straight up in world
     * space rather than along the camera's up.
     */
    private static class_243 graniteOrbPosition(class_1297 source, float tickDelta) {
        class_243 forward = SandevistanClient.renderRotationVec(source, tickDelta)
                .method_1029();
        return beamEyePos(source, tickDelta)
                .method_1019(forward.method_1021(isLocalFirstPerson(source)
                        ? FIRST_PERSON_ORB_FORWARD_OFFSET : ORB_FORWARD_OFFSET))
                .method_1031(0.0, ORB_UP_OFFSET, 0.0);
    }

    private static class_243 beamEyePos(class_1297 source, float tickDelta) {
        return SandevistanClient.renderCameraPosVec(source, tickDelta);
    }

    /**
     * Returns the server snapshot unchanged if the view direction is nearly zero. Otherwise the
     * start is rebuilt from the current eye and view, and BeamAimPresentation.endpoint chooses the
     * end from the local start, the server's start and end, and the view direction. Every other
     * field is copied, and the result is marked anchored.
     */
    private static GraniteBlastSnapshot localStandardAimSnapshot(
            GraniteBlastSnapshot authoritative, class_1297 source, float tickDelta) {
        class_243 direction = SandevistanClient.renderRotationVec(source, tickDelta);
        if (direction.method_1027() < 1.0E-8) {
            return authoritative;
        }
        direction = direction.method_1029();
        class_243 start = beamEyePos(source, tickDelta)
                .method_1019(direction.method_1021(STANDARD_BEAM_FORWARD_OFFSET))
                .method_1031(0.0, ORB_UP_OFFSET, 0.0);
        class_243 end = BeamAimPresentation.endpoint(
                start, authoritative.start(), authoritative.end(), direction);
        return new GraniteBlastSnapshot(
                start,
                end,
                authoritative.impact(),
                authoritative.colorRgb(),
                authoritative.coreProfile(),
                authoritative.intensityFraction(),
                authoritative.sizeMultiplier(),
                true,
                authoritative.visualKind());
    }

    private static class_243 chargedEffectCenter(class_1297 source, float tickDelta) {
        return chargeEffectCenter(source, tickDelta, false);
    }

    private static double chargeRingForwardOffset(class_1297 source) {
        return isLocalFirstPerson(source) ? 0.58 : 0.38;
    }

    private static double chargedRingForwardOffset(class_1297 source) {
        return isLocalFirstPerson(source) ? 0.64 : 0.44;
    }

    private static double chargeRingUpOffset(class_1297 source) {
        return isLocalFirstPerson(source) ? 0.74 : 0.28;
    }

    private static double chargedRingUpOffset(class_1297 source) {
        return isLocalFirstPerson(source) ? 0.78 : 0.28;
    }

    /**
     * The current perspective's method_31034 decides first person, and only the local player can
     * count as first person here.
     */
    private static boolean isLocalFirstPerson(class_1297 source) {
        class_310 client = class_310.method_1551();
        return source == client.field_1724 && client.field_1690.method_31044().method_31034();
    }

    /**
     * Eight segments rotated by π/8 form an octagonal band between the two radii in the plane of
     * side and up. Each segment quad is emitted twice in opposite vertex order, so it shows from
     * both sides when back faces are culled.
     */
    private static void drawOctagonalRing(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 center,
            class_243 side,
            class_243 up,
            float outerRadius,
            float innerRadius,
            int red,
            int green,
            int blue,
            int alpha) {
        int segments = 8;
        for (int index = 0; index < segments; index++) {
            double firstAngle = Math.PI * 2.0 * index / segments + Math.PI / 8.0;
            double secondAngle = Math.PI * 2.0 * (index + 1) / segments + Math.PI / 8.0;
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
     * The radius comes out exact only when side and up are perpendicular unit vectors, which the
     * callers get by normalizing cross products.
     */
    private static class_243 ringPoint(class_243 center, class_243 side, class_243 up, double angle, float radius) {
        return center
                .method_1019(side.method_1021(Math.cos(angle) * radius))
                .method_1019(up.method_1021(Math.sin(angle) * radius));
    }

    /**
     * Emits a square with half-width size around the centre, in both windings like the ring
     * segments.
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
            int alpha) {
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
     * Emits one quad from start to end, widened by plus and minus side, in a single winding.
     */
    private static void drawQuad(
            Matrix4f matrix,
            class_4588 vertices,
            class_243 start,
            class_243 end,
            class_243 side,
            int red,
            int green,
            int blue,
            int alpha) {
        vertex(matrix, vertices, start.method_1020(side), red, green, blue, alpha);
        vertex(matrix, vertices, start.method_1019(side), red, green, blue, alpha);
        vertex(matrix, vertices, end.method_1019(side), red, green, blue, alpha);
        vertex(matrix, vertices, end.method_1020(side), red, green, blue, alpha);
    }

    /**
     * Each vertex is transformed by the matrix, colored and finished. Callers pass positions that
     * are already camera-relative.
     */
    private static void vertex(Matrix4f matrix,
                               class_4588 vertices,
                               class_243 position,
                               int red,
                               int green,
                               int blue,
                               int alpha) {
        vertices.method_22918(matrix,
                (float) position.field_1352,
                (float) position.field_1351,
                (float) position.field_1350)
                .method_1336(red, green, blue, alpha)
                .method_1344();
    }

    /**
     * Nothing spawns with no world, with particles set to OFF, or for NONE and CLASH impacts. On
     * REDUCED, the spawn is skipped whenever world time plus the raw bits of the end's x
     * coordinate is odd. Only ENTITY impacts spawn anything: one class_2390 particle at the end,
     * colored from the beam color as 0..1 floats, with scale 1.4.
     */
    private static void spawnImpactParticles(class_638 world, GraniteBlastSnapshot snapshot) {
        if (world == null || VisualEffectsConfig.get().particles == VisualEffectsConfig.Level.OFF
                || snapshot.impact() == LaserImpactType.NONE
                || snapshot.impact() == LaserImpactType.CLASH) {
            return;
        }
        if (VisualEffectsConfig.get().particles == VisualEffectsConfig.Level.REDUCED
                && (world.method_8510() + Double.doubleToLongBits(snapshot.end().field_1352)) % 2L != 0L) {
            return;
        }

        if (snapshot.impact() == LaserImpactType.ENTITY) {
            Vector3f color = new Vector3f(
                    red(snapshot.colorRgb()) / 255.0F,
                    green(snapshot.colorRgb()) / 255.0F,
                    blue(snapshot.colorRgb()) / 255.0F);
            world.method_8406(
                    new class_2390(color, 1.4F),
                    snapshot.end().field_1352,
                    snapshot.end().field_1351,
                    snapshot.end().field_1350,
                    0.0, 0.0, 0.0);
        }
    }

    /**
     * Reads three doubles as x, y and z, in that order.
     */
    private static class_243 readVec(class_2540 buffer) {
        return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Ordinals past the end of the enum become NONE, which also means no impact glow or particles
     * for that beam.
     */
    private static LaserImpactType readImpactType(class_2540 buffer) {
        int ordinal = buffer.readUnsignedByte();
        LaserImpactType[] values = LaserImpactType.values();
        return ordinal < values.length ? values[ordinal] : LaserImpactType.NONE;
    }

    /**
     * Channel extraction from a 0xRRGGBB value; for example, 0x123456 gives red 0x12, green 0x34
     * and blue 0x56.
     */
    private static int red(int colorRgb) {
        return (colorRgb >> 16) & 0xFF;
    }

    private static int green(int colorRgb) {
        return (colorRgb >> 8) & 0xFF;
    }

    private static int blue(int colorRgb) {
        return colorRgb & 0xFF;
    }

    /**
     * Blends a channel two thirds of the way toward white: 0 becomes 170, 100 becomes 203, and 255
     * stays 255.
     */
    private static int mixWithWhite(int channel) {
        return (channel + 255 * 2) / 3;
    }

    /**
     * Per-visual state: the previous and current snapshots from the last two packets, the snapshot
     * last drawn while live, and spawn and fade stamps taken from the whole-tick visual clock.
     */
    @Environment(EnvType.CLIENT)
    private static final class ClientGraniteState {
        private int ownerEntityId;
        private GraniteBlastSnapshot previous;
        private GraniteBlastSnapshot current;
        private GraniteBlastSnapshot lastRenderedSnapshot;
        private boolean renderedThisActivation;
        private boolean fading;
        private long fadeStartTick;
        private long spawnStartTick;

        private ClientGraniteState(int ownerEntityId, GraniteBlastSnapshot snapshot) {
            this.ownerEntityId = ownerEntityId;
            this.previous = snapshot;
            this.current = snapshot;
            this.spawnStartTick = nowAt(snapshot.start());
        }

        /**
         * A packet for a fading entry revives it. fading is cleared, and because the entry had
         * been fading, the remembered rendered snapshot and the spawn stamp are reset so the beam
         * grows in again.
         */
        private void update(int ownerEntityId, GraniteBlastSnapshot snapshot) {
            boolean restartingAfterFade = fading;
            this.fading = false;
            this.ownerEntityId = ownerEntityId;
            this.previous = this.current;
            this.current = snapshot;
            if (restartingAfterFade) {
                this.lastRenderedSnapshot = null;
                this.renderedThisActivation = false;
                this.spawnStartTick = nowAt(snapshot.start());
            }
        }

        private void rememberRendered(GraniteBlastSnapshot snapshot) {
            this.lastRenderedSnapshot = snapshot;
            this.renderedThisActivation = true;
        }

        /**
         * Only the first call takes effect; later calls keep the original fade start. previous and
         * current are both set to the last live drawn snapshot, or to current if nothing was
         * drawn, so the fading beam holds still.
         */
        private void beginFade(long worldTime) {
            if (!fading) {
                fading = true;
                fadeStartTick = worldTime;
                GraniteBlastSnapshot fadeSnapshot = renderedThisActivation && lastRenderedSnapshot != null
                        ? lastRenderedSnapshot : current;
                this.previous = fadeSnapshot;
                this.current = fadeSnapshot;
            }
        }

        /**
         * Falls linearly from 1 to 0 over FADE_TICKS, so 5 ticks into a fade gives 0.75.
         * Non-fading entries always return 1.
         */
        private float fadeScale(double worldTime) {
            if (!fading) {
                return 1.0F;
            }
            return Math.max(0.0F, 1.0F - (float) ((worldTime - fadeStartTick) / (double) FADE_TICKS));
        }

        /**
         * Bullets are full size at once. Other kinds pass the ticks since spawn divided by
         * SPAWN_GROW_TICKS to easedFraction, so 2 ticks in passes 0.5.
         */
        private float spawnScale(double worldTime) {
            if (current.visualKind() == GraniteVisualKind.BULLET) {
                return 1.0F;
            }
            float progress = (float) ((worldTime - spawnStartTick) / (double) SPAWN_GROW_TICKS);
            return EnergyBeamRenderer.easedFraction(progress);
        }

        /**
         * Multiplies the grow-in scale by the eased fade scale to give one opacity for both the
         * start and the end of a beam's life.
         */
        private float lifecycleOpacity(double worldTime, float fadeScale) {
            return spawnScale(worldTime) * EnergyBeamRenderer.easedFraction(fadeScale);
        }

        /**
         * Anchored beams clamp the blend to 0..1 and use the current snapshot outright while
         * fading; other beams blend with the raw delta. In both cases the size multiplier is
         * scaled by fadeScale, so a half-faded beam is half as wide.
         */
        private GraniteBlastSnapshot interpolate(float delta, float fadeScale) {
            if (current.anchoredToPlayer()) {
                float blend = fading ? 1.0F : class_3532.method_15363(delta, 0.0F, 1.0F);
                return new GraniteBlastSnapshot(
                        previous.start().method_35590(current.start(), blend),
                        previous.end().method_35590(current.end(), blend),
                        current.impact(),
                        current.colorRgb(),
                        current.coreProfile(),
                        previous.intensityFraction()
                                + (current.intensityFraction() - previous.intensityFraction()) * blend,
                        (previous.sizeMultiplier()
                                + (current.sizeMultiplier() - previous.sizeMultiplier()) * blend) * fadeScale,
                        true,
                        current.visualKind());
            }
            return new GraniteBlastSnapshot(
                    previous.start().method_35590(current.start(), delta),
                    previous.end().method_35590(current.end(), delta),
                    current.impact(),
                    current.colorRgb(),
                    current.coreProfile(),
                    previous.intensityFraction()
                            + (current.intensityFraction() - previous.intensityFraction()) * delta,
                    (previous.sizeMultiplier()
                            + (current.sizeMultiplier() - previous.sizeMultiplier()) * delta) * fadeScale,
                    current.anchoredToPlayer(),
                    current.visualKind());
        }
    }

    /**
     * Charge state per entity; the fraction has already been clamped to 0..1 by the charge packet
     * handler.
     */
    @Environment(EnvType.CLIENT)
    private record ChargeVisualState(float chargeFraction, int colorRgb) {
    }

    /**
     * One orb queued during the beam and charge loops and drawn at the end of the render pass.
     */
    @Environment(EnvType.CLIENT)
    private record GraniteOrbRender(class_243 position, int colorRgb, float sizeScale) {
    }

    /**
     * The spawn stamp comes from the clock at the beam start, while the render pass measures the
     * burst's age against the owner entity's clock.
     */
    @Environment(EnvType.CLIENT)
    private record FireBurstState(int ownerEntityId, long spawnTick, int colorRgb) {
    }

    @Environment(EnvType.CLIENT)
    private record BulletGlowState(class_243 position, int colorRgb, long spawnTick) {
    }

    @Environment(EnvType.CLIENT)
    private record HeatMark(
            class_243 position,
            class_243 normal,
            float size,
            long createdAt,
            int lifetimeTicks) {
    }

    /**
     * Quantised cell and normal, used only as a map key so that nearby marks with the same facing
     * replace one another.
     */
    @Environment(EnvType.CLIENT)
    private record HeatMarkKey(
            int x,
            int y,
            int z,
            int normalX,
            int normalY,
            int normalZ) {
    }

}
