/*
 * Detects when two opposing beams from different owners meet, plays out the resulting clash over
 * successive calls, and ends it with a damaging explosion that grows outward. calculate is the
 * entry point, and each call counts as one tick. It advances pending explosions, pairs active
 * participants, finds a contact point from straight or multi-segment beam paths, then creates or
 * refreshes a ClashState. It slides that point along the line between the casters, holds both
 * casters in formation and reports each participant's contact point. Static maps shared across
 * calls hold the live clashes, the per-pair cooldowns and the per-owner lockouts, and a list holds
 * the explosions still expanding. When a clash finishes by timeout, overpower or interruption,
 * both owners are locked out and the pair is put on cooldown.
 */
package lorvalin.compoundv.laser;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.sound.SpatialAbilityAudio;
import lorvalin.compoundv.strength.SuperStrengthNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;

public final class EnergyBeamClashManager {
    /**
     * Used both as the tolerance below which two strengths count as equal and as the floor that
     * keeps strength ratios from dividing by zero.
     */
    private static final double STRENGTH_EPSILON = 0.0001;
    /**
     * Players within this many blocks of an active contact point get a light shake each tick from
     * shakeNearby.
     */
    private static final double ACTIVE_SHAKE_RADIUS = 20.0;
    /**
     * A shockwave is broadcast only on world ticks divisible by this value, so every live clash
     * pulses in step with the others.
     */
    private static final int ACTIVE_SHOCKWAVE_INTERVAL_TICKS = 12;
    private static final double ACTIVE_SHOCKWAVE_RADIUS = 4.0;
    private static final double ACTIVE_CHARGED_SHOCKWAVE_RADIUS = 8.0;
    /**
     * The explosion constants are the power 1 end of the linear scales in explosionRadiusForPower
     * and explosionDamageForPower; power 0 maps to MIN_EXPLOSION_RADIUS and MIN_EXPLOSION_DAMAGE.
     */
    private static final double STARLIGHT_EXPLOSION_RADIUS = 30.0;
    private static final double STARLIGHT_EXPLOSION_DAMAGE = 40.0;
    /**
     * The base expansion time is scaled by 0.45 + 0.55 * power and floored at 4. Example: power 0
     * gives round(6.75) = 7 ticks, and power 1 gives 15.
     */
    private static final int STARLIGHT_EXPLOSION_TICKS = 15;
    private static final double MIN_EXPLOSION_RADIUS = 4.0;
    private static final double MIN_EXPLOSION_DAMAGE = 4.0;
    /**
     * Upper bound on how far faceClash turns yaw and pitch in one tick, so casters swing toward
     * the contact point instead of snapping.
     */
    private static final float LOOK_TURN_DEGREES_PER_TICK = 4.0F;
    /**
     * The sideways offset of a new clash fades out over this many ticks, and an equal clash eases
     * to the centre over the same span.
     */
    private static final int STABILIZATION_TICKS = 10;
    /**
     * Limits the tether correction that maintainCinematicFormation splits between the two casters
     * each tick.
     */
    private static final double AIRBORNE_TETHER_MAX_CORRECTION = 0.35;
    /**
     * The fraction of a caster's own velocity kept each clash tick, so movement input is almost
     * cancelled while clashing.
     */
    private static final double CLASH_MOVEMENT_DAMPING = 0.08;
    private static final double CLASH_OUTWARD_DRIFT = 0.025;

    /**
     * Live clashes, keyed by the sorted id pair. Every clash that disappears without reaching
     * CLASHES again in a call is interrupted at the end of that call.
     */
    private static final Map<ClashKey, ClashState> CLASHES = new HashMap<>();
    /**
     * World tick before which a pair may not clash again. Entries are removed lazily when the pair
     * is next checked after expiry.
     */
    private static final Map<ClashKey, Long> CLASH_COOLDOWNS = new HashMap<>();
    /**
     * World tick at which each owner's power fatigue ends. Entries are removed lazily by
     * isOwnerLocked, and all of them are cleared when clashing is disabled.
     */
    private static final Map<UUID, Long> OWNER_LOCKOUTS = new HashMap<>();
    /**
     * Explosions still growing; tickExpandingExplosions advances and prunes them at the start of
     * each calculate call.
     */
    private static final List<ExpandingClashExplosion> ACTIVE_EXPLOSIONS = new ArrayList<>();

    private EnergyBeamClashManager() {
    }

    /**
     * A lockout ends exactly at lockedUntil, because the check is >=. An expired entry is deleted
     * here, so the map only shrinks when it is queried, cleared or wiped by a config change.
     */
    public static boolean isOwnerLocked(UUID ownerUuid, long worldTime) {
        Long lockedUntil = OWNER_LOCKOUTS.get(ownerUuid);
        if (lockedUntil == null) {
            return false;
        }
        if (worldTime >= lockedUntil) {
            OWNER_LOCKOUTS.remove(ownerUuid);
            return false;
        }
        return true;
    }

    /** True when the player is power-fatigued; the player is told so. */
    public static boolean isOwnerLocked(class_3222 player, long worldTime) {
        // The message is sent only while the lockout is still live. An expired entry is removed by
        // the UUID overload, and then no message is sent.
        if (!isOwnerLocked(player.method_5667(), worldTime)) {
            return false;
        }
        player.method_7353(class_2561.method_43471("message.compoundv.power_fatigue"), true);
        return true;
    }

    /** Marks the owner as power-fatigued until the given tick. */
    public static void lockOwner(UUID ownerUuid, long lockedUntil) {
        // The merge keeps the later end tick, so a shorter lock never cuts an existing longer one
        // short. Example: an existing 200 and a new 150 keep 200.
        OWNER_LOCKOUTS.merge(ownerUuid, lockedUntil, Math::max);
    }

    /** Starts power fatigue for the given number of ticks. */
    public static void lockOwnerFor(class_3222 player, int ticks) {
        // Math.max makes a zero or negative tick count still lock for one tick. The end is counted
        // from the player's own world time.
        lockOwner(player.method_5667(),
            player.method_51469().method_8510() + Math.max(1, ticks));
    }

    /**
     * Drops the owner's lockout, every clash and every cooldown that names the owner. A clash
     * removed here gets no explosion, and its participants are not stopped.
     */
    public static void clearOwner(UUID ownerUuid) {
        OWNER_LOCKOUTS.remove(ownerUuid);
        CLASHES.keySet().removeIf(key -> key.containsOwner(ownerUuid));
        CLASH_COOLDOWNS.keySet().removeIf(key -> key.containsOwner(ownerUuid));
    }

