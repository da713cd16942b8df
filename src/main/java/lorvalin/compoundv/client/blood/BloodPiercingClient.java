/*
 * Mirrors the blood piercing ability on the client. A packet handler stores each caster's phase,
 * compression, path and offsets in a per-entity Visual. The end-of-tick handler ages and expires
 * those visuals and spawns fragments where the beam touches blocks or entities. The last
 * world-render pass draws orbs, beams, release and impact effects, then the surface decals. Packet
 * data reaches the client thread through client.execute before accept writes the static maps, and
 * every map is cleared on disconnect and whenever the client has no world.
 */
package lorvalin.compoundv.client.blood;

import lorvalin.compoundv.blood.BloodManipulationNetworking;
import lorvalin.compoundv.blood.BloodPiercingAbilityState;
import lorvalin.compoundv.blood.BloodPiercingAim;
import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.effect.PhysicalBloodEffectClient;
import lorvalin.compoundv.client.render.BeamRenderLayers;
import lorvalin.compoundv.client.render.ChargedOrbRenderer;
import lorvalin.compoundv.client.render.FiskBeamExperiment;
import lorvalin.compoundv.client.render.OrbConvergenceEffect;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.laser.BeamPenetrationTracer;
import lorvalin.compoundv.laser.LaserImpactType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1058;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_761;

import org.joml.Matrix4f;

/** Client-side visuals for the blood piercing orb, pulse, release and beam. */
@Environment(EnvType.CLIENT)
public final class BloodPiercingClient {
    /**
     * Cap on block boundaries traced along one path per tick, passed straight to the tracer.
     */
    private static final int MAX_BLOCK_BOUNDARIES = 96;
    /**
     * Entities past this count are dropped after sorting by position along the path, so the
     * nearest hits are the ones kept.
     */
    private static final int MAX_ENTITY_INTERSECTIONS = 16;
    /**
     * Sustained beams re-emit fragments at one contact at most once per this many ticks; the same
     * value divides the time that varies the effect seed.
     */
    private static final int SUSTAINED_CONTACT_INTERVAL_TICKS = 4;
    /**
     * A separate, slower throttle for impact bursts at one contact while a beam is sustained.
     */
    private static final int SUSTAINED_IMPACT_BURST_INTERVAL_TICKS = 12;
    private static final int BLOCK_FRAGMENT_COUNT = 5;
    private static final int ENTITY_FRAGMENT_COUNT = 8;
    /**
     * Length of the release flash; releaseAge starts at this value, so a new Visual shows no
     * release until beginRelease sets it to zero.
     */
    private static final int RELEASE_EFFECT_TICKS = 7;
    private static final int IMPACT_EFFECT_TICKS = 14;
    /**
     * Decals fade linearly over this age and are removed from the map once they reach it.
     */
    private static final int SURFACE_MARK_LIFETIME_TICKS = 100;
    /**
     * Most decals kept at once; beyond it the least recently refreshed marks are evicted.
     */
    private static final int SURFACE_MARK_LIMIT = 1024;
    /**
     * Positions are multiplied by this and rounded to build decal keys, so hits within about one
     * eighteenth of a block on the same face share a mark.
     */
    private static final double SURFACE_MARK_KEY_SCALE = 18.0;

    /**
     * Per-caster beam state keyed by entity id, written by accept, aged by tick and read by
     * render.
     */
    private static final Map<Integer, Visual> VISUALS = new HashMap<>();
    /**
     * Convergence effect per caster id, present only while the orb is fed or finishing its
     * convergence.
     */
    private static final Map<Integer, OrbConvergenceEffect> CONVERGENCE = new HashMap<>();
    /**
     * Insertion-ordered, so the first key is the least recently refreshed mark, which is the one
     * the size cap evicts.
     */
    private static final LinkedHashMap<SurfaceMarkKey, SurfaceMark> SURFACE_MARKS = new LinkedHashMap<>();

    private BloodPiercingClient() {
    }

    /** Charge progress for the HUD, or -1 when no orb is active for the entity. */
    public static float chargeHudProgress(class_1297 entity) {
        // A null entity, an entity with no visual, or a visual outside the orb phases all give -1,
        // and the eased compression is clamped into 0..1 before it is shown.
        Visual visual = entity == null ? null : VISUALS.get(entity.method_5628());
        return visual != null && isOrbPhase(visual.phase)
                ? class_3532.method_15363(visual.displayedCompression, 0.0F, 1.0F)
                : -1.0F;
    }

