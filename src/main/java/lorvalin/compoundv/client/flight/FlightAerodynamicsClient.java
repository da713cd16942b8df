/*
 * Keeps per-entity re-entry glow state on the client and draws it each frame as shells, camera
 * streaks, hand trails and a screen vignette. Server packets feed receive(), which sets a target
 * intensity, a target direction and a 20-tick expiry. tick() eases the shown values toward those
 * targets, forces full glow for Golden Boy fliers and drops stale entries. render() turns the
 * surviving states into at most 16 nearest shells, plus first-person streaks and Starlight hand
 * trails. The static maps and the first-person counter are wiped whenever the client world changes
 * or the connection drops, so entity ids from one world never carry into another.
 */
package lorvalin.compoundv.client.flight;

import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.goldenboy.GoldenBoyClient;
import lorvalin.compoundv.client.jetstreak.JetstreakClient;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.render.AbilityBloom;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.client.render.WorldVfxCompositor;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.client.stormfront.StormfrontClient;
import lorvalin.compoundv.client.strength.GrabThrowTrailClient;
import lorvalin.compoundv.client.strength.GrabbedBlockHandFeatureRenderer;
import lorvalin.compoundv.flight.FlightAerodynamicsNetworking;
import lorvalin.compoundv.flight.ReentryVisualGeometry;
import lorvalin.compoundv.jetstreak.JetstreakNetworking;
import lorvalin.compoundv.laser.LaserVisionNetworking;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.starlight.StarlightNetworking;
import lorvalin.compoundv.stormfront.StormfrontNetworking;
import lorvalin.compoundv.strength.GrabbedBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client-side re-entry shells, first-person flight streaks and Starlight hand trails. */
@Environment(EnvType.CLIENT)
public final class FlightAerodynamicsClient {
    /**
     * Cap on shells drawn per frame; render() keeps only the nearest this many after sorting
     * candidates by camera distance.
     */
    private static final int MAX_RENDERED = 16;
    /**
     * Shells whose center is farther than this from the camera are skipped, except the local
     * player's own.
     */
    private static final double MAX_DISTANCE = 128.0;
    /**
     * Streaks wait FIRST_PERSON_LINE_DELAY_TICKS of continuous superflight, then ramp up over the
     * buildup ticks; with the counter capped at 100, progress reaches 1 exactly at 15 + 85 = 100
     * ticks, when FIRST_PERSON_MAX_LINES streaks are drawn.
     */
    private static final int FIRST_PERSON_MAX_LINES = 15, FIRST_PERSON_LINE_DELAY_TICKS = 15, FIRST_PERSON_LINE_BUILDUP_TICKS = 85;
    /**
     * Each hand trail keeps at most this many points; appendHandTrail drops the oldest beyond it.
     */
    private static final int STARLIGHT_HAND_TRAIL_MAX_POINTS = 13;
    /**
     * Polyline length above which appendHandTrail trims one oldest point per append, as long as
     * more than two points remain.
     */
    private static final double STARLIGHT_HAND_TRAIL_MAX_LENGTH = 9.1;
    /**
     * Ticks a trail survives after Starlight flight stops; drawing fades it linearly over the same
     * span.
     */
    private static final int STARLIGHT_HAND_TRAIL_FADE_TICKS = 10;
    /**
     * Re-entry state per entity id, filled by packets and by Golden Boy flight and pruned in
     * tick().
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    private static final Map<Integer, StarlightHandTrailState> STARLIGHT_HAND_TRAILS = new HashMap<>();
    /**
     * Consecutive client ticks the local player has spent in superflight, kept in 0..100 and reset
     * to 0 on any tick without it.
     */
    private static int firstPersonFlightTicks;
    /**
     * World the stored ids belong to; it is compared by identity, so a new world instance clears
     * all state.
     */
    private static Object stateWorld;

    private FlightAerodynamicsClient() {
    }