    /**
     * A linear scan over the live clash keys. It reflects the state left by the most recent
     * calculate call.
     */
    public static boolean isOwnerInActiveClash(UUID ownerUuid) {
        if (ownerUuid == null) {
            return false;
        }
        for (ClashKey key : CLASHES.keySet()) {
            if (key.containsOwner(ownerUuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored position of the first live clash containing the owner, or null. Because
     * existingOwnerClaims prunes extra clashes per owner on every calculate call, there is
     * normally at most one match.
     */
    public static class_243 activeClashPoint(UUID ownerUuid) {
        if (ownerUuid == null) {
            return null;
        }
        for (java.util.Map.Entry<ClashKey, ClashState> entry : CLASHES.entrySet()) {
            if (entry.getKey().containsOwner(ownerUuid)) {
                return entry.getValue().position;
            }
        }
        return null;
    }

    /**
     * Returns a map from participant id to its current contact point and visual size. Participants
     * that are not clashing are absent from the map.
     */
    public static Map<String, ClashResult> calculate(List<Participant> participants, GeneralConfig config) {
        // Explosions advance before the config check, so explosions already started keep expanding
        // and dealing damage even after clashing is disabled.
        tickExpandingExplosions();
        Map<String, ClashResult> result = new HashMap<>();
        Map<String, Participant> activeById = new HashMap<>();
        Set<ClashKey> activeClashes = new HashSet<>();
        // Claims are rebuilt from the clashes of earlier calls before any new pairing, so an
        // ongoing clash keeps priority over any new partner either owner's beam might meet.
        Map<UUID, ClashKey> ownerClaims = existingOwnerClaims();
        // Disabling clashing wipes all clashes, cooldowns and lockouts on every call without
        // exploding anything, and returns an empty map.
        if (!config.beamClashing) {
            CLASHES.clear();
            CLASH_COOLDOWNS.clear();
            OWNER_LOCKOUTS.clear();
            return result;
        }

        // This index is consulted only for clashes that were not continued this call. A
        // participant that went inactive or lost its reach is absent from it, so interruptClash
        // receives null for that side.
        for (Participant participant : participants) {
            if (participant.active() && participant.reach() > 0.0) {
                activeById.put(participant.id(), participant);
            }
        }

        // Each unordered pair is visited once, with the later index as the second, so the cost
        // grows with the square of the participant count.
        for (int firstIndex = 0; firstIndex < participants.size(); firstIndex++) {
            Participant first = participants.get(firstIndex);
            if (!first.active() || first.reach() <= 0.0) {
                continue;
            }
            for (int secondIndex = firstIndex + 1; secondIndex < participants.size(); secondIndex++) {
                Participant second = participants.get(secondIndex);
                // Pairs are skipped when they share an owner, so one owner's beams never clash
                // with each other, and when they are in different worlds.
                if (!second.active()
                    || second.reach() <= 0.0
                    || first.ownerUuid().equals(second.ownerUuid())
                    || first.entity().method_37908() != second.entity().method_37908()) {
                    continue;
                }

                // The key sorts the ids, so the same two participants map to one entry whichever
                // order they arrive in.
                ClashKey key = ClashKey.of(first, second);
                ClashKey firstClaim = ownerClaims.get(first.ownerUuid());
                ClashKey secondClaim = ownerClaims.get(second.ownerUuid());
                // The pair is skipped when either owner is already committed to a different clash,
                // either from an earlier call or from a pair accepted earlier in this loop.
                if ((firstClaim != null && !firstClaim.equals(key))
                    || (secondClaim != null && !secondClaim.equals(key))) {
                    continue;
                }
                // Both participants are known to share a world here, so the first one's clock
                // serves for both.
                long worldTime = first.world().method_8510();
                Long cooldownUntil = CLASH_COOLDOWNS.get(key);
                if (cooldownUntil != null && worldTime < cooldownUntil) {
                    continue;
                }
                // Reaching this line means any cooldown has expired, so the stale entry is
                // dropped.
                CLASH_COOLDOWNS.remove(key);

                ClashState previous = CLASHES.get(key);
                // geometry can be null while a previous state exists. An ongoing clash then
                // continues even though the beams no longer meet this tick, and only a pair with
                // no previous state needs a fresh meeting.
                ClashGeometry geometry = findClash(first, second, config);
                if (geometry == null && previous == null) {
                    continue;
                }
                // A charged granite beam against any other profile stops the other beam
                // immediately. The clash ends without an explosion, a lockout entry or a cooldown.
                if (instantExtinguish(first, second, worldTime)) {
                    CLASHES.remove(key);
                    continue;
                }

                // geometry is non-null whenever previous is null, because of the check above. A
                // new clash therefore starts at the detected contact point.
                ClashState state = previous == null
                    ? createState(key, first, second, geometry.midpoint(), geometry, config, worldTime)
                    : refreshState(key, previous, first, second, geometry, config, worldTime);
                // Explosion power and blended colour are refreshed every tick, so the final
                // explosion reflects the beams as they were on the last active tick.
                state.updateEndingSnapshot(first, second);
                first.beginClash();
                second.beginClash();
                // When the clash finishes it is removed and put on cooldown. If it existed before
                // this call, both owners' claims still point at this key, so neither owner can
                // start another clash in the same call.
                ClashEnd end = tickState(key, state, first, second, geometry, config, worldTime);
                if (end.done()) {
                    CLASHES.remove(key);
                    CLASH_COOLDOWNS.put(key, worldTime + config.clashOverpowerCooldownTicks);
                    continue;
                }
                // Recording the claims makes later pairs in this loop that involve either owner
                // skip, which holds each owner to one clash per call.
                activeClashes.add(key);
                CLASHES.put(key, state);
                ownerClaims.put(first.ownerUuid(), key);
                ownerClaims.put(second.ownerUuid(), key);

                maintainCinematicFormation(first, second, state);
                shakeParticipant(first.entity());
                shakeParticipant(second.entity());
                LaserVisionNetworking.broadcastBeamClashState(
                    state.world,
                    first.entity().method_5628(),
                    second.entity().method_5628(),
                    state.position,
                    state.axis
                );
                spawnClashVisual(
                    first.entity(),
                    state.position,
                    state.axis,
                    state.chargedVsCharged,
                    worldTime
                );
                // Each side reports the shared contact point with its own size multiplier against
                // the other. putClosest keeps the nearer point if an id receives more than one.
                putClosest(result, first.id(), first.origin(), new ClashResult(state.position, first.clashVisualSizeMultiplier(second)));
                putClosest(result, second.id(), second.origin(), new ClashResult(state.position, second.clashVisualSizeMultiplier(first)));
            }
        }

        // The loop iterates over a copy because interruptClash removes entries from CLASHES. Any
        // clash that was not continued this call is exploded, its remaining participants are
        // stopped and locked, and it goes on cooldown.
        for (java.util.Map.Entry<ClashKey, ClashState> entry : new HashMap<>(CLASHES).entrySet()) {
            if (activeClashes.contains(entry.getKey())) {
                continue;
            }
            ClashState state = entry.getValue();
            Participant first = activeById.get(state.firstId);
            Participant second = activeById.get(state.secondId);
            // The time comes from the stored world because either participant may be null here.
            interruptClash(entry.getKey(), state, first, second, config, state.world.method_8510());
        }
        return result;
    }

    /**
     * Sorting by start tick, then by the two ids, makes pruning deterministic. When an owner
     * appears in several clashes, the oldest clash keeps the owner and the others are removed
     * silently, without an explosion. Example: an owner in clashes started at ticks 100 and 120
     * keeps only the one from tick 100.
     */
    private static Map<UUID, ClashKey> existingOwnerClaims() {
        Map<UUID, ClashKey> claims = new HashMap<>();
        List<java.util.Map.Entry<ClashKey, ClashState>> existing = new ArrayList<>(CLASHES.entrySet());
        existing.sort(Comparator.comparingLong((java.util.Map.Entry<ClashKey, ClashState> entry) ->
                entry.getValue().startTick)
            .thenComparing(entry -> entry.getKey().first)
            .thenComparing(entry -> entry.getKey().second));
        for (java.util.Map.Entry<ClashKey, ClashState> entry : existing) {
            ClashKey key = entry.getKey();
            if (claims.containsKey(key.firstOwner) || claims.containsKey(key.secondOwner)) {
                CLASHES.remove(key);
                continue;
            }
            claims.put(key.firstOwner, key);
            claims.put(key.secondOwner, key);
        }
        return claims;
    }

    /**
     * Because && binds tighter than ||, the straight test is used when either path is null or when
     * both paths have at most two points. Otherwise the curved search runs, even when only one
     * beam bends.
     */
    private static ClashGeometry findClash(Participant first, Participant second, GeneralConfig config) {
        List<class_243> firstPath = first.collisionPath();
        List<class_243> secondPath = second.collisionPath();
        if (firstPath == null || secondPath == null || firstPath.size() <= 2 && secondPath.size() <= 2) {
            return findStraightClash(first, second, config);
        }

        return findCurvedClash(first, second, firstPath, secondPath, config);
    }

    /**
     * The straight case needs a distance between the casters that is at least the sum of their
     * safety margins and at most the sum of their reaches. Both beams must also aim along the
     * axis, and each origin must reach the midpoint without a block in the way. Example: a config
     * margin of 1.0 with a collision radius of 0.9 gives a margin of max(1.0, 1.2) = 1.2 for that
     * side.
     */
    private static ClashGeometry findStraightClash(Participant first, Participant second, GeneralConfig config) {
        class_243 firstCenter = beamCenter(first);
        class_243 secondCenter = beamCenter(second);
        class_243 betweenPlayers = secondCenter.method_1020(firstCenter);
        double originDistance = betweenPlayers.method_1033();
        double firstSafetyMargin = Math.max(config.clashPlayerMargin, first.collisionRadius() + 0.3);
        double secondSafetyMargin = Math.max(config.clashPlayerMargin, second.collisionRadius() + 0.3);
        if (originDistance < firstSafetyMargin + secondSafetyMargin
            || originDistance > first.reach() + second.reach()) {
            return null;
        }

        class_243 axis = betweenPlayers.method_1021(1.0 / originDistance);
        // Each direction is compared with the axis pointing toward the other caster: the first
        // beam with the axis itself, the second with its reverse.
        if (first.direction().method_1026(axis) < config.clashAimThreshold
            || second.direction().method_1026(axis.method_22882()) < config.clashAimThreshold) {
            return null;
        }

        // The contact point is simply halfway between the two beam centres, not where the beams'
        // own lines come closest.
        class_243 midpoint = firstCenter.method_1019(secondCenter).method_1021(0.5);
        // Tolerance widens the reach check by the detection radius plus both beam thicknesses.
        double tolerance = config.clashDetectionRadius + first.collisionRadius() + second.collisionRadius();
        if (first.origin().method_1022(midpoint) > first.reach() + tolerance
            || second.origin().method_1022(midpoint) > second.reach() + tolerance
            || isBlocked(first, midpoint)
            || isBlocked(second, midpoint)) {
            return null;
        }

        return new ClashGeometry(
            firstCenter,
            secondCenter,
            midpoint,
            axis,
            originDistance,
            firstSafetyMargin,
            secondSafetyMargin
        );
    }

    /**
     * Scans every pair of segments from the two paths. Only pairs whose directions run roughly
     * opposite are considered, and the contact is taken where they pass closest. A candidate is
     * rejected if it lies within either side's safety margin of that beam's source, measured along
     * the path, if it is farther apart than the tolerance, or if either beam is blocked before
     * reaching it. The closest accepted candidate wins.
     */
    private static ClashGeometry findCurvedClash(Participant first, Participant second,
                                                 List<class_243> firstPath, List<class_243> secondPath,
                                                 GeneralConfig config) {
        if (firstPath.size() < 2 || secondPath.size() < 2) {
            return null;
        }
        class_243 firstCenter = beamCenter(first);
        class_243 secondCenter = beamCenter(second);
        class_243 betweenPlayers = secondCenter.method_1020(firstCenter);
        double originDistance = betweenPlayers.method_1033();
        double firstSafetyMargin = Math.max(config.clashPlayerMargin, first.collisionRadius() + 0.3);
        double secondSafetyMargin = Math.max(config.clashPlayerMargin, second.collisionRadius() + 0.3);
        if (originDistance < firstSafetyMargin + secondSafetyMargin) {
            return null;
        }
        // If the two beam centres coincide, a fixed x axis stands in so that the geometry stays
        // defined.
        class_243 axis = originDistance < 1.0e-6
            ? new class_243(1.0, 0.0, 0.0)
            : betweenPlayers.method_1021(1.0 / originDistance);
        double tolerance = config.clashDetectionRadius + first.collisionRadius() + second.collisionRadius();
        // The search starts at tolerance squared, so only approaches within the tolerance can
        // become the best point.
        double bestDistanceSquared = tolerance * tolerance;
        class_243 bestPoint = null;
        // firstTravel and secondTravel hold the path length before the current segment, which
        // turns a segment parameter into a distance from the beam's source.
        double firstTravel = 0.0;
        for (int firstIndex = 0; firstIndex < firstPath.size() - 1; firstIndex++) {
            class_243 firstStart = firstPath.get(firstIndex);
            class_243 firstEnd = firstPath.get(firstIndex + 1);
            class_243 firstDelta = firstEnd.method_1020(firstStart);
            double firstLength = firstDelta.method_1033();
            if (firstLength < 1.0e-6) {
                continue;
            }
            class_243 firstTangent = firstDelta.method_1021(1.0 / firstLength);
            double secondTravel = 0.0;
            for (int secondIndex = 0; secondIndex < secondPath.size() - 1; secondIndex++) {
                class_243 secondStart = secondPath.get(secondIndex);
                class_243 secondEnd = secondPath.get(secondIndex + 1);
                class_243 secondDelta = secondEnd.method_1020(secondStart);
                double secondLength = secondDelta.method_1033();
                if (secondLength < 1.0e-6) {
                    continue;
                }
                class_243 secondTangent = secondDelta.method_1021(1.0 / secondLength);
                // Opposite tangents represent a head-on clash; same-direction overlap
                // is normal beam geometry rather than an opposing collision.
                if (firstTangent.method_1026(secondTangent.method_22882()) < config.clashAimThreshold) {
                    // Every skip path still adds the segment length, so later segments of the
                    // second path keep the right distance from its source.
                    secondTravel += secondLength;
                    continue;
                }
                SegmentApproach approach = closestSegmentApproach(
                    firstStart,
                    firstEnd,
                    secondStart,
                    secondEnd
                );
                // Example: 5 blocks of earlier segments, a 4-block segment and t = 0.5 put the
                // contact 7 blocks along the first beam.
                double firstDistance = firstTravel + firstLength * approach.firstT();
                double secondDistance = secondTravel + secondLength * approach.secondT();
                // The comparison is strict, so an approach exactly as close as the current best
                // still replaces it, and a later segment pair wins ties.
                if (firstDistance < firstSafetyMargin
                    || secondDistance < secondSafetyMargin
                    || approach.distanceSquared() > bestDistanceSquared) {
                    secondTravel += secondLength;
                    continue;
                }
                // The contact point is halfway between the closest points on the two segments.
                class_243 midpoint = approach.firstPoint().method_1019(approach.secondPoint()).method_1021(0.5);
                if (isPathBlocked(first, firstPath, midpoint)
                    || isPathBlocked(second, secondPath, midpoint)) {
                    secondTravel += secondLength;
                    continue;
                }
                bestDistanceSquared = approach.distanceSquared();
                bestPoint = midpoint;
                secondTravel += secondLength;
            }
            firstTravel += firstLength;
        }
        return bestPoint == null
            ? null
            : new ClashGeometry(
                firstCenter,
                secondCenter,
                bestPoint,
                axis,
                originDistance,
                firstSafetyMargin,
                secondSafetyMargin
            );
    }

    /**
     * Finds the closest points between two segments by solving for the unclamped parameters,
     * clamping the first, recomputing and clamping the second, then recomputing the first. When
     * the segments are near parallel the denominator vanishes, so the first point is fixed at its
     * start and projected onto the second. Example: (0,0,0)-(2,0,0) against (1,1,0)-(1,-1,0) gives
     * both parameters 0.5, a shared point (1,0,0) and a squared distance of 0.
     */
    private static SegmentApproach closestSegmentApproach(class_243 firstStart, class_243 firstEnd,
                                                          class_243 secondStart, class_243 secondEnd) {
        class_243 firstDelta = firstEnd.method_1020(firstStart);
        class_243 secondDelta = secondEnd.method_1020(secondStart);
        class_243 offset = firstStart.method_1020(secondStart);
        double firstLengthSquared = firstDelta.method_1027();
        double secondLengthSquared = secondDelta.method_1027();
        double cross = firstDelta.method_1026(secondDelta);
        double firstOffset = firstDelta.method_1026(offset);
        double secondOffset = secondDelta.method_1026(offset);
        // This value is never negative, since the squared dot product cannot exceed the product of
        // the squared lengths. It nears zero only for parallel segments. Callers skip segments
        // shorter than 1.0e-6, so the lengths divided by here are not zero.
        double denominator = firstLengthSquared * secondLengthSquared - cross * cross;
        double firstT;
        double secondT;
        if (denominator < 1.0e-10) {
            firstT = 0.0;
            secondT = class_3532.method_15350(secondOffset / secondLengthSquared, 0.0, 1.0);
        } else {
            firstT = class_3532.method_15350(
                (cross * secondOffset - firstOffset * secondLengthSquared) / denominator,
                0.0,
                1.0
            );
            secondT = class_3532.method_15350(
                (cross * firstT + secondOffset) / secondLengthSquared,
                0.0,
                1.0
            );
            firstT = class_3532.method_15350(
                (cross * secondT - firstOffset) / firstLengthSquared,
                0.0,
                1.0
            );
        }
        class_243 firstPoint = firstStart.method_1019(firstDelta.method_1021(firstT));
        class_243 secondPoint = secondStart.method_1019(secondDelta.method_1021(secondT));
        return new SegmentApproach(
            firstPoint,
            secondPoint,
            firstT,
            secondT,
            firstPoint.method_1025(secondPoint)
        );
    }

    /**
     * Walks the path from its source. For each segment it casts a block ray from the segment start
     * to the point on that segment nearest the contact, and reports blocked on the first hit. The
     * walk stops unblocked at the first segment that comes within 0.01 blocks of the contact, that
     * is, a squared distance under 1.0e-4.
     */
    private static boolean isPathBlocked(Participant participant, List<class_243> path, class_243 contact) {
        for (int index = 0; index < path.size() - 1; index++) {
            class_243 start = path.get(index);
            class_243 end = path.get(index + 1);
            class_243 closest = closestPoint(start, end, contact);
            // The ray is cast with the participant's entity as the context entity, and any result
            // other than the no-hit type counts as blocked.
            if (participant.world().method_17742(new class_3959(
                start,
                closest,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                participant.entity()
            )).method_17783() != class_239.class_240.field_1333) {
                return true;
            }
            if (closest.method_1025(contact) < 1.0e-4) {
                return false;
            }
        }
        return false;
    }

    /**
     * Projects the point onto the segment and clamps the projection to its ends. A degenerate
     * segment returns its start.
     */
    private static class_243 closestPoint(class_243 start, class_243 end, class_243 point) {
        class_243 delta = end.method_1020(start);
        double lengthSquared = delta.method_1027();
        if (lengthSquared < 1.0e-10) {
            return start;
        }
        double parameter = class_3532.method_15350(
            point.method_1020(start).method_1026(delta) / lengthSquared,
            0.0,
            1.0
        );
        return start.method_1019(delta.method_1021(parameter));
    }

    /**
     * Only a mismatch counts: when both beams or neither are charged granite, the clash proceeds
     * normally. The losing participant's lockedUntil is the current tick, so it gets no extra
     * lockout time.
     */
    private static boolean instantExtinguish(Participant first, Participant second, long worldTime) {
        boolean firstCharged = first.clashProfile() == ClashProfile.GRANITE_CHARGED;
        boolean secondCharged = second.clashProfile() == ClashProfile.GRANITE_CHARGED;
        if (firstCharged == secondCharged) {
            return false;
        }
        if (firstCharged) {
            second.stopForClash(worldTime);
        } else {
            first.stopForClash(worldTime);
        }
        return true;
    }

    /**
     * The existing state is reused while both sides keep their profiles; a change in strength
     * alone does not restart the clash. A profile change restarts the clash from the previous
     * contact point with new strengths, tier and start tick. The current geometry is used if the
     * beams still meet, otherwise the line between their origins.
     */
    private static ClashState refreshState(ClashKey key, ClashState previous,
                                           Participant first, Participant second,
                                           ClashGeometry geometry, GeneralConfig config,
                                           long worldTime) {
        if (previous.matches(first, second)) {
            return previous;
        }
        ClashGeometry current = geometry == null
            ? formationGeometry(first, second, config)
            : geometry;
        return createState(key, first, second, previous.position, current, config, worldTime);
    }

    /**
     * Builds either an equal clash that holds at the centre or a moving one whose contact point
     * travels toward the weaker side. The pace comes from the tier chosen by the strength ratio.
     */
    private static ClashState createState(ClashKey key, Participant first, Participant second,
                                          class_243 startPoint, ClashGeometry geometry,
                                          GeneralConfig config, long worldTime) {
        double firstStrength = first.clashStrength();
        double secondStrength = second.clashStrength();
        double difference = firstStrength - secondStrength;
        // Strengths within epsilon of each other produce an equal clash, which ends only when it
        // times out.
        if (Math.abs(difference) <= STRENGTH_EPSILON) {
            return ClashState.equal(key, first, second, startPoint, geometry, worldTime, first.world(), chargedVsCharged(first, second));
        }

        boolean firstStronger = difference > 0.0;
        Participant stronger = firstStronger ? first : second;
        Participant weaker = firstStronger ? second : first;
        double strongerStrength = Math.max(stronger.clashStrength(), STRENGTH_EPSILON);
        double weakerStrength = Math.max(weaker.clashStrength(), STRENGTH_EPSILON);
        // The ratio is the surplus over the weaker strength, and both strengths are floored at
        // epsilon so it never divides by zero. Epsilon is also added so float rounding cannot drop
        // a ratio just below a tier threshold. Example: 1.4 against 1.0 gives 0.40 (fast), 1.3
        // gives 0.30 (medium), 1.2 gives 0.20 (slow).
        double strengthRatio = (strongerStrength - weakerStrength) / weakerStrength + STRENGTH_EPSILON;
        ClashTier tier = ClashTier.fromRatio(strengthRatio, config);
        // Coordinate 0 is the first side's boundary and 1 the second's, so a target of 1.0 when
        // the first side is stronger drives the contact point toward the second, weaker caster.
        return ClashState.moving(
            key,
            first,
            second,
            startPoint,
            geometry,
            firstStronger ? 1.0 : 0.0,
            stronger.id(),
            weaker.id(),
            worldTime,
            first.world(),
            tier,
            chargedVsCharged(first, second)
        );
    }

    /**
     * The axis is recomputed from the current origins every tick, so the formation follows the
     * casters as they move. An equal clash eases to the centre over STABILIZATION_TICKS and
     * explodes after equalClashDurationTicks. A moving clash eases from its start coordinate to
     * its target over the tier duration and explodes on arrival.
     */
    private static ClashEnd tickState(ClashKey key, ClashState state,
                                      Participant first, Participant second,
                                      ClashGeometry geometry, GeneralConfig config,
                                      long worldTime) {
        ClashGeometry formation = formationGeometry(first, second, config);
        state.axis = formation.axis();
        if (state.equal) {
            double stabilization = class_3532.method_15350(
                (worldTime - state.startTick) / (double) STABILIZATION_TICKS,
                0.0,
                1.0
            );
            // This is the smoothstep curve 3s² − 2s³, which starts and ends with zero slope.
            // Example: s = 0.5 gives 0.5, and s = 0.25 gives 0.15625.
            double easedStabilization = stabilization * stabilization
                * (3.0 - 2.0 * stabilization);
            state.position = pointInFormation(
                state,
                formation,
                class_3532.method_16436(easedStabilization, state.startCoordinate, 0.5),
                worldTime
            );
            // Elapsed time is measured from startTick, which a profile change resets, so a
            // restarted equal clash gets its full duration again.
            if (worldTime - state.startTick >= config.equalClashDurationTicks) {
                explodeClash(state, config, first.entity());
                stopAndLock(first, config, worldTime);
                stopAndLock(second, config, worldTime);
                return ClashEnd.finished();
            }
            return ClashEnd.active();
        }

        // Example: with a tier duration of 40 ticks, 10 ticks in gives progress 0.25 and eased
        // progress 0.15625, so the contact point has covered about 16% of the way to the target.
        double progress = Math.min(
            1.0,
            (worldTime - state.startTick) / (double) state.durationTicks
        );
        double eased = progress * progress * (3.0 - 2.0 * progress);
        double coordinate = class_3532.method_16436(
            eased,
            state.startCoordinate,
            state.targetCoordinate
        );
        state.position = pointInFormation(state, formation, coordinate, worldTime);
        // The explosion and both lockouts come before returning finished; the caller then removes
        // the state and sets the cooldown.
        if (progress >= 1.0) {
            explodeOverpower(state, config, first.entity());
            stopAndLock(first, config, worldTime);
            stopAndLock(second, config, worldTime);
            return ClashEnd.finished();
        }
        return ClashEnd.active();
    }

    private static void interruptClash(ClashKey key, ClashState state,
                                       Participant first, Participant second,
                                       GeneralConfig config, long worldTime) {
        // The explosion is credited to the first participant still present, then the second. If
        // both are gone, the explosion routine falls back to looking up the stored caster.
        explodeClash(state, config, first == null ? (second == null ? null : second.entity()) : first.entity());
        if (first != null) {
            stopAndLock(first, config, worldTime);
        }
        if (second != null) {
            stopAndLock(second, config, worldTime);
        }
        CLASHES.remove(key);
        CLASH_COOLDOWNS.put(key, worldTime + config.clashOverpowerCooldownTicks);
    }

    /**
     * Uses the beam origins themselves, not beamCenter, so the formation axis and midpoint follow
     * where the beams start. If the origins coincide, the x axis is used.
     */
    private static ClashGeometry formationGeometry(Participant first, Participant second,
                                                   GeneralConfig config) {
        class_243 firstCenter = first.origin();
        class_243 secondCenter = second.origin();
        class_243 between = secondCenter.method_1020(firstCenter);
        double distance = between.method_1033();
        class_243 axis = distance < 1.0e-6
            ? new class_243(1.0, 0.0, 0.0)
            : between.method_1021(1.0 / distance);
        double firstMargin = Math.max(config.clashPlayerMargin, first.collisionRadius() + 0.3);
        double secondMargin = Math.max(config.clashPlayerMargin, second.collisionRadius() + 0.3);
        return new ClashGeometry(
            firstCenter,
            secondCenter,
            firstCenter.method_1019(secondCenter).method_1021(0.5),
            axis,
            distance,
            firstMargin,
            secondMargin
        );
    }

    /**
     * Maps a coordinate in [0, 1] onto the segment between the two boundaries, each pushed inward
     * from its caster by that side's safety margin. Out-of-range coordinates are clamped. Example:
     * centres at x = 0 and x = 10 with margins of 1.2 give boundaries at 1.2 and 8.8, and
     * coordinate 0.5 lands at 5.0.
     */
    private static class_243 pointInFormation(ClashGeometry geometry, double coordinate) {
        class_243 firstBoundary = geometry.firstCenter().method_1019(
            geometry.axis().method_1021(geometry.firstSafetyMargin())
        );
        class_243 secondBoundary = geometry.secondCenter().method_1020(
            geometry.axis().method_1021(geometry.secondSafetyMargin())
        );
        return firstBoundary.method_35590(secondBoundary, class_3532.method_15350(coordinate, 0.0, 1.0));
    }

    private static class_243 pointInFormation(ClashState state, ClashGeometry geometry,
                                              double coordinate, long worldTime) {
        // The base point is then shifted by the clash's starting sideways and vertical offsets,
        // scaled by one minus the eased stabilization. This slides a contact that began off the
        // line onto it over STABILIZATION_TICKS; at 5 of 10 ticks, half of each offset remains.
        class_243 base = pointInFormation(geometry, coordinate);
        double stabilization = class_3532.method_15350(
            (worldTime - state.startTick) / (double) STABILIZATION_TICKS,
            0.0,
            1.0
        );
        double remaining = 1.0 - stabilization * stabilization
            * (3.0 - 2.0 * stabilization);
        class_243 side = formationSide(geometry.axis());
        class_243 up = side.method_1036(geometry.axis()).method_1029();
        return base.method_1019(side.method_1021(state.initialSideOffset * remaining))
            .method_1019(up.method_1021(state.initialUpOffset * remaining));
    }

    /**
     * Returns a unit vector across the axis and world up. When the axis is vertical that cross
     * product vanishes, so the x axis is used instead.
     */
    private static class_243 formationSide(class_243 axis) {
        class_243 side = axis.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0e-6) {
            side = axis.method_1036(new class_243(1.0, 0.0, 0.0));
        }
        return side.method_1029();
    }

    /**
     * The inverse of the simple pointInFormation. It projects a point onto the
     * boundary-to-boundary span and clamps the result, ignoring any sideways offset. When the
     * boundaries coincide it returns 0.5.
     */
    private static double coordinateInFormation(ClashGeometry geometry, class_243 point) {
        class_243 firstBoundary = geometry.firstCenter().method_1019(
            geometry.axis().method_1021(geometry.firstSafetyMargin())
        );
        class_243 secondBoundary = geometry.secondCenter().method_1020(
            geometry.axis().method_1021(geometry.secondSafetyMargin())
        );
        class_243 span = secondBoundary.method_1020(firstBoundary);
        if (span.method_1027() < 1.0e-6) {
            return 0.5;
        }
        return class_3532.method_15350(
            point.method_1020(firstBoundary).method_1026(span) / span.method_1027(),
            0.0,
            1.0
        );
    }

    /**
     * Blends two RGB colours after discarding any alpha bits. Two greys average in RGB. When only
     * one colour is grey, the hue of the other is used. Otherwise the hue is the midpoint along
     * the shorter arc of the wheel, with saturation and value averaged. Example: hues 350 and 10
     * differ by 340, so the blend is (10 + 350 + 360) / 2 mod 360 = 0, not 180.
     */
    static int combineColors(int first, int second) {
        first &= 0x00FFFFFF;
        second &= 0x00FFFFFF;
        if (first == second) {
            return first;
        }
        Hsv firstHsv = rgbToHsv(first);
        Hsv secondHsv = rgbToHsv(second);
        if (firstHsv.saturation < 1.0e-6 && secondHsv.saturation < 1.0e-6) {
            return averageRgb(first, second);
        }
        double hue;
        if (firstHsv.saturation < 1.0e-6) {
            hue = secondHsv.hue;
        } else if (secondHsv.saturation < 1.0e-6) {
            hue = firstHsv.hue;
        } else {
            double lowHue = Math.min(firstHsv.hue, secondHsv.hue);
            double highHue = Math.max(firstHsv.hue, secondHsv.hue);
            double gap = highHue - lowHue;
            hue = gap < 180.0
                ? (lowHue + highHue) * 0.5
                : ((lowHue + highHue + 360.0) * 0.5) % 360.0;
        }
        double saturation = (firstHsv.saturation + secondHsv.saturation) * 0.5;
        double value = (firstHsv.value + secondHsv.value) * 0.5;
        return hsvToRgb(hue, saturation, value);
    }

    /**
     * Adding one before halving rounds each channel half up. Example: 0 and 255 average to 128.
     */
    private static int averageRgb(int first, int second) {
        int red = (((first >> 16) & 0xFF) + ((second >> 16) & 0xFF) + 1) / 2;
        int green = (((first >> 8) & 0xFF) + ((second >> 8) & 0xFF) + 1) / 2;
        int blue = ((first & 0xFF) + (second & 0xFF) + 1) / 2;
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Converts to hue in degrees in [0, 360) and saturation and value in [0, 1]. Example: 0x00FF00
     * has green as the maximum with delta 1, giving hue 60 * (0 + 2) = 120, saturation 1 and value
     * 1.
     */
    private static Hsv rgbToHsv(int rgb) {
        double red = ((rgb >> 16) & 0xFF) / 255.0;
        double green = ((rgb >> 8) & 0xFF) / 255.0;
        double blue = (rgb & 0xFF) / 255.0;
        double maximum = Math.max(red, Math.max(green, blue));
        double minimum = Math.min(red, Math.min(green, blue));
        double delta = maximum - minimum;
        double hue;
        if (delta < 1.0e-6) {
            hue = 0.0;
        } else if (maximum == red) {
            // Java's % keeps the sign of the dividend, so this can go negative when blue exceeds
            // green; the check below adds 360.
            hue = 60.0 * (((green - blue) / delta) % 6.0);
        } else if (maximum == green) {
            hue = 60.0 * (((blue - red) / delta) + 2.0);
        } else {
            hue = 60.0 * (((red - green) / delta) + 4.0);
        }
        if (hue < 0.0) {
            hue += 360.0;
        }
        double saturation = maximum < 1.0e-6 ? 0.0 : delta / maximum;
        return new Hsv(hue, saturation, maximum);
    }

    /**
     * The hue is first wrapped into [0, 360) and split into six 60-degree sectors, each with its
     * own ordering of chroma and intermediate across the channels. Example: hue 120, saturation 1
     * and value 1 fall in the third sector and give 0x00FF00.
     */
    private static int hsvToRgb(double hue, double saturation, double value) {
        double normalizedHue = ((hue % 360.0) + 360.0) % 360.0;
        double chroma = value * saturation;
        double hueSector = normalizedHue / 60.0;
        double intermediate = chroma * (1.0 - Math.abs((hueSector % 2.0) - 1.0));
        double red;
        double green;
        double blue;
        if (hueSector < 1.0) {
            red = chroma;
            green = intermediate;
            blue = 0.0;
        } else if (hueSector < 2.0) {
            red = intermediate;
            green = chroma;
            blue = 0.0;
        } else if (hueSector < 3.0) {
            red = 0.0;
            green = chroma;
            blue = intermediate;
        } else if (hueSector < 4.0) {
            red = 0.0;
            green = intermediate;
            blue = chroma;
        } else if (hueSector < 5.0) {
            red = intermediate;
            green = 0.0;
            blue = chroma;
        } else {
            red = chroma;
            green = 0.0;
            blue = intermediate;
        }
        double offset = value - chroma;
        // Each channel is rounded and clamped to a byte before packing, so rounding drift cannot
        // spill into a neighbouring channel.
        int redByte = class_3532.method_15340((int) Math.round((red + offset) * 255.0), 0, 255);
        int greenByte = class_3532.method_15340((int) Math.round((green + offset) * 255.0), 0, 255);
        int blueByte = class_3532.method_15340((int) Math.round((blue + offset) * 255.0), 0, 255);
        return (redByte << 16) | (greenByte << 8) | blueByte;
    }

    private record Hsv(double hue, double saturation, double value) {
    }

    /**
     * Each tick both casters turn toward the contact point and have their velocity replaced by a
     * held velocity. A tether then keeps their distance between 0.55 and 1.45 of the starting
     * distance, adding equal and opposite corrections along the line between them. Example: a
     * starting distance of 10 gives a band of 5.5 to 14.5; at distance 16 with an outward relative
     * speed of 0.1, the correction is 0.055 + 0.06 = 0.115, so each caster is pulled 0.0575 toward
     * the other.
     */
    private static void maintainCinematicFormation(Participant first, Participant second,
                                                   ClashState state) {
        faceClash(first.entity(), state.position);
        faceClash(second.entity(), state.position);

        class_243 firstVelocity = clashHeldVelocity(first.entity(), state.position);
        class_243 secondVelocity = clashHeldVelocity(second.entity(), state.position);
        class_243 between = second.entity().method_19538().method_1020(first.entity().method_19538());
        double distance = between.method_1033();
        // If the two casters stand in the same spot there is no axis to tether along, so only the
        // held velocities are applied.
        if (distance < 1.0e-5) {
            applyClashVelocity(first.entity(), firstVelocity);
            applyClashVelocity(second.entity(), secondVelocity);
            return;
        }

        class_243 axis = between.method_1021(1.0 / distance);
        double minimum = state.initialDistance * 0.55;
        double maximum = state.initialDistance * 1.45;
        class_243 relativeVelocity = secondVelocity.method_1020(firstVelocity);
        double radialSpeed = relativeVelocity.method_1026(axis);
        double correction = 0.0;
        if (distance > maximum) {
            // Outside the band, the part of the relative velocity that makes things worse is
            // cancelled at 55% and the overshoot adds 0.04 per block. Motion that already corrects
            // the distance is left alone.
            correction = Math.max(0.0, radialSpeed) * 0.55 + (distance - maximum) * 0.04;
        } else if (distance < minimum) {
            correction = Math.min(0.0, radialSpeed) * 0.55 - (minimum - distance) * 0.04;
        }
        correction = class_3532.method_15350(
            correction,
            -AIRBORNE_TETHER_MAX_CORRECTION,
            AIRBORNE_TETHER_MAX_CORRECTION
        );
        if (Math.abs(correction) >= 1.0e-4) {
            class_243 adjustment = axis.method_1021(correction * 0.5);
            firstVelocity = firstVelocity.method_1019(adjustment);
            secondVelocity = secondVelocity.method_1020(adjustment);
        }
        applyClashVelocity(first.entity(), firstVelocity);
        applyClashVelocity(second.entity(), secondVelocity);
    }

    /**
     * Keeps only a small fraction of the entity's own motion and adds a slight drift directly away
     * from the contact point. On the ground the drift is horizontal only.
     */
    private static class_243 clashHeldVelocity(class_1309 entity, class_243 clashPoint) {
        class_243 velocity = entity.method_18798()
            .method_1021(CLASH_MOVEMENT_DAMPING);
        class_243 away = entity.method_5829().method_1005().method_1020(clashPoint);
        if (entity.method_24828()) {
            away = new class_243(away.field_1352, 0.0, away.field_1350);
        }
        if (away.method_1027() > 1.0e-6) {
            velocity = velocity.method_1019(away.method_1029().method_1021(CLASH_OUTWARD_DRIFT));
        }
        // On the ground only downward motion is kept; in the air vertical motion is clamped.
        double vertical = entity.method_24828()
            ? Math.min(0.0, velocity.field_1351)
            : class_3532.method_15350(velocity.field_1351, -0.04, 0.04);
        return new class_243(velocity.field_1352, vertical, velocity.field_1350);
    }

    /**
     * Replaces the entity's motion rather than adding to it, and also sets two entity fields, on
     * every clash tick for both casters.
     */
    private static void applyClashVelocity(class_1309 entity, class_243 velocity) {
        entity.method_18799(velocity);
        entity.field_6037 = true;
        entity.field_6017 = 0.0F;
    }

    /**
     * Computes yaw and pitch from the eye position to the point, then turns at most
     * LOOK_TURN_DEGREES_PER_TICK on each axis. The yaw difference is wrapped first, so the caster
     * turns the short way: from 170 toward −170 the delta is 20, so yaw moves to 174. Pitch is
     * kept within ±90.
     */
    private static void faceClash(class_1309 entity, class_243 point) {
        class_243 origin = entity.method_33571();
        class_243 offset = point.method_1020(origin);
        if (offset.method_1027() < 1.0e-6) {
            return;
        }

        double horizontal = Math.sqrt(offset.field_1352 * offset.field_1352 + offset.field_1350 * offset.field_1350);
        float targetYaw = (float) (Math.toDegrees(Math.atan2(offset.field_1350, offset.field_1352)) - 90.0);
        float targetPitch = (float) -Math.toDegrees(Math.atan2(offset.field_1351, horizontal));
        float yaw = entity.method_36454() + class_3532.method_15363(
            class_3532.method_15393(targetYaw - entity.method_36454()),
            -LOOK_TURN_DEGREES_PER_TICK,
            LOOK_TURN_DEGREES_PER_TICK
        );
        float pitch = entity.method_36455() + class_3532.method_15363(
            targetPitch - entity.method_36455(),
            -LOOK_TURN_DEGREES_PER_TICK,
            LOOK_TURN_DEGREES_PER_TICK
        );
        entity.method_36456(yaw);
        entity.method_5847(yaw);
        entity.method_36457(class_3532.method_15363(pitch, -90.0F, 90.0F));
    }

    /**
     * The owner's lockout and the participant's stop share the same end tick, so the beam stays
     * off exactly as long as the owner is fatigued.
     */
    private static void stopAndLock(Participant participant, GeneralConfig config, long worldTime) {
        long lockedUntil = worldTime + config.clashLaserLockoutTicks;
        lockOwner(participant.ownerUuid(), lockedUntil);
        participant.stopForClash(lockedUntil);
    }

    /**
     * Casts a block ray from the beam origin to the target point. Any result other than the no-hit
     * type means the line is blocked.
     */
    private static boolean isBlocked(Participant participant, class_243 end) {
        return participant.world().method_17742(new class_3959(
            participant.origin(),
            end,
            class_3959.class_3960.field_17558,
            class_3959.class_242.field_1348,
            participant.entity()
        )).method_17783() != class_239.class_240.field_1333;
    }

    private static boolean chargedVsCharged(Participant first, Participant second) {
        return first.clashProfile() == ClashProfile.GRANITE_CHARGED
            && second.clashProfile() == ClashProfile.GRANITE_CHARGED;
    }

    /**
     * Takes x and z from the middle of the entity's body but y from the beam origin, so the
     * distances and the axis are measured at beam height.
     */
    private static class_243 beamCenter(Participant participant) {
        class_1309 entity = participant.entity();
        class_243 center = entity.method_19538().method_1031(0.0, entity.method_17682() * 0.5, 0.0);
        return new class_243(center.field_1352, participant.origin().field_1351, center.field_1350);
    }

    /**
     * Runs every active tick. It spawns particles at the contact point, broadcasts clash
     * particles, and gently shakes players within ACTIVE_SHAKE_RADIUS. Every 12 world ticks it
     * adds a shockwave, larger when both beams are charged granite, and every 10 world ticks a
     * sound.
     */
    private static void spawnClashVisual(class_1309 caster, class_243 position, class_243 axis,
                                         boolean chargedVsCharged, long worldTime) {
        class_3218 world = (class_3218) caster.method_37908();
        world.method_14199(
            class_2398.field_29644,
            position.field_1352,
            position.field_1351,
            position.field_1350,
            10,
            0.28,
            0.28,
            0.28,
            0.08
        );
        world.method_14199(
            class_2398.field_11207,
            position.field_1352,
            position.field_1351,
            position.field_1350,
            3,
            0.22,
            0.22,
            0.22,
            0.025
        );
        LaserVisionNetworking.broadcastBeamClashParticles(caster, position, safeAxis(axis), false, chargedVsCharged);
        shakeNearby(world, position, 0.08F, 2);

        if (worldTime % ACTIVE_SHOCKWAVE_INTERVAL_TICKS == 0) {
            SuperStrengthNetworking.broadcastShockwave(
                caster,
                position,
                safeAxis(axis),
                chargedVsCharged
                    ? ACTIVE_CHARGED_SHOCKWAVE_RADIUS
                    : ACTIVE_SHOCKWAVE_RADIUS
            );
        }
        if (worldTime % 10 == 0) {
            world.method_43128(
                null,
                position.field_1352,
                position.field_1351,
                position.field_1350,
                class_3417.field_14891,
                class_3419.field_15248,
                0.45F,
                1.65F
            );
        }
    }

    /**
     * Both entry points ignore config and differ only in name. Each falls back to the caster
     * stored in the state when no preferred caster is given.
     */
    private static void explodeClash(ClashState state, GeneralConfig config, class_1309 preferredCaster) {
        explodeClash(state, preferredCaster == null ? state.resolveVisualCaster() : preferredCaster);
    }

    private static void explodeOverpower(ClashState state, GeneralConfig config, class_1309 preferredCaster) {
        explodeClash(state, preferredCaster == null ? state.resolveVisualCaster() : preferredCaster);
    }

    /**
     * Everything scales with the clamped power. The visible sphere is twice the damage radius and
     * the shockwave twice that again. Example: power 0.5 gives radius 17, damage 22, knockback
     * 1.35, a visible radius of 34, a shockwave radius of 68 and round(10.875) = 11 expansion
     * ticks.
     */
    private static void explodeClash(ClashState state, class_1309 caster) {
        class_3218 world = state.world;
        class_243 position = state.position;
        class_243 axis = state.axis;
        boolean chargedVsCharged = state.chargedVsCharged;
        float power = class_3532.method_15363(state.explosionPower, 0.0F, 1.0F);
        double radius = explosionRadiusForPower(power);
        double visibleSphereRadius = radius * 2.0;
        double shockwaveRadius = visibleSphereRadius * 2.0;
        double damage = explosionDamageForPower(power);
        double knockback = class_3532.method_16436(power, 0.40, 2.30);
        int expansionTicks = Math.max(
            4,
            Math.round((float) (STARLIGHT_EXPLOSION_TICKS * (0.45 + power * 0.55)))
        );

        world.method_14199(
            class_2398.field_11221,
            position.field_1352,
            position.field_1351,
            position.field_1350,
            1,
            0.0,
            0.0,
            0.0,
            0.0
        );
        world.method_14199(
            class_2398.field_29644,
            position.field_1352,
            position.field_1351,
            position.field_1350,
            32,
            0.65,
            0.65,
            0.65,
            0.2
        );
        // The caster-based broadcasts are skipped without a caster, while the world particles,
        // sounds, explosion broadcast and shake still play.
        if (caster != null) {
            LaserVisionNetworking.broadcastBeamClashParticles(caster, position, safeAxis(axis), true, chargedVsCharged);
            LaserVisionNetworking.broadcastBeamClashShockwave(caster, position, shockwaveRadius, chargedVsCharged);
        }
        world.method_43128(
            null,
            position.field_1352,
            position.field_1351,
            position.field_1350,
            class_3417.field_15152,
            class_3419.field_15248,
            1.0F,
            1.0F
        );
        SpatialAbilityAudio.explosion(world, position, 0.8F + power * 1.7F, visibleSphereRadius);
        LaserVisionNetworking.broadcastBeamClashExplosion(
            world,
            position,
            radius,
            expansionTicks,
            state.combinedColor,
            power
        );
        shakeExplosionNearby(world, position, visibleSphereRadius, power);

        if (radius <= 0.0) {
            return;
        }

        // Damage is not dealt here. The explosion is queued and applied as its radius grows over
        // later calculate calls.
        ACTIVE_EXPLOSIONS.add(new ExpandingClashExplosion(
            world,
            position,
            radius,
            damage,
            knockback,
            expansionTicks,
            caster
        ));
    }

    /** Explosion radius for the given clash power. */
    static double explosionRadiusForPower(float power) {
        // Power is clamped to [0, 1] and mapped linearly from 4 to 30 blocks. Example: power 0.25
        // gives 10.5.
        return class_3532.method_16436(class_3532.method_15363(power, 0.0F, 1.0F),
            MIN_EXPLOSION_RADIUS, STARLIGHT_EXPLOSION_RADIUS);
    }

    /** Center damage for the given clash power. */
    static double explosionDamageForPower(float power) {
        // Power is clamped to [0, 1] and mapped linearly from 4 to 40 damage at the centre.
        // Example: power 0.25 gives 13.
        return class_3532.method_16436(class_3532.method_15363(power, 0.0F, 1.0F),
            MIN_EXPLOSION_DAMAGE, STARLIGHT_EXPLOSION_DAMAGE);
    }

    /**
     * Each call ages every explosion by one tick and grows its radius linearly to full size over
     * expansionTicks. Each living entity inside is hit at most once per explosion, and the
     * explosion is dropped once fully grown. Example: radius 17 over 11 ticks reaches 4.64 at age
     * 3. An entity 8.5 blocks out, hit when the sphere arrives, takes 22 * 0.5 = 11 damage and a
     * push of strength 0.675.
     */
    private static void tickExpandingExplosions() {
        Iterator<ExpandingClashExplosion> iterator = ACTIVE_EXPLOSIONS.iterator();
        while (iterator.hasNext()) {
            ExpandingClashExplosion explosion = iterator.next();
            explosion.ageTicks++;
            double progress = Math.min(1.0, explosion.ageTicks / (double) explosion.expansionTicks);
            double currentRadius = explosion.radius * progress;
            // The search box extends 2 blocks beyond the current radius so entities whose centre
            // is just outside, but whose body reaches in, are still found.
            class_238 area = new class_238(explosion.center, explosion.center).method_1014(currentRadius + 2.0);

            for (class_1309 entity : explosion.world.method_8390(
                class_1309.class,
                area,
                class_1309::method_5805
            )) {
                // Excludes entities caught by the first check and those this explosion has already
                // hit, so one explosion never strikes the same entity twice.
                if (entity.method_7325() || explosion.hitEntities.contains(entity.method_5667())) {
                    continue;
                }
                class_243 center = entity.method_19538().method_1031(0.0, entity.method_17682() * 0.5, 0.0);
                class_243 offset = center.method_1020(explosion.center);
                double distance = offset.method_1033();
                // Half the entity's width lets the front of a wide body be hit early, but nothing
                // beyond the full radius is ever hit.
                if (distance > currentRadius + entity.method_17681() * 0.5 || distance > explosion.radius) {
                    continue;
                }

                explosion.hitEntities.add(entity.method_5667());
                // Damage and knockback both fall off linearly from the centre to zero at the full
                // radius, measured from the entity's mid-height.
                double falloff = Math.max(0.0, 1.0 - distance / explosion.radius);
                entity.field_6008 = 0;
                entity.method_5643(
                    explosion.caster == null
                        ? ModDamageTypes.source(explosion.world, ModDamageTypes.BEAM_CLASH)
                        : ModDamageTypes.source(explosion.world, ModDamageTypes.BEAM_CLASH, explosion.caster),
                    (float) (explosion.centerDamage * falloff)
                );

                // An entity exactly at the centre has no direction away from it, so it is pushed
                // straight up.
                class_243 push = offset.method_1027() < 1.0e-5
                    ? new class_243(0.0, 1.0, 0.0)
                    : offset.method_1029();
                double strength = explosion.knockback * falloff;
                // The vertical push is at least 0.28, so every hit lifts the entity even when it
                // stands level with or above the centre.
                entity.method_5762(
                    push.field_1352 * strength,
                    Math.max(0.28, push.field_1351 * strength + 0.3),
                    push.field_1350 * strength
                );
                entity.field_6037 = true;
            }

            if (explosion.ageTicks >= explosion.expansionTicks) {
                iterator.remove();
            }
        }
    }

    /**
     * Intensity and duration are fixed; every player within the radius gets the same shake
     * regardless of distance.
     */
    private static void shakeNearby(class_3218 world, class_243 position, float intensity, int ticks) {
        double maxDistanceSquared = ACTIVE_SHAKE_RADIUS * ACTIVE_SHAKE_RADIUS;
        for (class_3222 player : world.method_18456()) {
            if (player.method_5707(position) <= maxDistanceSquared) {
                ScreenShakeNetworking.send(player, intensity, ticks);
            }
        }
    }

    /**
     * Only player entities receive a shake; other living participants are ignored here.
     */
    private static void shakeParticipant(class_1309 entity) {
        if (entity instanceof class_3222 player) {
            ScreenShakeNetworking.send(player, 0.12F, 2);
        }
    }

    /**
     * The radius is at least 8 blocks. Intensity rises from 0.45 to 1.85 and duration from 8 to 22
     * ticks with power, then falls off linearly with distance, never below 15%. Example: power 0.5
     * gives intensity 1.15 for 15 ticks, and a player halfway out feels 0.575.
     */
    private static void shakeExplosionNearby(class_3218 world, class_243 position,
                                             double effectRadius, float power) {
        double safeRadius = Math.max(8.0, effectRadius);
        double maxDistanceSquared = safeRadius * safeRadius;
        float centerIntensity = class_3532.method_16439(
            class_3532.method_15363(power, 0.0F, 1.0F),
            0.45F,
            1.85F
        );
        int ticks = Math.round(class_3532.method_16439(
            class_3532.method_15363(power, 0.0F, 1.0F),
            8.0F,
            22.0F
        ));
        for (class_3222 player : world.method_18456()) {
            double distanceSquared = player.method_5707(position);
            if (distanceSquared > maxDistanceSquared) {
                continue;
            }
            float falloff = (float) Math.max(0.15, 1.0 - Math.sqrt(distanceSquared) / safeRadius);
            ScreenShakeNetworking.send(player, centerIntensity * falloff, ticks);
        }
    }

    private static class_243 safeAxis(class_243 axis) {
        // Returns a unit axis, substituting straight up when the axis is too short to normalize.
        return axis.method_1027() < 1.0e-5 ? new class_243(0.0, 1.0, 0.0) : axis.method_1029();
    }

    private static void putClosest(Map<String, ClashResult> points, String id,
                                   class_243 origin, ClashResult candidate) {
        ClashResult current = points.get(id);
        // The first candidate for an id is always kept, and later ones replace it only if strictly
        // nearer that participant's origin.
        if (current == null || origin.method_1025(candidate.point()) < origin.method_1025(current.point())) {
            points.put(id, candidate);
        }
    }

    /**
     * The profile sets the explosion share. Charged granite also decides instant extinguishing and
     * the larger charged visuals, and any profile change restarts a clash.
     */
    public enum ClashProfile {
        LASER,
        GRANITE_STANDARD,
        GRANITE_CHARGED,
        SOLDIER_BOY,
        BLOOD_PIERCING
    }

    /** Geometry plus clash strength for one side of a possible clash. */
    public interface Participant {
        /**
         * id must be unique per beam, because clash keys, results and stored states all look
         * participants up by it.
         */
        String id();

        UUID ownerUuid();

        class_1309 entity();

        /**
         * Assumes the entity lives in a server world; the cast fails otherwise.
         */
        default class_3218 world() {
            return (class_3218) entity().method_37908();
        }

        class_243 origin();

        class_243 direction();

        double reach();

        /**
         * Points of straight line segments describing a possibly curved beam.
         * The first point is the source; an ordinary beam is one straight segment.
         */
        default List<class_243> collisionPath() {
            // The default path runs from the origin to the end of reach, which findClash treats as
            // the straight case.
            return List.of(origin(), origin().method_1019(direction().method_1021(reach())));
        }

        /** Current intensity fraction, scaling the explosion contribution. */
        float intensityFraction();

        /**
         * Compared across the two sides to decide between an equal clash and an overpower, and to
         * pick the tier.
         */
        float clashStrength();

        /** Relative power this beam contributes to the clash explosion. */
        default float explosionContribution() {
            // Most profiles scale their share by the clamped intensity, but standard granite
            // always gives 0.25. ClashState clamps the sum of both shares to 1. Example: two
            // lasers at full intensity give 0.424, while two charged granite beams give 1.0.
            float intensity = class_3532.method_15363(intensityFraction(), 0.0F, 1.0F);
            return switch (clashProfile()) {
                case LASER -> 0.212F * intensity;
                case GRANITE_STANDARD -> 0.25F;
                case GRANITE_CHARGED -> 0.50F * intensity;
                case SOLDIER_BOY -> 0.40F * intensity;
                case BLOOD_PIERCING -> 0.18F * intensity;
            };
        }

        /**
         * Both sides' colours are blended by combineColors to tint the explosion.
         */
        int beamColorRgb();

        float clashVisualSizeMultiplier(Participant other);

        ClashProfile clashProfile();

        float collisionRadius();

        /**
         * Only active participants with positive reach are paired or counted as still present.
         */
        boolean active();

        /**
         * Called on both sides each tick the clash continues, before the state advances.
         */
        void beginClash();

        /**
         * lockedUntil is the tick until which the beam should stay off. instantExtinguish passes
         * the current tick, while stopAndLock passes the lockout end.
         */
        void stopForClash(long lockedUntil);
    }

    /**
     * Mutable per-clash record. Identity, timing, the geometry taken at start and the profiles are
     * fixed when the state is created, while axis, position, power and colour are updated each
     * tick.
     */
    private static final class ClashState {
        private final String firstId;
        private final String secondId;
        private final boolean equal;
        private final long startTick;
        private final class_3218 world;
        /**
         * Where along the boundary-to-boundary line the clash began, 0 at the first side and 1 at
         * the second; targetCoordinate is where it ends.
         */
        private final double startCoordinate;
        private final double targetCoordinate;
        /**
         * Sets the tether band in maintainCinematicFormation, and is never below 2. Example:
         * origins 1.5 apart give 2, so the band is 1.1 to 2.9.
         */
        private final double initialDistance;
        /**
         * The starting offsets across and above the formation line; they fade to zero over
         * STABILIZATION_TICKS.
         */
        private final double initialSideOffset;
        private final double initialUpOffset;
        /**
         * The tier's travel time for a moving clash; an equal clash never reads it.
         */
        private final int durationTicks;
        private final double explosionDamage;
        private final double horizontalKnockback;
        private class_243 axis;
        private final boolean chargedVsCharged;
        private final double firstStrength;
        private final double secondStrength;
        /**
         * The profiles are kept so matches can tell when a beam changed type and the clash must
         * restart.
         */
        private final ClashProfile firstProfile;
        private final ClashProfile secondProfile;
        /**
         * The first participant's owner at creation, where first is the loop's order, not the
         * key's sorted order. It serves as a fallback explosion caster when no participant is at
         * hand.
         */
        private final UUID visualCasterUuid;
        private float explosionPower;
        private int combinedColor;
        private class_243 position;

        private ClashState(ClashKey key, boolean equal, class_243 position,
                           ClashGeometry geometry, double targetCoordinate,
                           long startTick, class_3218 world, ClashTier tier,
                           boolean chargedVsCharged, Participant first, Participant second) {
            this.firstId = key.first;
            this.secondId = key.second;
            this.equal = equal;
            this.startTick = startTick;
            this.world = world;
            this.position = position;
            // The start coordinate is the projection of the start point onto the formation line,
            // and the remaining offset is split into side and up parts. This makes
            // pointInFormation reproduce the start point on the first tick and then slide it onto
            // the line.
            this.startCoordinate = coordinateInFormation(geometry, position);
            this.targetCoordinate = targetCoordinate;
            this.initialDistance = Math.max(2.0, geometry.originDistance());
            class_243 formationBase = pointInFormation(geometry, startCoordinate);
            class_243 initialOffset = position.method_1020(formationBase);
            class_243 initialSide = formationSide(geometry.axis());
            class_243 initialUp = initialSide.method_1036(geometry.axis()).method_1029();
            this.initialSideOffset = initialOffset.method_1026(initialSide);
            this.initialUpOffset = initialOffset.method_1026(initialUp);
            this.durationTicks = tier.durationTicks;
            this.explosionDamage = tier.damage;
            this.horizontalKnockback = tier.horizontalKnockback;
            this.axis = geometry.axis();
            this.chargedVsCharged = chargedVsCharged;
            // The strengths and profiles are matched to the key's ids, not to the argument order,
            // via strengthFor and profileFor.
            this.firstStrength = strengthFor(firstId, first, second);
            this.secondStrength = strengthFor(secondId, first, second);
            this.firstProfile = profileFor(firstId, first, second);
            this.secondProfile = profileFor(secondId, first, second);
            this.visualCasterUuid = first.ownerUuid();
            this.explosionPower = class_3532.method_15363(
                first.explosionContribution() + second.explosionContribution(),
                0.0F,
                1.0F
            );
            this.combinedColor = combineColors(
                first.beamColorRgb(),
                second.beamColorRgb()
            );
        }

        /**
         * An equal clash aims for the centre and uses the empty tier; its end is governed by
         * equalClashDurationTicks instead.
         */
        private static ClashState equal(ClashKey key, Participant first, Participant second,
                                        class_243 startPoint, ClashGeometry geometry,
                                        long startTick, class_3218 world, boolean chargedVsCharged) {
            return new ClashState(
                key,
                true,
                startPoint,
                geometry,
                0.5,
                startTick,
                world,
                ClashTier.none(),
                chargedVsCharged,
                first,
                second
            );
        }

        private static ClashState moving(ClashKey key, Participant first, Participant second,
                                         class_243 midpoint, ClashGeometry geometry,
                                         double targetCoordinate,
                                         @SuppressWarnings("unused") String strongerId,
                                         @SuppressWarnings("unused") String weakerId,
                                         long startTick, class_3218 world,
                                         ClashTier tier, boolean chargedVsCharged) {
            return new ClashState(
                key,
                false,
                midpoint,
                geometry,
                targetCoordinate,
                startTick,
                world,
                tier,
                chargedVsCharged,
                first,
                second
            );
        }

        /**
         * Compares only the profiles, each matched to the key's ids, so the argument order of the
         * participants does not matter.
         */
        private boolean matches(Participant first, Participant second) {
            return firstProfile == profileFor(firstId, first, second)
                && secondProfile == profileFor(secondId, first, second);
        }

        private void updateEndingSnapshot(Participant first, Participant second) {
            this.explosionPower = class_3532.method_15363(
                first.explosionContribution() + second.explosionContribution(),
                0.0F,
                1.0F
            );
            this.combinedColor = combineColors(
                first.beamColorRgb(),
                second.beamColorRgb()
            );
        }

        private class_1309 resolveVisualCaster() {
            if (visualCasterUuid == null) {
                return null;
            }
            // Looks the owner up in the clash's world and accepts only a living entity, so an
            // owner who has left that world yields no caster.
            return world.method_14190(visualCasterUuid) instanceof class_1309 living ? living : null;
        }

        /**
         * Any id that does not match first is treated as second's, which holds because the key's
         * ids come from these two participants.
         */
        private static double strengthFor(String id, Participant first, Participant second) {
            return first.id().equals(id) ? first.clashStrength() : second.clashStrength();
        }

        private static ClashProfile profileFor(String id, Participant first, Participant second) {
            return first.id().equals(id) ? first.clashProfile() : second.clashProfile();
        }
    }

    /** Effect strength scales with the difference between the two beam powers. */
    private record ClashTier(int durationTicks, double damage, double horizontalKnockback) {
        /**
         * The ratio is the stronger side's surplus over the weaker, and it picks the fast tier
         * from 0.40, the medium tier from 0.25, and the slow tier below that. Example: 1.0 against
         * 0.8 gives 0.25 plus epsilon, so the medium tier applies.
         */
        private static ClashTier fromRatio(double ratio, GeneralConfig config) {
            if (ratio >= 0.40) {
                return new ClashTier(
                    config.overpowerFastTicks,
                    config.overpowerFastDamage,
                    config.overpowerFastHorizontalKnockback
                );
            }
            if (ratio >= 0.25) {
                return new ClashTier(
                    config.overpowerMediumTicks,
                    config.overpowerMediumDamage,
                    config.overpowerMediumHorizontalKnockback
                );
            }
            return new ClashTier(
                config.overpowerSlowTicks,
                config.overpowerSlowDamage,
                config.overpowerSlowHorizontalKnockback
            );
        }

        private static ClashTier none() {
            // A one-tick duration with no damage or knockback, used only for equal clashes, which
            // never read these values.
            return new ClashTier(1, 0.0, 0.0);
        }
    }

    /**
     * Tells calculate whether to remove the state and start the cooldown, or keep the clash
     * running.
     */
    private record ClashEnd(boolean done) {
        private static ClashEnd active() {
            return new ClashEnd(false);
        }

        private static ClashEnd finished() {
            return new ClashEnd(true);
        }
    }

    /**
     * One growing explosion. The caster may be null, and then damage is credited to no attacker.
     */
    private static final class ExpandingClashExplosion {
        private final class_3218 world;
        private final class_243 center;
        private final double radius;
        private final double centerDamage;
        private final double knockback;
        private final int expansionTicks;
        private final class_1309 caster;
        /**
         * Ids of entities already damaged, which makes each entity take at most one hit per
         * explosion.
         */
        private final Set<UUID> hitEntities = new HashSet<>();
        private int ageTicks;

        private ExpandingClashExplosion(class_3218 world, class_243 center, double radius, double centerDamage,
                                         double knockback, int expansionTicks, class_1309 caster) {
            this.world = world;
            this.center = center;
            this.radius = radius;
            this.centerDamage = centerDamage;
            this.knockback = knockback;
            this.expansionTicks = expansionTicks;
            this.caster = caster;
        }
    }

    /**
     * The result of a contact search or a formation build: the two casters' centres, the contact
     * or middle point, the unit axis from first to second, their distance and each side's safety
     * margin.
     */
    private record ClashGeometry(
        class_243 firstCenter,
        class_243 secondCenter,
        class_243 midpoint,
        class_243 axis,
        double originDistance,
        double firstSafetyMargin,
        double secondSafetyMargin
    ) {
    }

    /**
     * The closest points on two segments, their parameters in [0, 1] along each segment, and the
     * squared gap between them.
     */
    private record SegmentApproach(
        class_243 firstPoint,
        class_243 secondPoint,
        double firstT,
        double secondT,
        double distanceSquared
    ) {
    }

    /**
     * Ids are in sorted order with their owners kept alongside, so equality and hashing cover the
     * pair whatever order it was found in.
     */
    private record ClashKey(String first, String second, UUID firstOwner, UUID secondOwner) {
        private static ClashKey of(Participant first, Participant second) {
            return first.id().compareTo(second.id()) <= 0
                ? new ClashKey(first.id(), second.id(), first.ownerUuid(), second.ownerUuid())
                : new ClashKey(second.id(), first.id(), second.ownerUuid(), first.ownerUuid());
        }

        private boolean containsOwner(UUID ownerUuid) {
            return firstOwner.equals(ownerUuid) || secondOwner.equals(ownerUuid);
        }
    }

    /**
     * A participant's contact point and its visual size multiplier against the opposing beam.
     */
    public record ClashResult(class_243 point, float visualSizeMultiplier) {
    }
}