    /**
     * Connects the static maps to the packet, tick, render and disconnect events; call it once
     * during client initialization.
     */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(BloodManipulationNetworking.PIERCING_VISUAL_PACKET,
            (client, handler, buffer, sender) -> {
                // Fields must be read in exactly the order they were written; reading one out of
                // order shifts every later field in the packet.
                int caster = buffer.method_10816();
                int ordinal = buffer.readUnsignedByte();
                float compression = buffer.readFloat();
                class_243 origin = readVec(buffer);
                class_243 beamEnd = readVec(buffer);
                long seed = buffer.readLong();
                int impactOrdinal = buffer.readUnsignedByte();
                double radius = buffer.readDouble();
                double forward = buffer.readDouble();
                double height = buffer.readDouble();
                boolean convergence = buffer.readBoolean();
                // The point count is clamped to 0..64, so a bad count cannot make the loop below
                // read or allocate without limit.
                int pathCount = class_3532.method_15340(buffer.method_10816(), 0, 64);
                List<class_243> path = new ArrayList<>(Math.max(2, pathCount));
                for (int i = 0; i < pathCount; i++) {
                    // Each path point arrives as three floats offset from origin, and adding them
                    // to origin turns them back into world positions.
                    path.add(origin.method_1031(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
                }
                // Fewer than two points cannot form a line, so the path falls back to the straight
                // segment from origin to beamEnd.
                if (path.size() < 2) {
                    path = List.of(origin, beamEnd);
                }
                // Copied into an effectively final local so the lambda below can capture it.
                List<class_243> receivedPath = path;
                // Fabric runs this receiver off the main client thread, so the map updates are
                // deferred to that thread through execute.
                client.execute(() -> accept(caster, ordinal, compression, origin, beamEnd, receivedPath,
                    seed, impactOrdinal, radius, forward, height, convergence));
            });

        // tick runs after each client tick; render runs in the LAST world-render stage with the
        // frame's tickDelta and the camera position.
        ClientTickEvents.END_CLIENT_TICK.register(BloodPiercingClient::tick);
        WorldRenderEvents.LAST.register(context -> render(context.tickDelta(),
            context.camera().method_19326(), context.matrixStack(), context.consumers()));
        // Clearing on disconnect stops entity ids on one server from matching visuals left over
        // from another.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            VISUALS.clear();
            CONVERGENCE.clear();
            SURFACE_MARKS.clear();
        });
    }

    private static void accept(int caster, int ordinal, float compression, class_243 origin,
            class_243 beamEnd, List<class_243> path, long seed, int impactOrdinal, double radius,
            double forward, double height, boolean feed) {
        // The ordinal is clamped into the enum's range, so an unknown value maps to the first or
        // last state rather than throwing.
        BloodPiercingAbilityState phase = BloodPiercingAbilityState.values()[
            class_3532.method_15340(ordinal, 0, BloodPiercingAbilityState.values().length - 1)];

        // A firing visual starts a fade so its last drawn beam shrinks away; a visual in any other
        // phase, or a missing one, is removed at once, and convergence is dropped either way.
        if (phase == BloodPiercingAbilityState.IDLE || phase == BloodPiercingAbilityState.CANCELLING) {
            Visual removed = VISUALS.get(caster);
            if (removed != null && removed.isFiringPhase()) {
                removed.beginFade((long)SandevistanClient.visualTimeAt(removed.targetOrigin, 0.0F));
            } else {
                VISUALS.remove(caster);
            }
            CONVERGENCE.remove(caster);
            return;
        }

        // A first packet creates the visual with equal previous and target states, so its first
        // frame has nothing to blend from.
        Visual visual = VISUALS.computeIfAbsent(caster, ignored -> new Visual(origin, beamEnd));
        // Any live packet revives a fading visual, so a quick restart reuses the same entry.
        visual.cancelFade();
        BloodPiercingAbilityState previousPhase = visual.phase;
        LaserImpactType previousImpact = visual.impact;
        // Moving between orb phases keeps age, so the orb's materialization ramp in render does
        // not restart. Any other phase change resets age and forgets past contacts, so the new
        // shot emits fresh sprays.
        boolean orbContinuation = isOrbPhase(visual.phase) && isOrbPhase(phase);
        if (visual.phase != phase && !orbContinuation) {
            visual.age = 0.0F;
            visual.clearPenetrationHistory();
        }
        visual.phase = phase;
        // The old targets move into the previous slots, so render can blend from the last packet
        // to this one across the tick.
        visual.previousOrigin = visual.targetOrigin;
        visual.previousEnd = visual.targetEnd;
        visual.targetOrigin = origin;
        visual.targetEnd = beamEnd;
        visual.previousPath = visual.targetPath;
        // Non-finite points are dropped, and if fewer than two remain the straight
        // origin-to-beamEnd segment is used.
        visual.targetPath = sanitizePath(path, origin, beamEnd);
        visual.targetCompression = class_3532.method_15363(compression, 0.0F, 1.0F);
        visual.seed = seed;
        LaserImpactType[] impacts = LaserImpactType.values();
        visual.impact = impacts[class_3532.method_15340(impactOrdinal, 0, impacts.length - 1)];
        // The radius gets a small positive floor, the forward offset is kept non-negative and the
        // height fraction is clamped to 0..1.
        visual.radius = (float)Math.max(0.001, radius);
        visual.forwardOffset = Math.max(0.0, forward);
        visual.heightFraction = class_3532.method_15350(height, 0.0, 1.0);
        visual.reserveFeed = feed;
        // Another packet must arrive within this many local ticks or tick expires the visual;
        // pulses get the shorter window.
        visual.timeout = phase == BloodPiercingAbilityState.PULSE_FIRING ? 3.0F : 8.0F;
        // True only on the packet that first switches from a non-firing phase into pulse or beam,
        // so the release spray and convergence release happen once per shot.
        boolean enteredFiring = !isFiringPhase(previousPhase) && isFiringPhase(phase);
        class_310 client = class_310.method_1551();
        if (enteredFiring) {
            class_1309 casterEntity = client.field_1687 == null
                ? null
                : client.field_1687.method_8469(caster) instanceof class_1309 living ? living : null;
            // When the caster entity is loaded, the release starts at the orb anchor from its
            // current aim, lining up with the orb render draws; otherwise the packet origin is
            // used.
            class_243 releaseOrigin = casterEntity == null
                ? origin
                : getOrbAnchor(casterEntity, 1.0F, visual.forwardOffset, visual.heightFraction);
            // If beamEnd equals origin, the direction falls back to the caster's aim, or to
            // (0,0,1) when there is no caster.
            class_243 fallback = casterEntity == null
                ? new class_243(0.0, 0.0, 1.0)
                : getAimDirection(casterEntity, 1.0F);
            class_243 direction = normalized(beamEnd.method_1020(origin), fallback);
            visual.beginRelease(releaseOrigin, direction);
            spawnReleaseSpray(client.field_1687, releaseOrigin, direction, seed);
        }
        // A clash burst fires once, on the packet where the impact type changes to CLASH, at
        // beamEnd and facing back toward origin.
        if (visual.impact == LaserImpactType.CLASH
            && previousImpact != LaserImpactType.CLASH) {
            long now = (long)SandevistanClient.visualTimeAt(beamEnd, 0.0F);
            visual.addImpactBurst(new ImpactContactKey("clash", false), beamEnd,
                normalized(origin.method_1020(beamEnd), new class_243(0.0, 1.0, 0.0)), now, true,
                seed ^ 0x6C415348L);
        }
        // Same phase rules as tickConvergence: fed compression creates or charges the effect,
        // compression without feed removes it, the holding orb phases complete convergence, the
        // first firing packet releases it, and any other phase drops it.
        if (phase == BloodPiercingAbilityState.COMPRESSING && feed) {
            CONVERGENCE.computeIfAbsent(caster, ignored -> new OrbConvergenceEffect())
                .charge(visual.targetCompression, 0x730013, 0xA81529);
        } else if (phase == BloodPiercingAbilityState.COMPRESSING) {
            CONVERGENCE.remove(caster);
        } else if (phase == BloodPiercingAbilityState.STALLED
            || phase == BloodPiercingAbilityState.READY
            || phase == BloodPiercingAbilityState.RELEASE_WINDUP) {
            OrbConvergenceEffect effect = CONVERGENCE.get(caster);
            if (effect != null) {
                effect.completeConvergence();
            }
        } else if (isFiringPhase(phase)) {
            OrbConvergenceEffect effect = CONVERGENCE.get(caster);
            if (enteredFiring && effect != null) {
                effect.release(client);
            }
        } else {
            CONVERGENCE.remove(caster);
        }
    }

    /**
     * With no world loaded every map is cleared, so nothing from a previous world lingers.
     */
    private static void tick(class_310 client) {
        if (client.field_1687 == null) {
            VISUALS.clear();
            CONVERGENCE.clear();
            SURFACE_MARKS.clear();
            return;
        }
        // Decal age is measured by SandevistanClient at each mark's position from its refresh
        // time, not by a global tick count.
        SURFACE_MARKS.entrySet().removeIf(entry -> SandevistanClient.visualAgeAt(entry.getValue().position,
            entry.getValue().refreshedAt, 0.0F) >= SURFACE_MARK_LIFETIME_TICKS);
        Iterator<Map.Entry<Integer, Visual>> iterator = VISUALS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Visual visual = entry.getValue();
            // Every step below advances by the time scale sampled at the origin's X and Z rather
            // than by a fixed one per tick.
            float localScale = SandevistanClient.timeScaleAt(visual.targetOrigin.field_1352,
                visual.targetOrigin.field_1350);
            // Release and impact ages advance even while fading, so bursts play out during the
            // fade.
            visual.tickEffects(localScale);
            // A fading visual skips timeout, compression and contacts, and is removed once its
            // fade scale reaches zero, FADE_TICKS after the fade began.
            if (visual.fading) {
                float fade = visual.fadeScale(SandevistanClient.visualTimeAt(visual.targetOrigin, 0.0F));
                if (fade <= 0.0F) iterator.remove();
                continue;
            }
            // Example: a pulse timeout of 3 at scale 1 runs out on the third tick without a fresh
            // packet; at scale 0.5 it lasts six ticks.
            visual.timeout -= localScale;
            if (visual.timeout <= 0.0F) {
                // Firing visuals fade out; orb and other visuals are removed at once together with
                // their convergence effect.
                if (visual.isFiringPhase()) {
                    visual.beginFade((long)SandevistanClient.visualTimeAt(visual.targetOrigin, 0.0F));
                } else {
                    iterator.remove();
                    CONVERGENCE.remove(entry.getKey());
                }
                continue;
            }
            visual.age += localScale;
            // Exponential easing: each tick closes a fraction of 1 - 0.55^scale of the remaining
            // gap. At scale 1, going from 0 toward 1, the value becomes 0.45, then 0.6975, then
            // about 0.83.
            visual.displayedCompression += (visual.targetCompression - visual.displayedCompression)
                * (float)(1.0 - Math.pow(0.55, localScale));
            tickConvergence(client, entry.getKey(), visual);
            // Contact sprays run only on ticks that SandevistanClient reports as advancing at the
            // origin, not on every call.
            boolean clientHasTicked = SandevistanClient.shouldAdvanceAt(visual.targetOrigin.field_1352,
                visual.targetOrigin.field_1350);
            if (clientHasTicked) {
                tickPenetrationEffects(client, entry.getKey(), visual);
            }
        }
    }

    /**
     * Keeps the convergence effect anchored to the caster's orb with the same phase rules as
     * accept, then ticks it and removes it once it reports done.
     */
    private static void tickConvergence(class_310 client, int caster, Visual visual) {
        class_1309 casterEntity = client.field_1687.method_8469(caster) instanceof class_1309 living ? living : null;
        OrbConvergenceEffect effect = CONVERGENCE.get(caster);
        // Without a loaded caster, the last packet origin serves as the anchor.
        class_243 anchor = casterEntity == null
            ? visual.targetOrigin
            : getOrbAnchor(casterEntity, 1.0F, visual.forwardOffset, visual.heightFraction);
        if (visual.phase == BloodPiercingAbilityState.COMPRESSING && visual.reserveFeed) {
            effect = CONVERGENCE.computeIfAbsent(caster, ignored -> new OrbConvergenceEffect());
            effect.charge(visual.targetCompression, 0x730013, 0xA81529);
        } else if (visual.phase == BloodPiercingAbilityState.COMPRESSING) {
            CONVERGENCE.remove(caster);
            return;
        } else if (visual.phase == BloodPiercingAbilityState.STALLED
            || visual.phase == BloodPiercingAbilityState.READY
            || visual.phase == BloodPiercingAbilityState.RELEASE_WINDUP) {
            // In the holding and firing phases an existing effect is kept and ticked, but this
            // method never creates one there.
            if (effect == null) return;
            effect.completeConvergence();
        } else if (isFiringPhase(visual.phase)) {
            if (effect == null) return;
        } else {
            CONVERGENCE.remove(caster);
            return;
        }
        // Reached only with a non-null effect, because every branch that could leave it null
        // returns first.
        effect.tick(client, anchor);
        if (effect.isDone()) CONVERGENCE.remove(caster);
    }

    /**
     * Spawns fragments and impact bursts where the current target path crosses block faces or
     * living entities, once per contact per shot for pulses and throttled for beams.
     */
    private static void tickPenetrationEffects(class_310 client, int caster, Visual visual) {
        if (visual.phase != BloodPiercingAbilityState.PULSE_FIRING
                && visual.phase != BloodPiercingAbilityState.BEAM_FIRING) {
            return;
        }
        class_1309 casterEntity = client.field_1687.method_8469(caster) instanceof class_1309 living ? living : null;
        // Nothing is traced while the caster is not loaded on this client or the path has fewer
        // than two points.
        if (casterEntity == null || visual.targetPath.size() < 2) return;

        long now = (long)SandevistanClient.visualTimeAt(visual.targetOrigin, 0.0F);
        boolean sustained = visual.phase == BloodPiercingAbilityState.BEAM_FIRING;
        // Every traced boundary refreshes its decal even when shouldEmit suppresses the spray, so
        // a held beam keeps its marks from expiring.
        for (PathBoundary contact : tracePathBoundaries(client.field_1687, casterEntity, visual.targetPath,
                MAX_BLOCK_BOUNDARIES)) {
            BeamPenetrationTracer.Boundary boundary = contact.boundary();
            addSurfaceMark(boundary.position(), boundary.normal(), visual.radius, visual.seed, now);
            SurfaceContactKey key = new SurfaceContactKey(boundary.blockPos(), boundary.entry());
            if (!shouldEmit(visual, key, sustained, now)) continue;
            // For beams the seed changes every SUSTAINED_CONTACT_INTERVAL_TICKS through now / 4,
            // so repeated sprays differ; pulses use 0, so a contact's spray depends only on the
            // shot seed and key.
            long seed = effectSeed(visual, key, sustained ? now / SUSTAINED_CONTACT_INTERVAL_TICKS : 0L);
            spawnSurfaceSpray(client.field_1687, boundary.position(), boundary.normal(), contact.direction(),
                BLOCK_FRAGMENT_COUNT, seed);
            visual.addImpactBurst(new ImpactContactKey(key, boundary.entry()), boundary.position(),
                boundary.normal(), now, sustained, seed);
        }

        // Each entity gets an entry spray facing back along the beam and an exit spray facing
        // forward, each with its own seed, and one burst on each side told apart by the boolean.
        for (EntityIntersection intersection : collectEntityIntersections(client.field_1687, caster,
                visual.targetPath, visual.radius)) {
            class_243 direction = intersection.direction();
            EntityContactKey key = new EntityContactKey(intersection.entity().method_5667());
            if (!shouldEmit(visual, key, sustained, now)) continue;
            long entrySeed = effectSeed(visual, key, sustained ? now / SUSTAINED_CONTACT_INTERVAL_TICKS : 0L);
            // XOR with a constant keeps the exit seed different from the entry seed for the same
            // contact and time.
            long exitSeed = effectSeed(visual, key,
                (sustained ? now / SUSTAINED_CONTACT_INTERVAL_TICKS : 0L) ^ 0x51EDL);
            spawnSurfaceSpray(client.field_1687, intersection.entry(), direction.method_1021(-1.0), direction,
                ENTITY_FRAGMENT_COUNT, entrySeed);
            spawnSurfaceSpray(client.field_1687, intersection.exit(), direction, direction,
                ENTITY_FRAGMENT_COUNT, exitSeed);
            visual.addImpactBurst(new ImpactContactKey(key, false), intersection.entry(),
                direction.method_1021(-1.0), now, sustained, entrySeed);
            visual.addImpactBurst(new ImpactContactKey(key, true), intersection.exit(), direction,
                now, sustained, exitSeed);
        }

        // Contacts not re-emitted for more than 8 ticks are forgotten, so the throttle map keeps
        // only contacts the beam still touches.
        if (sustained) {
            visual.sustainedContactTicks.entrySet().removeIf(contact -> now - contact.getValue() >
                SUSTAINED_CONTACT_INTERVAL_TICKS * 2L);
        }
    }

    /**
     * Pairs each tracer boundary with the direction of the path segment nearest to it, because a
     * bent path has no single direction.
     */
    private static List<PathBoundary> tracePathBoundaries(class_638 world, class_1297 caster,
            List<class_243> path, int maximumBoundaries) {
        List<PathBoundary> result = new ArrayList<>();
        List<BeamPenetrationTracer.Boundary> boundaries = BeamPenetrationTracer.tracePath(world, caster, path,
            maximumBoundaries);
        for (BeamPenetrationTracer.Boundary boundary : boundaries) {
            result.add(new PathBoundary(boundary, directionAt(path, boundary.position())));
        }
        return result;
    }

    /**
     * Projects position onto each usable segment, clamped to its ends, and returns the unit
     * direction of the closest segment, or (0,0,1) if none is usable. Example: for segment (0,0,0)
     * to (4,0,0) and position (1,2,0), t is 0.25 and distance is measured to (1,0,0).
     */
    private static class_243 directionAt(List<class_243> path, class_243 position) {
        double closest = Double.POSITIVE_INFINITY;
        class_243 result = new class_243(0.0, 0.0, 1.0);
        for (int i = 0; i < path.size() - 1; i++) {
            class_243 start = path.get(i);
            class_243 end = path.get(i + 1);
            class_243 delta = end.method_1020(start);
            double lengthSquared = delta.method_1027();
            // Segments shorter than about 1e-5 blocks are skipped to avoid dividing by a near-zero
            // length.
            if (lengthSquared < 1.0e-10) continue;
            double t = class_3532.method_15350(position.method_1020(start).method_1026(delta) / lengthSquared,
                0.0, 1.0);
            double distance = start.method_1019(delta.method_1021(t)).method_1025(position);
            if (distance < closest) {
                closest = distance;
                result = delta.method_1029();
            }
        }
        return result;
    }

    /**
     * For pulses a contact emits only the first time it is added to the per-shot sets, which
     * clearPenetrationHistory empties on a phase change. For beams it emits when new or when last
     * emitted at least 4 ticks ago; last at 7, now 10 gives false and now 11 gives true. Any key
     * that is not a SurfaceContactKey must be an EntityContactKey.
     */
    private static boolean shouldEmit(Visual visual, Object key, boolean sustained, long now) {
        if (!sustained) {
            return key instanceof SurfaceContactKey surface
                ? visual.pulseSurfaceContacts.add(surface)
                : visual.pulseEntityContacts.add(((EntityContactKey)key).uuid());
        }
        Long previous = visual.sustainedContactTicks.get(key);
        if (previous != null && now - previous < SUSTAINED_CONTACT_INTERVAL_TICKS) return false;
        visual.sustainedContactTicks.put(key, now);
        return true;
    }

    /**
     * Returns living entities whose boxes, grown by the beam radius, the path crosses, ordered by
     * where along the path each is first entered and capped at 16.
     */
    private static List<EntityIntersection> collectEntityIntersections(class_638 world, int casterId,
            List<class_243> path, float radius) {
        if (path.size() < 2) return List.of();
        // The query box covers the whole path grown by at least one block, so every entity near
        // any segment is a candidate before the exact per-segment test.
        class_238 bounds = pathBounds(path).method_1014(Math.max(1.0, radius + 0.5));
        List<class_1309> entities = world.method_8390(class_1309.class, bounds,
            entity -> entity.method_5628() != casterId && entity.method_5805() && !entity.method_7325());
        List<EntityIntersection> result = new ArrayList<>();
        for (class_1309 entity : entities) {
            for (int i = 0; i < path.size() - 1; i++) {
                class_243 start = path.get(i);
                class_243 end = path.get(i + 1);
                // Growing each box by the radius means a beam of that radius counts as touching
                // when its centre line enters the grown box.
                LineBoxIntersection intersection = intersectExpandedBox(start, end,
                    entity.method_5829().method_1014(radius));
                if (intersection != null) {
                    class_243 direction = normalized(end.method_1020(start), new class_243(0.0, 0.0, 1.0));
                    result.add(new EntityIntersection(entity, intersection.entry(), intersection.exit(),
                        i + intersection.entryT(), direction));
                    // Only the first segment that hits an entity is recorded, so a path that folds
                    // back through it still counts it once.
                    break;
                }
            }
        }
        result.sort(Comparator.comparingDouble(EntityIntersection::entryT));
        // A copy of the first sixteen is returned instead of a view into the sorted list.
        return result.size() <= MAX_ENTITY_INTERSECTIONS ? result : new ArrayList<>(result.subList(0,
            MAX_ENTITY_INTERSECTIONS));
    }

    /**
     * Box spanning the extremes of all path points; callers pass at least two points, so the
     * infinities are always replaced.
     */
    private static class_238 pathBounds(List<class_243> path) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (class_243 point : path) {
            minX = Math.min(minX, point.field_1352);
            minY = Math.min(minY, point.field_1351);
            minZ = Math.min(minZ, point.field_1350);
            maxX = Math.max(maxX, point.field_1352);
            maxY = Math.max(maxY, point.field_1351);
            maxZ = Math.max(maxZ, point.field_1350);
        }
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Slab test: t runs from 0 at start to 1 at end, and each axis narrows the entry/exit window
     * to where the segment lies inside that axis's bounds. Example: (0,0,0) to (4,0,0) against x
     * 1..2 and y, z -1..1 gives t0 0.25 and t1 0.5, so the entry point is (1,0,0) and the exit
     * point is (2,0,0).
     */
    private static LineBoxIntersection intersectExpandedBox(class_243 start, class_243 end, class_238 box) {
        class_243 delta = end.method_1020(start);
        double entry = 0.0;
        double exit = 1.0;
        double[] starts = {start.field_1352, start.field_1351, start.field_1350};
        double[] directions = {delta.field_1352, delta.field_1351, delta.field_1350};
        double[] minimums = {box.field_1323, box.field_1322, box.field_1321};
        double[] maximums = {box.field_1320, box.field_1325, box.field_1324};
        for (int axis = 0; axis < 3; axis++) {
            // A segment that barely moves on this axis cannot cross the slab, so it misses unless
            // its start already lies inside.
            if (Math.abs(directions[axis]) < 1.0e-8) {
                if (starts[axis] < minimums[axis] || starts[axis] > maximums[axis]) return null;
                continue;
            }
            double t0 = (minimums[axis] - starts[axis]) / directions[axis];
            double t1 = (maximums[axis] - starts[axis]) / directions[axis];
            if (t0 > t1) {
                double swap = t0;
                t0 = t1;
                t1 = swap;
            }
            entry = Math.max(entry, t0);
            exit = Math.min(exit, t1);
            if (entry > exit) return null;
        }
        if (exit < 0.0 || entry > 1.0) return null;
        // Both points stay on the segment, so a segment that starts inside the box reports its
        // start as the entry with entryT 0.
        return new LineBoxIntersection(start.method_1019(delta.method_1021(Math.max(0.0, entry))),
            start.method_1019(delta.method_1021(Math.min(1.0, exit))), Math.max(0.0, entry));
    }

    /**
     * A seeded Random repeats the same pattern for the same seed. Fragments fan around the outward
     * normal with gaussian spread of 0.28 sideways and 0.22 upward, at speeds from 0.08 to 0.20.
     */
    private static void spawnSurfaceSpray(class_638 world, class_243 origin, class_243 outward,
            class_243 beamDirection, int count, long seed) {
        Random random = new Random(seed);
        class_243 primary = normalized(outward, beamDirection);
        // side is perpendicular to primary and world up; when primary points straight up or down
        // that result is near zero, so the X axis is used instead.
        class_243 side = primary.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0e-6) side = new class_243(1.0, 0.0, 0.0);
        else side = side.method_1029();
        // up completes a frame perpendicular to both side and primary, used for the second jitter
        // axis.
        class_243 up = side.method_1036(primary).method_1029();
        for (int i = 0; i < count; i++) {
            class_243 direction = normalized(primary
                .method_1019(side.method_1021(random.nextGaussian() * 0.28))
                .method_1019(up.method_1021(random.nextGaussian() * 0.22)), primary);
            double speed = 0.08 + random.nextDouble() * 0.12;
            class_243 position = origin.method_1031(random.nextGaussian() * 0.008, random.nextGaussian() * 0.008,
                random.nextGaussian() * 0.008);
            PhysicalBloodEffectClient.spawnTinyFragment(world, position, direction.method_1021(speed),
                0.35F + random.nextFloat() * 0.2F);
        }
    }

    /**
     * Throws 24 fragments in a ring around the release direction, with radial speed 0.08 to 0.26,
     * forward drift of -0.04 to 0.12, and small offsets ahead of and out from the origin.
     */
    private static void spawnReleaseSpray(class_638 world, class_243 origin, class_243 rawDirection,
            long seed) {
        if (world == null) return;
        // XORing the seed gives the release spray its own random sequence, separate from the
        // surface sprays of the same shot.
        Random random = new Random(seed ^ 0x52454C454153454CL);
        class_243 direction = normalized(rawDirection, new class_243(0.0, 0.0, 1.0));
        class_243 side = direction.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0e-6) side = new class_243(1.0, 0.0, 0.0);
        else side = side.method_1029();
        class_243 up = side.method_1036(direction).method_1029();
        for (int i = 0; i < 24; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double radialSpeed = 0.08 + random.nextDouble() * 0.18;
            class_243 radial = side.method_1021(Math.cos(angle)).method_1019(up.method_1021(Math.sin(angle)));
            class_243 velocity = radial.method_1021(radialSpeed)
                .method_1019(direction.method_1021(-0.04 + random.nextDouble() * 0.16));
            class_243 position = origin.method_1019(direction.method_1021(random.nextDouble() * 0.08))
                .method_1019(radial.method_1021(random.nextDouble() * 0.045));
            PhysicalBloodEffectClient.spawnTinyFragment(world, position, velocity, 0.24F + random.nextFloat() * 0.22F);
        }
    }

    /**
     * Mixes the visual seed, the key's hash and the pulse number through multiplication by large
     * constants and XOR, so neighbouring keys and consecutive pulses get unrelated Random
     * sequences; with pulse 0 the last term drops out.
     */
    private static long effectSeed(Visual visual, Object key, long pulse) {
        return visual.seed ^ (key.hashCode() * -7046029254386353131L)
            ^ (pulse * -3335678366873096957L);
    }

    /**
     * Merges hits by a cell key of position times 18 plus the rounded normal, so hits in the same
     * cell on the same face refresh one mark instead of stacking. Example: x 10.03 gives key x
     * round(180.54) = 181.
     */
    private static void addSurfaceMark(class_243 position, class_243 rawNormal, float beamRadius, long seed,
            long worldTime) {
        class_243 normal = normalized(rawNormal, new class_243(0.0, 1.0, 0.0));
        SurfaceMarkKey key = new SurfaceMarkKey((int)Math.round(position.field_1352 * SURFACE_MARK_KEY_SCALE),
            (int)Math.round(position.field_1351 * SURFACE_MARK_KEY_SCALE),
            (int)Math.round(position.field_1350 * SURFACE_MARK_KEY_SCALE),
            (int)Math.round(normal.field_1352), (int)Math.round(normal.field_1351),
            (int)Math.round(normal.field_1350));
        // Marks are 2.8 times the beam radius wide, with a floor of 0.1.
        float size = Math.max(0.1F, beamRadius * 2.8F);
        // Removing before putting moves a refreshed key to the end of the insertion order; put
        // alone would leave it in its old slot and let it be evicted early.
        SURFACE_MARKS.remove(key);
        // The mark sits 0.024 along the normal, off the surface, and its refresh time restarts its
        // fade.
        SURFACE_MARKS.put(key, new SurfaceMark(position.method_1019(normal.method_1021(0.024)), normal, size,
            worldTime, seed ^ key.hashCode()));
        // Evicts from the front, the least recently refreshed marks, until the map is back at the
        // 1024 limit.
        while (SURFACE_MARKS.size() > SURFACE_MARK_LIMIT) {
            var iterator = SURFACE_MARKS.keySet().iterator();
            if (!iterator.hasNext()) break;
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Returns an immutable list holding only non-null finite points, or the two-point fallback
     * when fewer than two survive.
     */
    private static List<class_243> sanitizePath(List<class_243> source, class_243 origin, class_243 end) {
        if (source == null || source.size() < 2) return List.of(origin, end);
        List<class_243> result = new ArrayList<>(source.size());
        for (class_243 point : source) {
            if (point == null || !Double.isFinite(point.field_1352) || !Double.isFinite(point.field_1351)
                    || !Double.isFinite(point.field_1350)) continue;
            result.add(point);
        }
        return result.size() < 2 ? List.of(origin, end) : List.copyOf(result);
    }

    /**
     * Both paths are resampled to the larger point count, at least 2, so paths of different
     * lengths can still be blended point by point with delta.
     */
    private static List<class_243> interpolatePaths(List<class_243> previous, List<class_243> target,
            float delta) {
        int samples = Math.max(2, Math.max(previous.size(), target.size()));
        List<class_243> first = resamplePath(previous, samples);
        List<class_243> second = resamplePath(target, samples);
        List<class_243> result = new ArrayList<>(samples);
        for (int i = 0; i < samples; i++) result.add(lerp(first.get(i), second.get(i), delta));
        return result;
    }

    /**
     * Places samples at equal arc-length spacing along the polyline. Example: points 1 and 3 apart
     * with 3 samples give distances 0, 2 and 4, landing at the start, one third into the second
     * segment, and its end.
     */
    private static List<class_243> resamplePath(List<class_243> source, int samples) {
        // Empty input gives copies of class_243.field_1353; a single point or a zero-length path
        // gives copies of its first point, so callers still get the requested count.
        if (source == null || source.isEmpty()) return Collections.nCopies(samples, class_243.field_1353);
        if (source.size() == 1) return Collections.nCopies(samples, source.get(0));
        double[] cumulative = new double[source.size()];
        for (int i = 1; i < source.size(); i++) {
            cumulative[i] = cumulative[i - 1] + source.get(i).method_1022(source.get(i - 1));
        }
        double length = cumulative[cumulative.length - 1];
        if (length < 1.0e-8) return Collections.nCopies(samples, source.get(0));
        List<class_243> result = new ArrayList<>(samples);
        int segment = 0;
        for (int i = 0; i < samples; i++) {
            // The segment index only moves forward because distances increase, and it stops at the
            // last segment, so the final sample lands on the path's end.
            double distance = length * i / (samples - 1.0);
            while (segment < cumulative.length - 2 && cumulative[segment + 1] < distance) segment++;
            double segmentLength = cumulative[segment + 1] - cumulative[segment];
            // Zero-length segments inside the path use t = 0 instead of dividing by zero.
            double t = segmentLength < 1.0e-8 ? 0.0 : (distance - cumulative[segment]) / segmentLength;
            result.add(lerp(source.get(segment), source.get(segment + 1), (float)t));
        }
        return result;
    }

    /**
     * Vectors with squared length under 1e-8 return the fallback, which is not normalized here.
     */
    private static class_243 normalized(class_243 value, class_243 fallback) {
        return value.method_1027() < 1.0e-8 ? fallback : value.method_1029();
    }

    /**
     * Draws each visual and then every decal into the supplied buffers; nothing is drawn when
     * blood effects are off in VisualEffectsConfig, there are no consumers, or both maps are
     * empty.
     */
    private static void render(float tickDelta, class_243 camera, class_4587 stack,
            class_4597 consumers) {
        if (!VisualEffectsConfig.get().blood || consumers == null
                || (VISUALS.isEmpty() && SURFACE_MARKS.isEmpty())) return;
        Matrix4f matrix = stack.method_23760().method_23761();
        for (var entry : VISUALS.entrySet()) {
            Visual visual = entry.getValue();
            // renderTime and deltaTicks come from SandevistanClient at the origin, so animation
            // and blending follow local time there rather than the raw frame delta.
            double renderTime = SandevistanClient.visualTimeAt(visual.targetOrigin, tickDelta);
            float deltaTicks = SandevistanClient.tickDeltaAt(visual.targetOrigin.field_1352,
                visual.targetOrigin.field_1350, tickDelta);
            // A fading visual draws its frozen fadePath with the radius scaled by the fade, for
            // example half the radius ten ticks into the 20-tick fade, plus any bursts still
            // alive.
            if (visual.fading) {
                class_4588 buffer = consumers.getBuffer(BeamRenderLayers.bloodMaterial());
                float fade = visual.fadeScale(renderTime);
                if (fade > 0.0F && visual.fadePath.size() >= 2) {
                    BloodPiercingEffectRenderer.drawAnimatedBeam(matrix, buffer, camera, visual.fadePath,
                        visual.radius * fade, renderTime, visual.seed,
                        visual.age + SandevistanClient.timeScaleAt(visual.targetOrigin.field_1352,
                            visual.targetOrigin.field_1350) * tickDelta,
                        visual.phase == BloodPiercingAbilityState.BEAM_FIRING);
                }
                drawTransientEffects(matrix, buffer, camera, visual, tickDelta);
                continue;
            }
            // The previous and target paths are blended by the local tick delta, so the beam moves
            // smoothly between packets.
            List<class_243> path = interpolatePaths(visual.previousPath, visual.targetPath, deltaTicks);
            class_243 origin = path.get(0);
            class_1309 source = class_310.method_1551().field_1687
                .method_8469(entry.getKey()) instanceof class_1309 living ? living : null;
            // In orb phases the orb follows the caster's anchor, computed with the caster's own
            // tick delta unless SandevistanClient marks it immune; otherwise the blended path
            // start is used.
            class_243 drawnOrigin = source != null && isOrbPhase(visual.phase)
                ? getOrbAnchor(source,
                    SandevistanClient.isImmune(source) ? tickDelta : SandevistanClient.tickDelta(source, tickDelta),
                    visual.forwardOffset, visual.heightFraction)
                : origin;
            if (isOrbPhase(visual.phase)) {
                // Materialization ramps from 0 to 1 over the first 10 local ticks of age.
                float materialization = class_3532.method_15363((visual.age
                    + SandevistanClient.timeScaleAt(visual.targetOrigin.field_1352,
                        visual.targetOrigin.field_1350) * tickDelta)
                    / 10.0F, 0.0F, 1.0F);
                // The multiplier grows from 0.72 at no compression to 1.10 at full; at compression
                // 0.5 and full materialization the orb gets 0.91.
                float pressure = 0.72F + visual.displayedCompression * 0.38F;
                ChargedOrbRenderer.drawFixed(stack, consumers, camera, drawnOrigin,
                    materialization * pressure, renderTime,
                    0xFF2149, 0xFF3159, 0x760015, 0.48F);
            }
            class_4588 buffer = consumers.getBuffer(BeamRenderLayers.bloodMaterial());
            OrbConvergenceEffect effect = CONVERGENCE.get(entry.getKey());
            // The convergence effect is drawn in any phase where it exists, before the beam.
            if (effect != null) effect.draw(matrix, buffer, camera);
            if (visual.phase == BloodPiercingAbilityState.PULSE_FIRING) {
                BloodPiercingEffectRenderer.drawAnimatedBeam(matrix, buffer, camera, path,
                    visual.radius, renderTime, visual.seed,
                    visual.age + SandevistanClient.timeScaleAt(visual.targetOrigin.field_1352,
                        visual.targetOrigin.field_1350) * tickDelta, false);
                // The drawn path is stored, so a later fade starts from exactly what was last on
                // screen.
                visual.rememberRendered(path);
            } else if (visual.phase == BloodPiercingAbilityState.BEAM_FIRING) {
                BloodPiercingEffectRenderer.drawAnimatedBeam(matrix, buffer, camera, path,
                    visual.radius, renderTime, visual.seed,
                    visual.age + SandevistanClient.timeScaleAt(visual.targetOrigin.field_1352,
                        visual.targetOrigin.field_1350) * tickDelta, true);
                visual.rememberRendered(path);
            }
            // Release and impact effects are drawn for every live visual, orb phases included.
            drawTransientEffects(matrix, buffer, camera, visual, tickDelta);
        }

        // Called once after all visuals have been drawn and before the decal buffer is requested.
        FiskBeamExperiment.flush();
        // The decal sprite comes from the block model of the default state of
        // class_2246.field_10002 and is looked up each frame.
        class_1058 bloodSprite = class_310.method_1551().method_1541().method_3351()
            .method_3339(class_2246.field_10002.method_9564());
        class_4588 decals = consumers.getBuffer(BeamRenderLayers.bloodDecal());
        for (SurfaceMark mark : SURFACE_MARKS.values()) {
            float age = SandevistanClient.visualAgeAt(mark.position, mark.refreshedAt, tickDelta);
            // Linear fade: a mark 25 ticks old has fade 0.75, and marks past 100 ticks are skipped
            // here even if tick has not removed them yet.
            float fade = class_3532.method_15363(1.0F - age / SURFACE_MARK_LIFETIME_TICKS, 0.0F, 1.0F);
            if (fade <= 0.0F) continue;
            // Light is sampled at the mark's block, so decals match the brightness around them.
            int light = class_761.method_23794(class_310.method_1551().field_1687,
                class_2338.method_49638(mark.position));
            BloodPiercingEffectRenderer.drawSurfaceMark(matrix, decals, bloodSprite, light, camera,
                mark.position, mark.normal, mark.size, fade, mark.seed);
        }
    }

    /**
     * Both effects add the local time scale times tickDelta as partial-tick progress, matching how
     * tick advances their ages.
     */
    private static void drawTransientEffects(Matrix4f matrix, class_4588 buffer, class_243 camera,
            Visual visual, float tickDelta) {
        float localTickDelta = SandevistanClient.timeScaleAt(visual.targetOrigin.field_1352,
            visual.targetOrigin.field_1350) * tickDelta;
        if (visual.releaseActive()) {
            BloodPiercingEffectRenderer.drawRelease(matrix, buffer, camera, visual.releaseOrigin,
                visual.releaseDirection, visual.releaseAge + localTickDelta, RELEASE_EFFECT_TICKS,
                visual.seed);
        }
        for (ImpactBurst burst : visual.impactBursts) {
            BloodPiercingEffectRenderer.drawImpact(matrix, buffer, camera, burst.position, burst.normal,
                burst.age + localTickDelta, burst.maxAge, burst.seed);
        }
    }

    /**
     * The aim accessors read the same SandevistanClient render sample, so yaw and pitch come from
     * one consistent state.
     */
    public static float getAimYaw(class_1297 entity, float tickDelta) {
        return SandevistanClient.renderSample(entity, tickDelta).headYaw();
    }

    public static float getBodyYaw(class_1297 entity, float tickDelta) {
        return SandevistanClient.renderSample(entity, tickDelta).bodyYaw();
    }

    public static float getAimPitch(class_1297 entity, float tickDelta) {
        return SandevistanClient.renderSample(entity, tickDelta).pitch();
    }

    /**
     * Direction built from the head yaw and pitch through BloodPiercingAim.
     */
    public static class_243 getAimDirection(class_1297 entity, float tickDelta) {
        return BloodPiercingAim.direction(getAimYaw(entity, tickDelta), getAimPitch(entity, tickDelta));
    }

    /**
     * Entities with no visual report IDLE.
     */
    public static BloodPiercingAbilityState getPhase(int entityId) {
        Visual visual = VISUALS.get(entityId);
        return visual == null ? BloodPiercingAbilityState.IDLE : visual.phase;
    }

    /** Orb anchor relative to the entity's rendered position, height and aim. */
    public static class_243 getOrbAnchor(class_1297 entity, float tickDelta, double forward, double height) {
        // orbOrigin takes height before forward, the reverse of this method's parameter order.
        return BloodPiercingAim.orbOrigin(SandevistanClient.renderPosition(entity, tickDelta),
            entity.method_17682(), getAimYaw(entity, tickDelta),
            getAimPitch(entity, tickDelta), height, forward);
    }

    /** Orb anchor using the offsets last received for the entity, or the given fallbacks. */
    public static class_243 getVisualOrbAnchor(class_1297 entity, float tickDelta, double fallbackForward,
            double fallbackHeight) {
        // The entity must be non-null here, unlike in chargeHudProgress.
        Visual visual = VISUALS.get(entity.method_5628());
        double forward = visual == null ? fallbackForward : visual.forwardOffset;
        double height = visual == null ? fallbackHeight : visual.heightFraction;
        return getOrbAnchor(entity, tickDelta, forward, height);
    }

    /**
     * The four phases in which an orb is drawn and charge progress is reported to the HUD.
     */
    private static boolean isOrbPhase(BloodPiercingAbilityState phase) {
        return phase == BloodPiercingAbilityState.COMPRESSING
            || phase == BloodPiercingAbilityState.STALLED
            || phase == BloodPiercingAbilityState.READY
            || phase == BloodPiercingAbilityState.RELEASE_WINDUP;
    }

    /**
     * The only phases that draw a beam, fade out when stopped, and emit contact effects.
     */
    private static boolean isFiringPhase(BloodPiercingAbilityState phase) {
        return phase == BloodPiercingAbilityState.PULSE_FIRING
            || phase == BloodPiercingAbilityState.BEAM_FIRING;
    }

    /**
     * Three doubles in x, y, z order, matching the packet layout read in register.
     */
    private static class_243 readVec(class_2540 buffer) {
        return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Component-wise linear blend: delta 0 returns start and delta 1 returns end.
     */
    private static class_243 lerp(class_243 start, class_243 end, float delta) {
        return new class_243(class_3532.method_16436(delta, start.field_1352, end.field_1352),
            class_3532.method_16436(delta, start.field_1351, end.field_1351),
            class_3532.method_16436(delta, start.field_1350, end.field_1350));
    }

    /**
     * Identifies a block-face crossing by block position and direction flag, so the entry and exit
     * faces of one block are tracked separately.
     */
    @Environment(EnvType.CLIENT)
    private record SurfaceContactKey(class_2338 blockPos, boolean entry) {
    }

    /**
     * Entities are keyed by UUID rather than by the numeric id used for VISUALS.
     */
    @Environment(EnvType.CLIENT)
    private record EntityContactKey(UUID uuid) {
    }

    /**
     * Keys impact bursts; contact is a SurfaceContactKey, an EntityContactKey or the clash string,
     * and the flag separates two bursts for the same contact.
     */
    @Environment(EnvType.CLIENT)
    private record ImpactContactKey(Object contact, boolean exit) {
    }

    /**
     * A tracer boundary with the unit direction of the nearest path segment.
     */
    @Environment(EnvType.CLIENT)
    private record PathBoundary(BeamPenetrationTracer.Boundary boundary, class_243 direction) {
    }

    /**
     * entryT orders hits along the whole path as segment index plus fraction.
     */
    @Environment(EnvType.CLIENT)
    private record EntityIntersection(class_1309 entity, class_243 entry, class_243 exit, double entryT,
            class_243 direction) {
    }

    @Environment(EnvType.CLIENT)
    private record LineBoxIntersection(class_243 entry, class_243 exit, double entryT) {
    }

    /**
     * Position in 1/18-block units plus the rounded normal components.
     */
    @Environment(EnvType.CLIENT)
    private record SurfaceMarkKey(int x, int y, int z, int normalX, int normalY, int normalZ) {
    }

    /**
     * Immutable decal; refreshedAt is the visual time of its last hit, from which tick and render
     * compute its age.
     */
    @Environment(EnvType.CLIENT)
    private static final class SurfaceMark {
        private final class_243 position;
        private final class_243 normal;
        private final float size;
        private final long refreshedAt;
        private final long seed;

        private SurfaceMark(class_243 position, class_243 normal, float size, long refreshedAt, long seed) {
            this.position = position;
            this.normal = normal;
            this.size = size;
            this.refreshedAt = refreshedAt;
            this.seed = seed;
        }
    }

    /**
     * Short impact effect whose age grows in tickEffects; it is removed once age reaches maxAge.
     */
    @Environment(EnvType.CLIENT)
    private static final class ImpactBurst {
        private final class_243 position;
        private final class_243 normal;
        private final int maxAge;
        private final long seed;
        private float age;

        private ImpactBurst(class_243 position, class_243 normal, int maxAge, long seed) {
            this.position = position;
            this.normal = normal;
            this.maxAge = maxAge;
            this.seed = seed;
        }
    }

    /**
     * Per-caster state: previous and target values for blending, per-shot contact history,
     * transient effects and fade state.
     */
    @Environment(EnvType.CLIENT)
    private static final class Visual {
        /**
         * Fade length in visual-time ticks, used by fadeScale.
         */
        private static final int FADE_TICKS = 20;
        private BloodPiercingAbilityState phase = BloodPiercingAbilityState.IDLE;
        private class_243 previousOrigin;
        private class_243 targetOrigin;
        private class_243 previousEnd;
        private class_243 targetEnd;
        private List<class_243> previousPath;
        private List<class_243> targetPath;
        private float targetCompression;
        private float displayedCompression;
        /**
         * Overwritten by every packet in accept.
         */
        private float radius = 0.0525F;
        private double forwardOffset = 0.65;
        private double heightFraction = 0.78;
        private boolean reserveFeed;
        private long seed;
        /**
         * Local ticks left before tick expires or fades the visual; each packet resets it.
         */
        private float timeout;
        private float age;
        private LaserImpactType impact = LaserImpactType.NONE;
        /**
         * Null until a firing frame is rendered; beginFade falls back to targetPath in that case.
         */
        private List<class_243> lastRenderedPath;
        private List<class_243> fadePath = List.of();
        private boolean fading;
        private long fadeStartTick;
        private class_243 releaseOrigin = class_243.field_1353;
        private class_243 releaseDirection = new class_243(0.0, 0.0, 1.0);
        private float releaseAge = RELEASE_EFFECT_TICKS;
        /**
         * These five collections are emptied together by clearPenetrationHistory on each phase
         * change outside the orb phases.
         */
        private final Set<SurfaceContactKey> pulseSurfaceContacts = new HashSet<>();
        private final Set<UUID> pulseEntityContacts = new HashSet<>();
        private final Map<Object, Long> sustainedContactTicks = new HashMap<>();
        private final Map<ImpactContactKey, Long> impactBurstTicks = new HashMap<>();
        /**
         * Kept in insertion order and capped at 48 by dropping the oldest.
         */
        private final List<ImpactBurst> impactBursts = new ArrayList<>();

        private Visual(class_243 origin, class_243 end) {
            this.previousOrigin = origin;
            this.targetOrigin = origin;
            this.previousEnd = end;
            this.targetEnd = end;
            this.previousPath = List.of(origin, end);
            this.targetPath = List.of(origin, end);
        }

        private void clearPenetrationHistory() {
            pulseSurfaceContacts.clear();
            pulseEntityContacts.clear();
            sustainedContactTicks.clear();
            impactBurstTicks.clear();
            impactBursts.clear();
        }

        private boolean isFiringPhase() {
            return BloodPiercingClient.isFiringPhase(phase);
        }

        private void beginRelease(class_243 origin, class_243 direction) {
            releaseOrigin = origin;
            releaseDirection = direction;
            releaseAge = 0.0F;
        }

        private boolean releaseActive() {
            return releaseAge < RELEASE_EFFECT_TICKS;
        }

        /**
         * For pulses a key gets one burst per shot; for beams at most one every 12 ticks, so a
         * burst at 20 blocks that key until 32.
         */
        private void addImpactBurst(ImpactContactKey key, class_243 position, class_243 normal,
                long now, boolean sustained, long burstSeed) {
            Long previous = impactBurstTicks.get(key);
            if (previous != null && (!sustained || now - previous < SUSTAINED_IMPACT_BURST_INTERVAL_TICKS)) return;
            impactBurstTicks.put(key, now);
            impactBursts.add(new ImpactBurst(position, normal, IMPACT_EFFECT_TICKS, burstSeed));
            if (impactBursts.size() > 48) impactBursts.remove(0);
        }

        /**
         * Called every tick with the local scale, including while fading.
         */
        private void tickEffects(float scale) {
            if (releaseAge < RELEASE_EFFECT_TICKS) releaseAge += scale;
            Iterator<ImpactBurst> iterator = impactBursts.iterator();
            while (iterator.hasNext()) {
                ImpactBurst burst = iterator.next();
                burst.age += scale;
                if (burst.age >= burst.maxAge) iterator.remove();
            }
        }

        private void rememberRendered(List<class_243> path) {
            lastRenderedPath = List.copyOf(path);
        }

        /**
         * Repeat calls are ignored, so later stop packets do not push back the fade start time.
         */
        private void beginFade(long worldTime) {
            if (fading) return;
            fading = true;
            fadeStartTick = worldTime;
            // The path is frozen here so the fade is not affected by later packets.
            fadePath = lastRenderedPath == null ? targetPath : lastRenderedPath;
        }

        /**
         * Leaves fadeStartTick and fadePath alone; beginFade sets both again the next time.
         */
        private void cancelFade() {
            fading = false;
        }

        /**
         * Example: 5 ticks after the start gives 0.75, and 20 or more ticks gives 0.
         */
        private float fadeScale(double worldTime) {
            return Math.max(0.0F, 1.0F - (float)((worldTime - fadeStartTick) / FADE_TICKS));
        }
    }
}