    public static void register() {
        // The buffer is decoded in the receiver, and the result is handed to the client thread
        // through execute, so the static maps are updated on that thread rather than the
        // networking thread.
        ClientPlayNetworking.registerGlobalReceiver(FlightAerodynamicsNetworking.STATE_PACKET, (client, handler, buf, responseSender) -> {
            int entityId = buf.method_10816();
            // Intensity arrives as one unsigned byte: 0 maps to 0 and 255 to 1, so 128 gives about
            // 0.502.
            float intensity = buf.readUnsignedByte() / 255.0F;
            // Each direction component is a signed short divided by 32767, giving roughly -1..1;
            // receive() normalizes the vector, so quantization drift in its length does not
            // matter.
            class_243 direction = new class_243(
                    buf.readShort() / 32767.0, buf.readShort() / 32767.0, buf.readShort() / 32767.0);
            // The trailing flag is optional; a packet without it means no sprint trail.
            boolean shatteredSky = buf.isReadable() && buf.readBoolean();
            client.execute(() -> receive(client, entityId, intensity, direction, shatteredSky));
        });
        ClientTickEvents.END_CLIENT_TICK.register(FlightAerodynamicsClient::tick);
        WorldRenderEvents.LAST.register(FlightAerodynamicsClient::render);
        HudRenderCallback.EVENT.register(FlightAerodynamicsClient::renderFirstPersonOverlay);
        // Disconnect clears everything and hands the compositor an empty source list, so no shell
        // outlives the session.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            STATES.clear();
            STARLIGHT_HAND_TRAILS.clear();
            firstPersonFlightTicks = 0;
            stateWorld = null;
            WorldVfxCompositor.setReentrySources(List.of());
        });
    }

    /** Smoothed re-entry glow intensity of the entity, or 0 when it has none. */
    public static float intensity(class_1297 entity) {
        State state = entity == null ? null : STATES.get(entity.method_5628());
        return state == null ? 0F : state.intensity;
    }

    /** Target re-entry heat of the entity, clamped to 0..1. */
    public static float reentryHeat(class_1297 entity) {
        State state = entity == null ? null : STATES.get(entity.method_5628());
        // Unlike intensity(), this reports the target from packets or Golden Boy flight rather
        // than the eased value, so it changes at once; the streak colors use it.
        return state == null ? 0F : class_3532.method_15363(state.targetIntensity, 0F, 1F);
    }

    /**
     * Smoothed unit flight direction, or the zero vector when the entity has no state; callers
     * must handle the zero case.
     */
    public static class_243 direction(class_1297 entity) {
        State state = entity == null ? null : STATES.get(entity.method_5628());
        return state == null ? class_243.field_1353 : state.direction;
    }

    private static void receive(class_310 client, int entityId, float intensity,
                                class_243 direction, boolean shatteredSky) {
        // A packet can arrive before tick() sees a world switch; resetting here means the packet
        // is stored against the new world instead of being wiped on the next tick.
        if (client.field_1687 != null && stateWorld != client.field_1687) {
            STATES.clear();
            STARLIGHT_HAND_TRAILS.clear();
            firstPersonFlightTicks = 0;
            stateWorld = client.field_1687;
        }
        // Repeated packets for one entity reuse the same State, so smoothing continues across
        // updates.
        State state = STATES.computeIfAbsent(entityId, ignored -> new State());
        state.aTrainSprintTrail = shatteredSky;
        state.targetIntensity = class_3532.method_15363(intensity, 0F, 1F);
        // A non-finite or near-zero direction leaves the previous target in place; a state with no
        // direction yet takes the new one directly instead of easing from zero.
        if (finite(direction) && direction.method_1027() > 1.0e-8) {
            state.targetDirection = direction.method_1029();
            if (state.direction.method_1027() < 1.0e-8) state.direction = state.targetDirection;
        }
        // Each packet keeps its target alive for 20 world ticks; if no newer packet arrives by
        // then, tick() sets the target to 0 and the glow eases out.
        state.expiresAt = client.field_1687 == null ? 0L : client.field_1687.method_8510() + 20L;
    }

    private static void tick(class_310 client) {
        // With no world loaded no entity can be resolved, so all per-world state is dropped.
        if (client.field_1687 == null) {
            STATES.clear();
            STARLIGHT_HAND_TRAILS.clear();
            firstPersonFlightTicks = 0;
            stateWorld = null;
            return;
        }
        if (stateWorld != client.field_1687) {
            STATES.clear();
            STARLIGHT_HAND_TRAILS.clear();
            firstPersonFlightTicks = 0;
            stateWorld = client.field_1687;
        }
        // Counts up while the local player is superflying and caps at 100, the point at which
        // streak progress reaches 1.
        firstPersonFlightTicks = client.field_1724 != null && isSuperflight(client.field_1724) ? Math.min(100, firstPersonFlightTicks + 1) : 0;
        // Trail cleanup and the Golden Boy update run before the smoothing loop, so a Golden Boy
        // state created this tick is already eased on the same tick.
        cleanupStarlightHandTrails(client);
        long now = client.field_1687.method_8510();
        updateGoldenBoyFlightVisuals(client, now);
        Iterator<Map.Entry<Integer, State>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, State> entry = it.next();
            State state = entry.getValue();
            class_1297 entity = client.field_1687.method_8469(entry.getKey());
            // Entities that are gone, dead or of an unsupported type lose their state at once
            // instead of fading.
            if (!supportsReentry(entity) || entity.method_31481() || !entity.method_5805()) { it.remove(); continue; }
            // Expiry only zeroes the target; the shown intensity still fades over the following
            // ticks.
            if (now > state.expiresAt) state.targetIntensity = 0F;
            // Fading out moves 46% of the gap per tick and fading in 28%, so glow drops faster
            // than it builds: from 0 toward 1 the values go 0.28, 0.48, 0.63, while from 1 toward
            // 0 they go 0.54, 0.29, 0.16.
            float smoothing = state.targetIntensity < state.intensity ? 0.46F : 0.28F;
            state.intensity += (state.targetIntensity - state.intensity) * smoothing;
            // Direction moves 52% of the way toward the target each tick and is renormalized; a
            // zero current direction takes the target directly.
            if (state.targetDirection.method_1027() > 1.0e-8) {
                state.direction = state.direction.method_1027() < 1.0e-8 ? state.targetDirection : state.direction.method_35590(state.targetDirection, 0.52).method_1029();
            }
            // A state is dropped once its target is 0 and the shown value has decayed below 0.003;
            // from intensity 1 this takes 10 ticks.
            if (state.targetIntensity <= 0F && state.intensity < 0.003F) it.remove();
        }
    }

    /** Keeps a full-intensity re-entry state alive for players in Golden Boy flight. */
    private static void updateGoldenBoyFlightVisuals(class_310 client, long now) {
        // Golden Boy flight does not rely on packets: each tick the state is refreshed with target
        // 1 and a 2-tick expiry, so the glow lingers only briefly after flight stops.
        for (class_742 player : client.field_1687.method_18456()) {
            State state = STATES.get(player.method_5628());
            if (!isGoldenBoyFlight(player)) {
                // Only states this method marked are cut; a packet-driven glow on a player without
                // Golden Boy flight is left to its own expiry.
                if (state != null && state.goldenBoyFlightVisual) {
                    state.goldenBoyFlightVisual = false;
                    state.targetIntensity = 0F;
                }
                continue;
            }
            state = STATES.computeIfAbsent(player.method_5628(), ignored -> new State());
            state.goldenBoyFlightVisual = true;
            state.targetIntensity = 1F;
            // The direction prefers method_18798() and falls back to method_5828(1F) when that
            // vector is non-finite or near zero.
            class_243 flightDirection = player.method_18798();
            if (!finite(flightDirection) || flightDirection.method_1027() < 1.0e-8) {
                flightDirection = player.method_5828(1F);
            }
            if (finite(flightDirection) && flightDirection.method_1027() > 1.0e-8) {
                state.targetDirection = flightDirection.method_1029();
                if (state.direction.method_1027() < 1.0e-8) state.direction = state.targetDirection;
            }
            state.expiresAt = now + 2L;
        }
    }

    /**
     * Trails of missing or dead players are removed; otherwise inactiveTicks resets during
     * Starlight flight and counts up afterwards, removing the trail on the 11th tick without
     * flight.
     */
    private static void cleanupStarlightHandTrails(class_310 client) {
        for (Iterator<Map.Entry<Integer, StarlightHandTrailState>> iterator = STARLIGHT_HAND_TRAILS.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Integer, StarlightHandTrailState> entry = iterator.next();
            class_1297 entity = client.field_1687.method_8469(entry.getKey());
            if (!(entity instanceof class_742 player) || player.method_31481() || !player.method_5805()) {
                iterator.remove();
                continue;
            }
            if (isStarlightSuperflight(player)) {
                entry.getValue().inactiveTicks = 0;
            } else if (++entry.getValue().inactiveTicks > STARLIGHT_HAND_TRAIL_FADE_TICKS) {
                iterator.remove();
            }
        }
    }

    /**
     * Leaving Starlight flight, or passing a non-finite position, drops both of the player's
     * trails at once, not just the given hand.
     */
    public static void recordStarlightHandPosition(class_742 player, boolean left, class_243 worldPosition) {
        if (!isStarlightSuperflight(player) || !finite(worldPosition)) {
            STARLIGHT_HAND_TRAILS.remove(player.method_5628());
            return;
        }
        StarlightHandTrailState state = STARLIGHT_HAND_TRAILS.computeIfAbsent(player.method_5628(), ignored -> new StarlightHandTrailState());
        state.inactiveTicks = 0;
        appendHandTrail(left ? state.left : state.right, worldPosition);
    }

    public static void clearStarlightHandTrail(class_742 player) {
        if (player != null) STARLIGHT_HAND_TRAILS.remove(player.method_5628());
    }

    /**
     * Points are appended at the newest end of the deque, so iteration runs from oldest to newest.
     */
    private static void appendHandTrail(Deque<class_243> trail, class_243 point) {
        if (!finite(point)) return;
        class_243 latest = trail.peekLast();
        // A point nearly on top of the newest one is ignored, which keeps a still hand from
        // filling the buffer with duplicates.
        if (latest != null && latest.method_1025(point) < 0.008) return;
        trail.addLast(point);
        while (trail.size() > STARLIGHT_HAND_TRAIL_MAX_POINTS) trail.removeFirst();
        // Walks from newest to oldest, summing segment lengths; once the running length passes
        // STARLIGHT_HAND_TRAIL_MAX_LENGTH it drops the oldest point and stops, so an over-long
        // trail shortens by one point per append.
        double length = 0.0;
        class_243 previous = null;
        Iterator<class_243> descending = trail.descendingIterator();
        while (descending.hasNext()) {
            class_243 next = descending.next();
            if (previous != null) length += previous.method_1022(next);
            // Because of the size guard, a two-point trail is never trimmed by length, however far
            // apart its points are.
            if (length > STARLIGHT_HAND_TRAIL_MAX_LENGTH && trail.size() > 2) {
                trail.removeFirst();
                break;
            }
            previous = next;
        }
    }

    /**
     * Runs at the end of world rendering: it gathers drawable states, keeps the nearest
     * MAX_RENDERED, then draws streaks, hand trails and shells into one luminous vertex consumer.
     */
    private static void render(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        VisualEffectsConfig.Level detail = VisualEffectsConfig.get().aerodynamicVfx;
        // With effects OFF or no world or player, the compositor still receives an empty list, so
        // no sources from an earlier frame remain.
        if (client.field_1687 == null || client.field_1724 == null || detail == VisualEffectsConfig.Level.OFF) {
            WorldVfxCompositor.setReentrySources(List.of()); return;
        }
        class_243 camera = context.camera().method_19326();
        List<Renderable> visible = new ArrayList<>();
        for (Map.Entry<Integer, State> entry : STATES.entrySet()) {
            class_1297 entity = client.field_1687.method_8469(entry.getKey());
            State state = entry.getValue();
            // States at or below intensity 0.006 count as invisible; tick() removes them later,
            // once they fall below 0.003.
            if (!supportsReentry(entity) || entity.method_31481() || state.intensity <= 0.006F) continue;
            VisualShape shape = visualShape(entity, state, context.tickDelta());
            if (shape == null) continue;
            double distance = camera.method_1022(shape.center());
            // The local player stays eligible at any distance.
            if (distance > MAX_DISTANCE && entity != client.field_1724) continue;
            visible.add(new Renderable(entity, state, shape, distance));
        }
        // Sorting ascending lets the sublist keep the closest shells; with 20 candidates, the 4
        // farthest are dropped.
        visible.sort(Comparator.comparingDouble(Renderable::distance));
        if (visible.size() > MAX_RENDERED) visible = visible.subList(0, MAX_RENDERED);
        WorldVfxCompositor.setReentrySources(List.of());
        class_4597 consumers = context.consumers();
        // Without a consumer provider nothing can be drawn this frame.
        if (consumers == null) return;
        class_4588 vertices = AbilityBloom.luminous(consumers, AbilityRenderLayers.lightning());
        Matrix4f matrix = context.matrixStack().method_23760().method_23761();
        // Animation time is world ticks plus the partial tick, so streaks and shells move smoothly
        // between ticks.
        float time = client.field_1687.method_8510() + context.tickDelta();
        boolean firstPerson = client.field_1690.method_31044().method_31034();
        if (firstPerson && isSuperflight(client.field_1724)) {
            // Example: 57 flight ticks give (57 - 15) / 85 ≈ 0.494; at 15 ticks or fewer, progress
            // is 0 and drawFirstPersonFlightLines returns at once.
            float progress = class_3532.method_15363((firstPersonFlightTicks - FIRST_PERSON_LINE_DELAY_TICKS) / (float) FIRST_PERSON_LINE_BUILDUP_TICKS, 0F, 1F);
            drawFirstPersonFlightLines(matrix, context.projectionMatrix(), vertices, camera, client.field_1724, time, progress);
        }
        // REDUCED detail passes 0.5, which makes the trail pass draw every second segment.
        drawStarlightHandTrails(matrix, vertices, camera, firstPerson, detail == VisualEffectsConfig.Level.REDUCED ? 0.5F : 1F);
        for (Renderable renderable : visible) {
            class_1297 entity = renderable.entity();
            if (entity == client.field_1724 && firstPerson) continue; // No shell around the local player in first person.
            VisualShape shape = renderable.shape();
            float heat = renderable.state().intensity;
            // The renderer's per-entity state is updated with the current center, forward axis,
            // eased heat and flight flags before each draw.
            renderable.state().legacy.update(client.field_1687.method_8510(), shape.center(), shape.basis().forward, heat, isSuperflight(entity), renderable.state().aTrainSprintTrail);
            float width = entity.method_17681(), height = entity.method_17682();
            // Grabbed blocks replace the entity size with the shell extents: twice the larger
            // crosswise extent as width and twice the forward extent as height.
            if (entity instanceof GrabbedBlockEntity) {
                width = (float) (Math.max(shape.extents().side(), shape.extents().up()) * 2.0);
                height = (float) (shape.extents().forward() * 2.0);
            }
            // The last three flags pass whether the entity is not a class_1309, whether no
            // grab-throw trail is active for it, and the sprint-trail flag from the packet.
            LegacyReentryRenderer.draw(matrix, vertices, camera, entity, renderable.state().legacy, shape.center(), width, height, time, detail == VisualEffectsConfig.Level.REDUCED ? 0.5F : 1F, !(entity instanceof class_1309), !GrabThrowTrailClient.isActive(entity), renderable.state().aTrainSprintTrail);
        }
    }

    /**
     * Grabbed blocks are anchored to where the hand renderer last drew them, so the shell follows
     * the drawn block rather than the entity's own position.
     */
    private static class_243 reentryCenter(class_1297 entity, State state, float tickDelta) {
        if (entity instanceof GrabbedBlockEntity thrown) {
            class_243 trueHandAnchor = GrabbedBlockHandFeatureRenderer.renderedCenter(thrown);
            if (trueHandAnchor != null) {
                // Remember the last rendered hand anchor and when it was seen.
                state.lastHeldAnchor = trueHandAnchor;
                state.lastHeldAnchorAge = thrown.field_6012;
                return trueHandAnchor;
            }
            if (thrown.getHolderId() >= 0) {
                // While still held, reuse the last anchor for a few missed frames;
                // after that, draw nothing.
                return state.lastHeldAnchor != null && thrown.field_6012 - state.lastHeldAnchorAge <= 2
                        ? state.lastHeldAnchor : null;
            }
        }
        // All other entities, and grabbed blocks that are not held, center on the method_30950
        // position raised by half the entity height; a 1.8-tall entity centers 0.9 above that
        // position.
        return entity.method_30950(tickDelta).method_1031(0.0, entity.method_17682() * 0.5, 0.0);
    }

    /**
     * Builds the shell frame and size; it returns null when no usable direction or center exists,
     * and render() then skips the entity.
     */
    private static VisualShape visualShape(class_1297 entity, State state, float tickDelta) {
        // Without a smoothed direction, the entity's method_18798() vector is used instead.
        class_243 dir = state.direction.method_1027() < 1.0e-8 ? entity.method_18798() : state.direction;
        if (!finite(dir) || dir.method_1027() < 1.0e-8) return null;
        class_243 forward = dir.method_1029();
        // The previous side axis loses its component along the new forward axis, so the frame
        // turns with the entity instead of being rebuilt from a fixed helper each frame, which
        // keeps the shell from spinning about its axis.
        class_243 side = state.lastSide == null ? class_243.field_1353
                : state.lastSide.method_1020(forward.method_1021(state.lastSide.method_1026(forward)));
        // If that projection nearly vanishes, because forward now lines up with the old side or no
        // side exists yet, a fresh frame comes from basis(); in both cases up is side crossed with
        // forward.
        Basis basis = side.method_1027() < 1.0e-6 ? basis(forward) : new Basis(forward, side.method_1029(), side.method_1029().method_1036(forward).method_1029());
        // Storing the side makes this method change state, so each call depends on the frame from
        // the previous render.
        state.lastSide = basis.side;
        class_243 center = reentryCenter(entity, state, tickDelta);
        // reentryCenter returns null for a held block whose anchor is stale, and finite() rejects
        // null as well.
        if (!finite(center)) return null;
        ReentryVisualGeometry.Extents extents;
        if (entity instanceof class_742 && isSuperflight(entity)) {
            // The size scale is floored at 0.05 so a tiny player still gets a usable shell; scale
            // 2 gives a 1.2 by 3.6 body.
            float scale = Math.max(0.05F, EntitySizeManager.scale(entity));
            extents = ReentryVisualGeometry.flightBody(0.6 * scale, 1.8 * scale);
        } else if (entity instanceof GrabbedBlockEntity thrown) {
            // Prefer the rendered flow bounds; fall back to the local block bounds.
            GrabbedBlockHandFeatureRenderer.FlowBounds flow = GrabbedBlockHandFeatureRenderer.flowBounds(thrown);
            if (flow != null) {
                center = flow.center();
                extents = new ReentryVisualGeometry.Extents(
                        flow.support(basis.forward), flow.support(basis.side), flow.support(basis.up));
            } else {
                class_238 local = GrabbedBlockHandFeatureRenderer.localBounds(thrown);
                // Shifts the center by how far the local bounds center sits from (0.5, 0.5, 0.5).
                center = center.method_1019(local.method_1005().method_1020(new class_243(0.5, 0.5, 0.5)));
                extents = new ReentryVisualGeometry.Extents(
                        boxSupport(local, basis.forward), boxSupport(local, basis.side), boxSupport(local, basis.up));
            }
        } else {
            extents = ReentryVisualGeometry.uprightBody(entity.method_17681(), entity.method_17682(), basis.forward, basis.side, basis.up);
        }
        // Radius is the larger crosswise extent, never below 0.16.
        double radius = Math.max(0.16, Math.max(extents.side(), extents.up()));
        return new VisualShape(center, basis, radius, extents.forward(), extents);
    }

    /** Support of a translated but unrotated block bounds along an arbitrary re-entry axis, plus a small margin. */
    private static double boxSupport(class_238 box, class_243 direction) {
        // Projects each axis's half-size onto the direction and sums them; a unit cube along (1,
        // 0, 0) gives 0.04 + 0.5 = 0.54, and along the normalized diagonal (0.707, 0.707, 0) it
        // gives 0.04 + 0.5 × 1.414 ≈ 0.747.
        return 0.04 + 0.5 * ((box.field_1320 - box.field_1323) * Math.abs(direction.field_1352)
                + (box.field_1325 - box.field_1322) * Math.abs(direction.field_1351)
                + (box.field_1324 - box.field_1321) * Math.abs(direction.field_1350));
    }

    private static boolean supportsReentry(class_1297 entity) {
        // Only class_1309 instances and grabbed blocks get shells; states for any other entity are
        // dropped in tick().
        return entity instanceof class_1309 || entity instanceof GrabbedBlockEntity;
    }

    private static boolean isSuperflight(class_1297 entity) {
        if (entity == null || entity.method_37908() == null) return false;
        // A grabbed block counts while it is thrown or while it still has heat left.
        if (entity instanceof GrabbedBlockEntity thrown) return thrown.isThrown() || thrown.getHeat() > 0F;
        return LaserVisionNetworking.isSprintFlight(LaserVisionClient.getFlightVisualMode(entity))
                || isStarlightSuperflight(entity)
                || JetstreakNetworking.isSprintFlight(JetstreakClient.getFlightVisualMode(entity))
                || StormfrontNetworking.isSprintFlight(StormfrontClient.getFlightVisualMode(entity));
    }

    private static boolean isGoldenBoyFlight(class_1297 entity) {
        // The Laser Vision flight mode alone is not enough; Golden Boy must also be active.
        return entity instanceof class_742 && GoldenBoyClient.active(entity)
                && LaserVisionNetworking.isSprintFlight(LaserVisionClient.getFlightVisualMode(entity));
    }

    private static boolean isStarlightSuperflight(class_1297 entity) {
        return entity != null && entity.method_37908() != null
                && StarlightNetworking.isSprintFlight(StarlightClient.getFlightVisualMode(entity));
    }

    /** Camera-attached motion streaks drawn during superflight. */
    private static void drawFirstPersonFlightLines(Matrix4f matrix, Matrix4f projection, class_4588 vertices, class_243 camera,
                                                   class_1309 flier, float time, float progress) {
        // Nothing is drawn before the buildup starts.
        if (progress <= 0F) return;
        Quaternionf cameraRotation = class_310.method_1551().field_1773.method_19418().method_23767();
        Vector3f f = cameraRotation.transform(new Vector3f(0F, 0F, 1F));
        Vector3f r = cameraRotation.transform(new Vector3f(1F, 0F, 0F));
        Vector3f u = cameraRotation.transform(new Vector3f(0F, 1F, 0F));
        class_243 forward = new class_243(f.x, f.y, f.z), right = new class_243(r.x, r.y, r.z), up = new class_243(u.x, u.y, u.z);
        // For a perspective projection, 1/m00 and 1/m11 are the horizontal and vertical half
        // extents of the view at unit distance, so lanes land near the screen edge for any field
        // of view or aspect ratio; the 0.01 floor avoids a division by zero.
        double halfWidth = 1D / Math.max(0.01, Math.abs(projection.m00())), halfHeight = 1D / Math.max(0.01, Math.abs(projection.m11()));
        double speed = finite(flier.method_18798()) ? flier.method_18798().method_1033() : 0D;
        // The streak cycle rate rises with speed: 0.035 per tick at rest, 0.455 at speed 5 or
        // more, and about 0.035 + 0.42 × 0.39 ≈ 0.20 at speed 2.5.
        double rate = 0.035D + 0.42D * Math.pow(class_3532.method_15350(speed / 5D, 0D, 1D), 1.35D);
        // Line count grows from 2 to 15 with progress; progress 0.494 gives 2 + round(6.42) = 8.
        int count = 2 + Math.round((FIRST_PERSON_MAX_LINES - 2) * progress);
        for (int i = 0; i < count; i++) {
            // A fixed per-line seed offset keeps the lines out of step, and t advances by rate
            // each tick.
            double seed = hash01(flier.method_5628() * 73 + i * 149), t = time * rate + seed * 19D + i * 0.137D;
            // Each time t crosses an integer a new generation starts, rehashing lane, radius,
            // length and rotation, so the line reappears elsewhere.
            int generation = (int) Math.floor(t); int hash = flier.method_5628() * 1009 + i * 9176 + generation * 6113;
            double lane = hash01(hash + 37), radiusSeed = hash01(hash + 271), phase = t - Math.floor(t);
            // Brightness follows sin(π × phase), so each streak fades in and out within its cycle.
            double grey = Math.sin(Math.PI * phase);
            // Lines are spread evenly around the screen, each jittered within 88% of its own
            // angular slot, and then the whole set is rotated by a per-generation offset.
            double baseAngle = i * (Math.PI * 2D / Math.max(1, count)) + (lane - 0.5D) * Math.PI * 2D / Math.max(1, count) * 0.88D;
            baseAngle += hash01(generation * 3571 + flier.method_5628()) * Math.PI * 2D;
            // Dividing by the larger of |cos| and |sin| moves the point from a circle onto a
            // square, so lanes follow the rectangular screen edge; at 45° the factor is 1 / 0.707
            // ≈ 1.41.
            double screenRadius = 0.2D + Math.sqrt(radiusSeed) * 0.9D, cosine = Math.cos(baseAngle), sine = Math.sin(baseAngle), edge = Math.max(Math.abs(cosine), Math.abs(sine));
            class_243 screenLane = right.method_1021(cosine / edge * screenRadius * halfWidth * 1.8D).method_1019(up.method_1021(sine / edge * screenRadius * halfHeight * 1.8D));
            // Depth runs from 3.8 at phase 0 down to 0.25 at phase 1, so streaks rush toward the
            // camera over each cycle.
            double depth = 3.8D - phase * 3.55D;
            class_243 head = camera.method_1019(forward.method_1021(depth)).method_1019(screenLane);
            double intrinsicLength = 0.34D + hash01(hash + 887) * (0.54D + progress * 0.82D);
            // The tail lies farther ahead of the camera than the head.
            class_243 tail = head.method_1019(forward.method_1021(intrinsicLength));
            // Example: progress 1 at peak brightness gives round(136 × 0.5) = 68; streaks with
            // alpha 4 or less are skipped.
            int alpha = Math.round((38F + progress * 98F) * (float) grey * 0.5F);
            if (alpha <= 4) continue;
            // Colors use the target heat, not the eased intensity.
            int color = aerodynamicLineColor(reentryHeat(flier), i);
            drawBillboardSegment(matrix, vertices, camera, head, tail, 0.012D + progress * 0.014D, color, alpha);
        }
    }

    private static void drawStarlightHandTrails(Matrix4f matrix, class_4588 vertices, class_243 camera, boolean firstPerson, float detail) {
        class_310 client = class_310.method_1551();
        // A detail of 0.5 draws every second point pair, while full detail draws every pair.
        int stride = detail < 0.75F ? 2 : 1;
        for (Map.Entry<Integer, StarlightHandTrailState> entry : STARLIGHT_HAND_TRAILS.entrySet()) {
            class_1297 entity = client.field_1687.method_8469(entry.getKey());
            StarlightHandTrailState state = entry.getValue();
            // The local player's own trails are hidden in first person.
            if (!(entity instanceof class_742 player) || state.inactiveTicks > STARLIGHT_HAND_TRAIL_FADE_TICKS
                    || (firstPerson && player == client.field_1724)) continue;
            // The fade runs from 1 at 0 inactive ticks down to 1/11 ≈ 0.09 at the tenth.
            float fade = 1F - state.inactiveTicks / (float) (STARLIGHT_HAND_TRAIL_FADE_TICKS + 1);
            drawStarlightHandTrail(matrix, vertices, camera, state.left, stride, fade);
            drawStarlightHandTrail(matrix, vertices, camera, state.right, stride, fade);
        }
    }

    private static void drawStarlightHandTrail(Matrix4f matrix, class_4588 vertices, class_243 camera, Deque<class_243> trail, int stride, float trailFade) {
        List<class_243> points = new ArrayList<>(trail);
        if (points.size() < 2) return;
        // With stride 2 the loop pairs points 0–2, 2–4 and so on; a trailing point with no full
        // stride after it is left out.
        for (int i = 0; i + stride < points.size(); i += stride) {
            class_243 tail = points.get(i), head = points.get(Math.min(points.size() - 1, i + stride));
            // Age grows from oldest to newest: alphaCurve is full from age 0.74, and tipFade pulls
            // the newest third back toward 0. With 13 points, i = 11 gives age 0.923, tipFade
            // 0.226 and, at full trailFade, alpha round(150 × 0.226) = 34.
            float age = (i + 1F) / points.size();
            float alphaCurve = class_3532.method_15363(age * 1.35F, 0F, 1F);
            float tipFade = 1F - class_3532.method_15363((age - 0.66F) / 0.34F, 0F, 1F);
            float fade = alphaCurve * tipFade * trailFade;
            int alpha = Math.round((42F + alphaCurve * 108F) * fade);
            double width = (0.026D + alphaCurve * 0.042D) * (0.58D + tipFade * 0.42D) * trailFade;
            // A wide gold pass is drawn first, then a pale core at 42% of the width with 48 more
            // alpha, capped at 225.
            drawBillboardSegment(matrix, vertices, camera, head, tail, width, 0xFFD84A, alpha);
            drawBillboardSegment(matrix, vertices, camera, head, tail, width * 0.42D, 0xFFFFF0, Math.min(225, alpha + 48));
        }
    }

    /**
     * Even and odd lines alternate between two hot tints; because heat × 1.25 is clamped, the
     * blend is fully hot from heat 0.8, and lines with no heat keep the pale tint.
     */
    private static int aerodynamicLineColor(float reentryHeat, int lineIndex) {
        float heat = class_3532.method_15363(reentryHeat, 0F, 1F);
        if (heat <= 0.001F) return 0xFFF4DB;
        int hot = lineIndex % 2 == 0 ? 0xFF9A3D : 0xE85A16;
        return blendColor(0xFFF4DB, hot, class_3532.method_15363(heat * 1.25F, 0F, 1F));
    }

    /**
     * Linear per-channel blend on packed RGB; 0xFFF4DB toward 0xFF9A3D at 0.5 gives red 255, green
     * 244 + (154 − 244) × 0.5 = 199 and blue 219 + (61 − 219) × 0.5 = 140.
     */
    private static int blendColor(int cool, int hot, float amount) {
        int red = Math.round(((cool >> 16) & 255) + (((hot >> 16) & 255) - ((cool >> 16) & 255)) * amount);
        int green = Math.round(((cool >> 8) & 255) + (((hot >> 8) & 255) - ((cool >> 8) & 255)) * amount);
        int blue = Math.round((cool & 255) + ((hot & 255) - (cool & 255)) * amount);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Draws a flat ribbon from head to tail that turns to face the camera; width acts as a
     * half-width, because the quad spans side on both sides of the axis.
     */
    private static void drawBillboardSegment(Matrix4f matrix, class_4588 vertices, class_243 camera, class_243 head, class_243 tail,
                                             double width, int rgb, int alpha) {
        class_243 axis = tail.method_1020(head);
        if (axis.method_1027() < 1.0e-8) return;
        class_243 mid = head.method_1019(tail).method_1021(0.5D);
        // Fall back to a world-up side vector when the camera-facing side degenerates.
        class_243 side = axis.method_1029().method_1036(camera.method_1020(mid).method_1029());
        if (side.method_1027() < 1.0e-8) side = axis.method_1029().method_1036(new class_243(0D, 1D, 0D));
        if (side.method_1027() < 1.0e-8) return;
        side = side.method_1029().method_1021(width);
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        // Corners are made relative to the camera position before they are emitted.
        quad(matrix, vertices, head.method_1019(side).method_1020(camera), tail.method_1019(side).method_1020(camera), tail.method_1020(side).method_1020(camera), head.method_1020(side).method_1020(camera), r, g, b, alpha);
    }

    /**
     * Deterministic integer hash mapped to [0, 1): the value is widened to long and bit-mixed,
     * then its low 24 bits are divided by 2^24, so results step in units of 1/16777216.
     */
    private static double hash01(int value) {
        long x = value * 0x9E3779B97F4A7C15L; x ^= x >>> 30; x *= 0xBF58476D1CE4E5B9L;
        x ^= x >>> 27; x *= 0x94D049BB133111EBL; x ^= x >>> 31;
        return (x & 0xFFFFFFL) / (double) 0x1000000L;
    }

    /**
     * HUD pass that tints the screen with an additive vignette while the local player superflies
     * in first person, unless the laser overlay is showing.
     */
    private static void renderFirstPersonOverlay(class_332 context, float tickDelta) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || !client.field_1690.method_31044().method_31034()
                || !isSuperflight(client.field_1724) || LaserVisionClient.isLocalLaserOverlayActive()) return;
        // Uses the eased intensity scaled by the configured multiplier, so the tint fades in and
        // out with the shell.
        float strength = intensity(client.field_1724) * VisualEffectsConfig.get().aerodynamicVfxMultiplier();
        if (strength <= 0.01F) return;
        // Blue only rises above strength 0.55: strength 1 gives (1, 0.66, 0.215) at alpha 0.36,
        // and strength 0.5 gives (1, 0.42, 0.015) at alpha 0.21.
        float hot = class_3532.method_15363((strength - 0.55F) / 0.45F, 0F, 1F);
        float red = 1.0F;
        float green = 0.18F + strength * 0.48F;
        float blue = 0.015F + hot * 0.20F;
        float alpha = 0.06F + strength * 0.30F;
        // Depth testing and depth writes are off and blending is additive (source alpha, one), so
        // the vignette brightens what lies under it; these states are restored after drawing.
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.blendFunc(com.mojang.blaze3d.platform.GlStateManager.class_4535.SRC_ALPHA, com.mojang.blaze3d.platform.GlStateManager.class_4534.ONE);
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(red, green, blue, alpha);
        context.method_25291(new class_2960("textures/misc/vignette.png"), 0, 0, -90, 0F, 0F,
                context.method_51421(), context.method_51443(), context.method_51421(), context.method_51443());
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
    }

    /**
     * Builds an orthonormal frame from forward alone; the helper axis switches to x when |y| >
     * 0.92 (within about 23° of vertical), so the cross product never nearly vanishes.
     */
    private static Basis basis(class_243 forward) {
        class_243 horizontal = Math.abs(forward.field_1351) > 0.92 ? new class_243(1, 0, 0) : new class_243(0, 1, 0);
        class_243 side = forward.method_1036(horizontal).method_1029();
        class_243 up = side.method_1036(forward).method_1029();
        return new Basis(forward, side, up);
    }

    /**
     * Emits the four corners and then the same corners in reverse order, so the quad shows from
     * both sides even with back-face culling.
     */
    private static void quad(Matrix4f matrix, class_4588 vertices, class_243 a, class_243 b, class_243 c, class_243 d, int red, int green, int blue, int alpha) {
        vertex(matrix, vertices, a, red, green, blue, alpha); vertex(matrix, vertices, b, red, green, blue, alpha);
        vertex(matrix, vertices, c, red, green, blue, alpha); vertex(matrix, vertices, d, red, green, blue, alpha);
        vertex(matrix, vertices, d, red, green, blue, alpha); vertex(matrix, vertices, c, red, green, blue, alpha); vertex(matrix, vertices, b, red, green, blue, alpha); vertex(matrix, vertices, a, red, green, blue, alpha);
    }

    private static void vertex(Matrix4f matrix, class_4588 vertices, class_243 point, int red, int green, int blue, int alpha) {
        // Alpha is clamped to 0..255 here, so callers may pass values such as alpha + 48 without
        // checking.
        vertices.method_22918(matrix, (float) point.field_1352, (float) point.field_1351, (float) point.field_1350).method_1336(red, green, blue, class_3532.method_15340(alpha, 0, 255)).method_1344();
    }

    /**
     * Also rejects null, so callers can pass vectors that may be missing.
     */
    private static boolean finite(class_243 v) { return v != null && Double.isFinite(v.field_1352) && Double.isFinite(v.field_1351) && Double.isFinite(v.field_1350); }

    /**
     * Eased intensity and direction are what gets drawn; the targets come from packets or Golden
     * Boy flight; expiresAt is the world tick after which the target is zeroed; lastHeldAnchor,
     * its age and lastSide carry frame-to-frame continuity for reentryCenter and visualShape.
     */
    @Environment(EnvType.CLIENT) private static final class State {
        private float intensity, targetIntensity; private class_243 direction = class_243.field_1353, targetDirection = class_243.field_1353;
        private long expiresAt; private boolean goldenBoyFlightVisual, aTrainSprintTrail;
        private class_243 lastHeldAnchor; private int lastHeldAnchorAge = Integer.MIN_VALUE; private class_243 lastSide;
        private final LegacyReentryRenderer.State legacy = new LegacyReentryRenderer.State();
    }
    /**
     * Both hand deques hold points from oldest to newest; inactiveTicks counts ticks since the
     * player was last seen in Starlight flight.
     */
    @Environment(EnvType.CLIENT) private static final class StarlightHandTrailState {
        private final Deque<class_243> left = new ArrayDeque<>();
        private final Deque<class_243> right = new ArrayDeque<>();
        private int inactiveTicks;
    }
    @Environment(EnvType.CLIENT) private record Basis(class_243 forward, class_243 side, class_243 up) {}
    /** Center, stabilized local frame and extents used by the re-entry shell. */
    @Environment(EnvType.CLIENT) private record VisualShape(class_243 center, Basis basis, double radius, double forwardExtent,
                                                             ReentryVisualGeometry.Extents extents) {}
    /**
     * Pairs a candidate with its camera distance for the per-frame sort and cap.
     */
    @Environment(EnvType.CLIENT) private record Renderable(class_1297 entity, State state, VisualShape shape, double distance) {}
}
