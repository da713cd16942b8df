/*
 * Drives a guided projectile on the server that climbs to a randomised height, closes in above its
 * target, then dives onto it and explodes. Each server tick resolves the target, advances the
 * ASCENDING, APPROACHING, DIVING phase order, picks a heading for the phase, may bend it around
 * blocks, limits the turn, and then sweeps the step for living entities and blocking terrain
 * before moving. Heading, phase and look parameters sit in tracked data so clients can draw the
 * beam. Flight bookkeeping sits in plain fields that are saved to and restored from NBT. A shot
 * that was neither initialized nor loaded has a zero travel budget and is removed on its first
 * server tick.
 */
package lorvalin.compoundv.granite;

import lorvalin.compoundv.laser.BeamCoreProfile;
import lorvalin.compoundv.sound.SpatialAbilityAudio;

import java.util.Optional;
import java.util.SplittableRandom;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2404;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;

/**
 * Server-driven guided shot. The entity owns all of its flight state and persists it, so the
 * shot can be restored after a save and reload.
 */
public final class GraniteHomingShotEntity extends class_1297 {
    /**
     * Scales the summed distance allowance from flightBudget, so a shot may fly three times that
     * sum before it is removed.
     */
    private static final double FLIGHT_BUDGET_MULTIPLIER = 3.0D;
    /**
     * Only applies while DIVING at an airborne target; for example, a 6 degree per tick turn limit
     * becomes 18 degrees.
     */
    private static final double AIRBORNE_DIVE_TURN_MULTIPLIER = 3.0D;
    /**
     * Tracked values are set on the server and read by the getters on both sides; the heading is
     * kept as three float components rather than one vector.
     */
    private static final class_2940<Integer> OWNER_ID =
            class_2945.method_12791(GraniteHomingShotEntity.class,
                    class_2943.field_13327);
    private static final class_2940<Integer> TARGET_ID =
            class_2945.method_12791(GraniteHomingShotEntity.class,
                    class_2943.field_13327);
    private static final class_2940<Integer> PHASE =
            class_2945.method_12791(GraniteHomingShotEntity.class,
                    class_2943.field_13327);
    private static final class_2940<Float> DIRECTION_X =
            class_2945.method_12791(GraniteHomingShotEntity.class,
                    class_2943.field_13320);
    private static final class_2940<Float> DIRECTION_Y =
            class_2945.method_12791(GraniteHomingShotEntity.class,
                    class_2943.field_13320);
    private static final class_2940<Float> DIRECTION_Z =
            class_2945.method_12791(GraniteHomingShotEntity.class,
                    class_2943.field_13320);
    private static final class_2940<Integer> COLOR =
            class_2945.method_12791(GraniteHomingShotEntity.class,
                    class_2943.field_13327);
    private static final class_2940<Integer> CORE_PROFILE =
            class_2945.method_12791(GraniteHomingShotEntity.class,
                    class_2943.field_13327);
    private static final class_2940<Float> SEGMENT_LENGTH =
            class_2945.method_12791(GraniteHomingShotEntity.class,
                    class_2943.field_13320);
    private static final class_2940<Float> BEAM_WIDTH =
            class_2945.method_12791(GraniteHomingShotEntity.class,
                    class_2943.field_13320);
    private static final class_2940<Float> HEAD_SIZE =
            class_2945.method_12791(GraniteHomingShotEntity.class,
                    class_2943.field_13320);
    private static final class_2940<Float> SPEED =
            class_2945.method_12791(GraniteHomingShotEntity.class,
                    class_2943.field_13320);
    /**
     * Client-visible copy of the launch seed, because the plain launchSeed field is only filled on
     * the server by initialize or NBT loading.
     */
    private static final class_2940<Long> SEED =
            class_2945.method_12791(GraniteHomingShotEntity.class,
                    class_2943.field_39965);

    private UUID ownerUuid;
    private UUID targetUuid;
    /**
     * Unit climb heading fixed at launch; the weave in ascendingDirection is built around it.
     */
    private class_243 ascentDirection = new class_243(0.0D, 1.0D, 0.0D);
    /**
     * Per-shot offset from the target centre, rolled once at launch; only its X and Z are used to
     * place the overhead aim point.
     */
    private class_243 descentSpread = class_243.field_1353;
    /**
     * Centre of the target's box from the latest tick it resolved; the dive keeps aiming here
     * after the target is lost.
     */
    private class_243 lastKnownTargetPosition;
    /**
     * Once set, a dive at a grounded target stays locked into the near-vertical finish and
     * obstacle avoidance stays off.
     */
    private boolean terminalDescent;
    /**
     * Absolute height at which the climb ends and the shot turns toward its target.
     */
    private double apexY;
    /**
     * Sum of the actual step lengths moved; compared against maximumTravelDistance before and
     * after each step.
     */
    private double travelledDistance;
    private double maximumTravelDistance;
    /**
     * Consecutive server ticks without a resolvable target; reset to zero whenever the target
     * resolves again.
     */
    private int lostTargetTicks;
    private long launchSeed;
    /**
     * Client-only pair of headings from the last two ticks, blended by getRenderDirection for
     * smooth drawing between ticks.
     */
    private class_243 previousRenderDirection = new class_243(0.0D, 1.0D, 0.0D);
    private class_243 renderDirection = new class_243(0.0D, 1.0D, 0.0D);

    public enum FlightPhase {
        ASCENDING,
        APPROACHING,
        DIVING
    }

    public GraniteHomingShotEntity(class_1299<? extends GraniteHomingShotEntity> type, class_1937 world) {
        super(type, world);
        // Disables gravity so the shot's height changes only through its own heading; tick sets it
        // again every tick.
        method_5875(true);
    }

    @Override
    protected void method_5693() {
        // Defaults that clients see until initialize or NBT loading overwrites them; -1 marks no
        // owner or target entity id.
        this.field_6011.method_12784(OWNER_ID, -1);
        this.field_6011.method_12784(TARGET_ID, -1);
        this.field_6011.method_12784(PHASE, FlightPhase.ASCENDING.ordinal());
        this.field_6011.method_12784(DIRECTION_X, 0.0F);
        this.field_6011.method_12784(DIRECTION_Y, 1.0F);
        this.field_6011.method_12784(DIRECTION_Z, 0.0F);
        this.field_6011.method_12784(COLOR, 0xBFFFFF);
        this.field_6011.method_12784(CORE_PROFILE, BeamCoreProfile.WHITE_CORE.ordinal());
        this.field_6011.method_12784(SEGMENT_LENGTH, 28.0F);
        this.field_6011.method_12784(BEAM_WIDTH, 0.315F);
        this.field_6011.method_12784(HEAD_SIZE, 0.75F);
        this.field_6011.method_12784(SPEED, 1.5F);
        this.field_6011.method_12784(SEED, 0L);
    }

    /**
     * Sets up a new launch: the seed drives the apex height and descent spread, so the same seed
     * with the same config gives the same flight profile. Must be called on the server before the
     * shot's first tick.
     */
    public void initialize(class_1309 owner, class_1309 target, class_243 origin, class_243 initialDirection, long seed,
                           int colorRgb, BeamCoreProfile coreProfile) {
        GraniteBlastConfig config = GraniteBlastConfig.current();
        SplittableRandom random = new SplittableRandom(seed);
        this.ownerUuid = owner.method_5667();
        this.targetUuid = target.method_5667();
        // Taking the target's position now means the shot always has an aim point, so losing the
        // target later never triggers the grace-period removal.
        this.lastKnownTargetPosition = target.method_5829().method_1005();
        this.terminalDescent = false;
        this.launchSeed = seed;
        this.field_6011.method_12778(OWNER_ID, owner.method_5628());
        this.field_6011.method_12778(TARGET_ID, target.method_5628());
        this.field_6011.method_12778(PHASE, FlightPhase.ASCENDING.ordinal());
        this.field_6011.method_12778(COLOR, colorRgb);
        this.field_6011.method_12778(CORE_PROFILE, coreProfile.ordinal());
        this.field_6011.method_12778(SEGMENT_LENGTH, (float) config.homingSegmentLength);
        this.field_6011.method_12778(BEAM_WIDTH, (float) config.homingBeamWidth);
        this.field_6011.method_12778(HEAD_SIZE, (float) config.homingHeadSize);
        this.field_6011.method_12778(SPEED, (float) config.homingShotSpeed);
        this.field_6011.method_12778(SEED, seed);

        // Tilts the launch heading upward: for example, a flat (1, 0, 0) becomes (0.58, 0.92, 0),
        // normalised to about (0.53, 0.85, 0), while a straight-down (0, -1, 0) becomes (0, 0.34,
        // 0), which normalises to straight up.
        class_243 safeInitial = safeDirection(initialDirection, new class_243(0.0D, 1.0D, 0.0D));
        this.ascentDirection = safeDirection(
                safeInitial.method_1021(0.58D).method_1031(0.0D, 0.92D, 0.0D),
                new class_243(0.0D, 1.0D, 0.0D)
        );

        // The apex is picked uniformly between the minimum and maximum heights above the origin;
        // for example, origin Y 64, minimum 10, maximum 20 and a roll of 0.5 gives 79. A maximum
        // below the minimum leaves the apex at the minimum.
        double apexRange = Math.max(0.0D, config.homingApexMaximum - config.homingApexMinimum);
        this.apexY = origin.field_1351 + config.homingApexMinimum + random.nextDouble() * apexRange;
        this.maximumTravelDistance = flightBudget(config);
        // Squaring the roll biases the spread toward the centre: a roll of 0.5 places the offset
        // at a quarter of the maximum radius.
        double spreadRadius = config.homingDescentSpread * Math.pow(random.nextDouble(), 2.0D);
        double spreadAngle = random.nextDouble() * Math.PI * 2.0D;
        // The vertical part spans at most 1.5 in total; for example, a spread of 4 gives a span of
        // 0.6, so a value between -0.3 and 0.3.
        this.descentSpread = new class_243(
                Math.cos(spreadAngle) * spreadRadius,
                (random.nextDouble() - 0.5D) * Math.min(1.5D, config.homingDescentSpread * 0.15D),
                Math.sin(spreadAngle) * spreadRadius
        );

        method_5808(origin.field_1352, origin.field_1351, origin.field_1350, 0.0F, 0.0F);
        setDirection(this.ascentDirection);
        // The first velocity points along the climb heading at full configured speed; each tick
        // overwrites it with the step actually moved.
        method_18799(this.ascentDirection.method_1021(config.homingShotSpeed));
        this.previousRenderDirection = this.ascentDirection;
        this.renderDirection = this.ascentDirection;
    }

    /**
     * Runs one tick. Clients only update the two render headings. The server checks removal
     * conditions, then updates the target, phase and heading, and finally moves or impacts.
     */
    @Override
    public void method_5773() {
        super.method_5773();
        method_5875(true);
        // Fall distance is cleared every tick because the shot moves by setting its position
        // directly.
        this.field_6017 = 0.0F;
        if (this.method_37908().method_8608()) {
            this.previousRenderDirection = this.renderDirection;
            this.renderDirection = getDirection();
            return;
        }

        GraniteBlastConfig config = GraniteBlastConfig.current();
        // A non-positive speed would stall the shot forever, so it is removed instead.
        if (!(this.method_37908() instanceof class_3218 world) || config.homingShotSpeed <= 0.0D) {
            this.method_31472();
            return;
        }

        // Lifetime, travel budget and speed are three separate limits; whichever is reached first
        // removes the shot without detonating it.
        if (this.field_6012 >= config.homingShotLifetime) {
            this.method_31472();
            return;
        }
        if (this.travelledDistance >= this.maximumTravelDistance) {
            this.method_31472();
            return;
        }

        // A target that is dead, a spectator or fails the visibility check counts as lost for this
        // tick, and its tracked id is cleared so clients stop linking to it.
        class_1309 target = resolveTarget(world);
        if (target == null) {
            this.lostTargetTicks++;
            this.field_6011.method_12778(TARGET_ID, -1);
            // While an aim point exists the shot keeps flying toward it however long the target
            // stays lost; only a shot with no aim point is removed after the grace ticks.
            if (this.lastKnownTargetPosition == null
                    && this.lostTargetTicks >= config.homingLostTargetGraceTicks) {
                this.method_31472();
                return;
            }
        } else {
            this.lostTargetTicks = 0;
            this.lastKnownTargetPosition = target.method_5829().method_1005();
            this.field_6011.method_12778(TARGET_ID, target.method_5628());
        }

        // Both phase checks run in the same tick, so a shot that reaches its apex already inside
        // the dive radius goes from ASCENDING to DIVING in one tick. Losing the target at the apex
        // skips APPROACHING.
        if (getFlightPhase() == FlightPhase.ASCENDING
                && this.method_23318() >= this.apexY) {
            this.field_6011.method_12778(PHASE, target == null
                    ? FlightPhase.DIVING.ordinal()
                    : FlightPhase.APPROACHING.ordinal());
        }
        if (getFlightPhase() == FlightPhase.APPROACHING) {
            if (target == null || shouldBeginDive(target, config)) {
                this.field_6011.method_12778(PHASE, FlightPhase.DIVING.ordinal());
            }
        }

        // Each phase method returns a unit vector, which the avoidance offsets and the turn limit
        // rely on.
        class_243 desired = switch (getFlightPhase()) {
            case ASCENDING -> ascendingDirection(config);
            case APPROACHING -> approachingDirection(target, config);
            case DIVING -> divingDirection(target, config);
        };
        // Obstacle avoidance is emergency-only: detouring during the final direct approach would
        // keep moving the shot around the target instead of actually reaching it.
        if (!isFinalApproach(target, config)) {
            desired = chooseAvoidanceDirection(desired, config);
        }

        double turnDegrees = config.homingTurnDegreesPerTick;
        if (getFlightPhase() == FlightPhase.DIVING && isAirborneTarget(target)) {
            // An airborne target keeps moving during the dive; extra turning authority keeps
            // the shot locked on without changing the ordinary arc against grounded targets.
            turnDegrees *= AIRBORNE_DIVE_TURN_MULTIPLIER;
        }
        // The heading never jumps: it moves at most the allowed angle toward the desired heading
        // each tick.
        class_243 direction = turnTowards(
                getDirection(),
                desired,
                Math.toRadians(turnDegrees)
        );
        setDirection(direction);

        // The last step is shortened to the remaining budget; for example, a speed of 1.5 with 0.4
        // left moves only 0.4 and then removes the shot.
        double remaining = Math.max(0.0D, this.maximumTravelDistance - this.travelledDistance);
        double speed = Math.min(config.homingShotSpeed, remaining);
        if (speed <= 0.000001D) {
            this.method_31472();
            return;
        }

        class_243 start = this.method_19538();
        class_243 end = start.method_1019(direction.method_1021(speed));
        Obstacle obstacle = firstObstacle(start, end);
        EntityHit entityHit = firstEntityHit(start, end);
        // Both distances are squared, so the entity hit wins whenever it lies at or before the
        // first blocking point on the step.
        double obstacleDistance = obstacle == null ? Double.MAX_VALUE : start.method_1025(obstacle.position());
        if (entityHit != null && entityHit.distanceSquared() <= obstacleDistance) {
            impact(entityHit.position(), entityHit.entity());
            return;
        }
        if (obstacle != null) {
            impact(obstacle.position());
            return;
        }

        // Velocity is set to the step just taken and the position is moved directly, so no other
        // movement logic applies to the shot.
        method_18799(end.method_1020(start));
        this.method_33574(end);
        this.travelledDistance += start.method_1022(end);
        if (this.travelledDistance >= this.maximumTravelDistance) {
            this.method_31472();
        }
    }

    /**
     * Climb heading: the fixed ascent direction scaled to at least 4 plus a sideways and vertical
     * weave, so a larger weave amplitude bends the climb more and a longer lookahead dampens it.
     */
    private class_243 ascendingDirection(GraniteBlastConfig config) {
        class_243 right = horizontalRight(this.ascentDirection);
        // The second weave axis is perpendicular to both the climb heading and the horizontal
        // right axis.
        class_243 secondary = right.method_1036(this.ascentDirection).method_1029();
        // The seed adds a per-shot phase offset so shots launched together do not weave in step.
        double phase = this.field_6012 * 0.33D + seedPhase(0.000031D);
        class_243 weave = right.method_1021(Math.sin(phase) * config.homingWeaveAmplitude)
                .method_1019(secondary.method_1021(Math.cos(phase * 0.83D) * config.homingWeaveAmplitude * 0.45D));
        class_243 desired = this.ascentDirection
                .method_1021(Math.max(4.0D, config.homingObstacleLookahead))
                .method_1019(weave);
        // The climb always keeps an upward component; target X/Z only steer after the apex.
        if (desired.field_1351 < 0.25D) {
            desired = new class_243(desired.field_1352, 0.25D, desired.field_1350);
        }
        return safeDirection(desired, this.ascentDirection);
    }

    /**
     * Aims at a point above the target, raised by the approach height and shifted sideways by the
     * stored spread, with a weave added around the straight line there. The raw offset is not
     * normalised before the weave is added, so the weave bends the heading less when the aim point
     * is far away.
     */
    private class_243 approachingDirection(class_1309 target, GraniteBlastConfig config) {
        if (target == null) {
            return getDirection();
        }
        // The stored spread is a launch-time property, not randomness applied every tick. Using it
        // here keeps quick turns from making the aim point drift from one side of the target to another.
        class_243 targetCenter = target.method_5829().method_1005();
        class_243 center = targetCenter.method_1031(
                descentSpread.field_1352,
                config.homingApproachHeight,
                descentSpread.field_1350
        );
        class_243 direct = center.method_1020(this.method_19538());
        // Standing exactly on the aim point gives no usable heading, so the current one is kept.
        if (direct.method_1027() < 0.000001D) return getDirection();
        class_243 forward = direct.method_1029();
        class_243 right = horizontalRight(forward);
        class_243 secondary = right.method_1036(forward).method_1029();
        double phase = this.field_6012 * 0.41D + seedPhase(0.000047D);
        class_243 weave = right.method_1021(Math.sin(phase) * config.homingWeaveAmplitude)
                .method_1019(secondary.method_1021(Math.cos(phase * 0.71D) * config.homingWeaveAmplitude * 0.55D));
        return safeDirection(direct.method_1019(weave), forward);
    }

    /**
     * Dives toward the last known target centre. Airborne targets get ordinary steering every
     * tick; grounded targets switch to a near-vertical finish once close enough. Without any aim
     * point the current heading is kept.
     */
    private class_243 divingDirection(class_1309 target, GraniteBlastConfig config) {
        class_243 aimPoint = this.lastKnownTargetPosition;
        if (aimPoint == null) return getDirection();

        boolean activeAirGuidance = isAirborneTarget(target);
        class_243 direct = aimPoint.method_1020(this.method_19538());
        if (direct.method_1027() < 0.000001D) {
            if (activeAirGuidance) {
                // The target may have moved away from the last sampled point. Keep the current
                // heading and let the next sample redirect the shot.
                return getDirection();
            }
            // On the aim point with a grounded or lost target, the shot commits to falling
            // straight down from here on.
            this.terminalDescent = true;
            return new class_243(0.0D, -1.0D, 0.0D);
        }
        // Terminal conditions for a non-airborne or lost target: already committed, within 1.35 of
        // the aim point, or no more than 3 above its height.
        if (!activeAirGuidance && (this.terminalDescent
                || direct.method_1033() <= 1.35D
                || this.method_23318() <= aimPoint.field_1351 + 3.0D)) {
            // Close to a grounded target: commit to a near-vertical finish.
            this.terminalDescent = true;
            // Keeping 0.22 of the current horizontal heading gives a tilt of about 12 degrees from
            // vertical for a shot that was flying flat, so the finish curves in rather than
            // dropping sharply.
            class_243 current = getDirection();
            return safeDirection(
                    new class_243(current.field_1352 * 0.22D, -1.0D, current.field_1350 * 0.22D),
                    new class_243(0.0D, -1.0D, 0.0D)
            );
        }

        class_243 forward = direct.method_1029();
        class_243 right = horizontalRight(forward);
        class_243 secondary = right.method_1036(forward).method_1029();
        double distance = direct.method_1033();
        // The weave fades as the shot closes in: full at 24 or more away, half at 12, and none at
        // all once the target is lost.
        double weaveScale = target == null ? 0.0D : class_3532.method_15350(distance / 24.0D, 0.0D, 1.0D);
        double phase = this.field_6012 * 0.47D + seedPhase(0.000061D);
        class_243 weave = right.method_1021(Math.sin(phase) * config.homingWeaveAmplitude * weaveScale)
                .method_1019(secondary.method_1021(Math.cos(phase * 0.77D) * config.homingWeaveAmplitude * 0.42D * weaveScale));
        return safeDirection(direct.method_1019(weave), forward);
    }

    /**
     * True only while diving and either committed to the terminal finish or within the larger of
     * the dive trigger radius and the obstacle lookahead of the aim point; during that stretch
     * obstacle avoidance is skipped.
     */
    private boolean isFinalApproach(class_1309 target, GraniteBlastConfig config) {
        if (getFlightPhase() != FlightPhase.DIVING) return false;
        if (this.terminalDescent) return true;
        class_243 aimPoint = this.lastKnownTargetPosition;
        return aimPoint != null
                && this.method_19538().method_1022(aimPoint) <= Math.max(
                        config.homingDiveTriggerRadius,
                        config.homingObstacleLookahead
                );
    }

    /**
     * For a grounded target the dive starts within the trigger radius, never less than 1, of the
     * overhead aim point that approachingDirection steers to. An airborne target uses a fixed
     * radius of 20 around its centre.
     */
    private boolean shouldBeginDive(class_1309 target, GraniteBlastConfig config) {
        class_243 targetCenter = target.method_5829().method_1005();
        if (isAirborneTarget(target)) {
            // Airborne targets start the dive from a wider radius around the target itself
            // rather than from the overhead point.
            return this.method_19538().method_1022(targetCenter) <= 20.0D;
        }
        class_243 overheadPoint = targetCenter.method_1031(
                descentSpread.field_1352,
                config.homingApproachHeight,
                descentSpread.field_1350
        );
        return this.method_19538().method_1022(overheadPoint)
                <= Math.max(1.0D, config.homingDiveTriggerRadius);
    }

    private static boolean isAirborneTarget(class_1309 target) {
        if (target == null) return false;
        // Grounded or water-bound targets never count as airborne.
        if (target.method_24828()
                || target.method_5799()
                || target.method_5869()
                || target.method_5681()) {
            return false;
        }
        // Gliding or gravity-free targets count as airborne without any further check.
        if (target.method_6128() || target.method_5740()) {
            return true;
        }

        class_243 velocity = target.method_18798();
        // Vertical speed above 0.08 or any accumulated fall distance also counts as airborne.
        if (Math.abs(velocity.field_1351) > 0.08D || target.field_6017 > 0.0F) {
            return true;
        }

        // Probe for block support just below the feet. The probe shrinks by at most one fifth of
        // the horizontal extent so tiny collision boxes still produce a valid probe.
        class_238 bounds = target.method_5829();
        // For a box 0.6 wide the inset is 0.05; for a box 0.1 wide it is 0.02.
        double insetX = Math.min(0.05D, (bounds.field_1320 - bounds.field_1323) * 0.2D);
        double insetZ = Math.min(0.05D, (bounds.field_1324 - bounds.field_1321) * 0.2D);
        class_238 supportProbe = new class_238(
                bounds.field_1323 + insetX, bounds.field_1322 - 0.08D, bounds.field_1321 + insetZ,
                bounds.field_1320 - insetX, bounds.field_1322, bounds.field_1324 - insetZ
        );
        // Airborne means no block collision is found in a slab 0.08 tall just under the target's
        // feet.
        return !target.method_37908().method_20812(target, supportProbe).iterator().hasNext();
    }

    /**
     * Returns the desired heading unchanged when the lookahead path is clear or the lookahead is
     * disabled. Otherwise it tries eight nudged headings and returns the first whose lookahead
     * path is clear. When all eight are blocked the desired heading is returned and the shot may
     * strike the obstacle.
     */
    private class_243 chooseAvoidanceDirection(class_243 desired, GraniteBlastConfig config) {
        double lookahead = config.homingObstacleLookahead;
        if (lookahead <= 0.0D
                || firstObstacle(this.method_19538(), this.method_19538().method_1019(desired.method_1021(lookahead))) == null) {
            return desired;
        }

        class_243 right = horizontalRight(desired);
        class_243 up = right.method_1036(desired).method_1029();
        // Offsets are added to the unit desired heading: 1.1 along one axis deflects about 48
        // degrees, and the 0.85 diagonals deflect about 50 degrees.
        double[][] offsets = {
                {1.1D, 0.0D}, {-1.1D, 0.0D}, {0.0D, 1.1D}, {0.0D, -1.1D},
                {0.85D, 0.85D}, {-0.85D, 0.85D}, {0.85D, -0.85D}, {-0.85D, -0.85D}
        };
        // Rotate the search order as the shot advances. Otherwise a wall directly ahead can make a
        // straight-line shot oscillate between the same left/right candidate every few ticks.
        int startIndex = Math.floorMod((int) (this.launchSeed ^ (this.field_6012 / 4L)), offsets.length);
        for (int i = 0; i < offsets.length; i++) {
            double[] offset = offsets[(startIndex + i) % offsets.length];
            class_243 candidate = safeDirection(
                    desired.method_1019(right.method_1021(offset[0])).method_1019(up.method_1021(offset[1])),
                    desired
            );
            if (firstObstacle(this.method_19538(),
                    this.method_19538().method_1019(candidate.method_1021(lookahead))) == null) {
                return candidate;
            }
        }
        return desired;
    }

    /**
     * Samples the segment every 0.15 and checks each block entered for the first time, returning
     * that block and the sample point inside it. The sample point lies somewhere inside the block,
     * not on its surface. The last sample is clamped to the end point, and the start point itself
     * is never checked.
     */
    private Obstacle firstObstacle(class_243 start, class_243 end) {
        class_243 span = end.method_1020(start);
        double length = span.method_1033();
        if (length < 0.000001D) return null;
        class_243 direction = span.method_1021(1.0D / length);
        class_2338 previous = null;
        // Step along the segment in small increments and report the first impassable block entered.
        for (double distance = 0.15D; distance <= length + 0.001D; distance += 0.15D) {
            class_243 point = start.method_1019(direction.method_1021(Math.min(distance, length)));
            class_2338 pos = class_2338.method_49638(point);
            // Consecutive samples in the same block are skipped to avoid repeated block lookups.
            if (pos.equals(previous)) continue;
            previous = pos;
            class_2680 state = this.method_37908().method_8320(pos);
            // The position is made immutable before it is kept in the record.
            if (!isPassable(state, pos)) return new Obstacle(pos.method_10062(), point);
        }
        return null;
    }

    /**
     * Air, water and blocks in the tag checked below let the shot pass; anything else passes only
     * when its collision shape at that position is empty.
     */
    private boolean isPassable(class_2680 state, class_2338 pos) {
        if (state.method_26215()) return true;
        class_3610 fluid = state.method_26227();
        if (state.method_26204() instanceof class_2404) {
            // Water blocks are passable; lava blocks stop the shot.
            if (fluid.method_15767(class_3486.field_15517)) return true;
            if (fluid.method_15767(class_3486.field_15518)) return false;
        }
        if (state.method_26164(class_3481.field_15503)) return true;
        return state.method_26220(this.method_37908(), pos).method_1110();
    }

    private EntityHit firstEntityHit(class_243 start, class_243 end) {
        // Hit radius grows with the beam width and head size; the defaults of 0.315 and 0.75 give
        // 0.45.
        double radius = Math.max(0.1D, getBeamWidth() + getHeadSize() * 0.18D);
        // The query box pads by an extra 0.25 so candidates are found before their own hitbox
        // padding is applied.
        class_238 sweep = new class_238(start, end).method_1014(radius + 0.25D);
        EntityHit nearest = null;
        for (class_1309 candidate : this.method_37908().method_8390(
                class_1309.class,
                sweep,
                living -> living.method_5805()
                        && !living.method_7325()
                        && (this.ownerUuid == null || !this.ownerUuid.equals(living.method_5667()))
        )) {
            class_238 hitBox = candidate.method_5829().method_1014(radius);
            Optional<class_243> hit = hitBox.method_992(start, end);
            // A candidate whose padded box already contains the start point counts as hit at
            // distance zero.
            if (hit.isEmpty() && !hitBox.method_1006(start)) continue;
            class_243 point = hit.orElse(start);
            double distance = start.method_1025(point);
            if (nearest == null || distance < nearest.distanceSquared()) {
                nearest = new EntityHit(candidate, point, distance);
            }
        }
        return nearest;
    }

    /**
     * Looks the target up by UUID each tick, so it survives id changes and reloads. A missing,
     * non-living, dead, spectator or hidden entity yields null.
     */
    private class_1309 resolveTarget(class_3218 world) {
        if (this.targetUuid == null) return null;
        class_1297 entity = world.method_14190(this.targetUuid);
        return entity instanceof class_1309 living
                && living.method_5805()
                && !living.method_7325()
                && GraniteBlastManager.isHomingTargetVisible(living) ? living : null;
    }

    private class_1309 resolveOwner(class_3218 world) {
        if (this.ownerUuid == null) return null;
        class_1297 entity = world.method_14190(this.ownerUuid);
        return entity instanceof class_1309 living ? living : null;
    }

    /**
     * Resolved fresh on each call and always null on the client, which has no server world to look
     * the UUID up in.
     */
    public class_1309 getOwnerEntity() {
        return this.method_37908() instanceof class_3218 world ? resolveOwner(world) : null;
    }

    /**
     * Rebinds the shot to a new owner and target and sends it straight into its terminal descent
     * toward the new target's current position.
     */
    public void redirect(class_1309 newOwner, class_1309 newTarget) {
        // A null owner or target, or a dead target, leaves the shot unchanged.
        if (newOwner == null || newTarget == null || !newTarget.method_5805()) {
            return;
        }
        this.ownerUuid = newOwner.method_5667();
        this.targetUuid = newTarget.method_5667();
        this.field_6011.method_12778(OWNER_ID, newOwner.method_5628());
        this.field_6011.method_12778(TARGET_ID, newTarget.method_5628());
        this.lastKnownTargetPosition = newTarget.method_5829().method_1005();
        this.lostTargetTicks = 0;
        // Setting the terminal flag together with DIVING skips the climb and the approach; for a
        // grounded target the next dive tick goes straight to the near-vertical finish.
        this.terminalDescent = true;
        this.field_6011.method_12778(PHASE, FlightPhase.DIVING.ordinal());
        // Points the shot straight at the new target's centre now, not after a gradual turn; if
        // the shot is already there, it keeps its current heading.
        class_243 direction = safeDirection(
                this.lastKnownTargetPosition.method_1020(this.method_19538()),
                getDirection()
        );
        setDirection(direction);
        method_18799(direction.method_1021(GraniteBlastConfig.current().homingShotSpeed));
        this.field_6037 = true;
    }

    private void impact(class_243 position) {
        impact(position, null);
    }

    /**
     * Detonates the shot at its current position. Has no effect on the client.
     */
    public void forceDetonate() {
        if (!this.method_37908().method_8608()) {
            impact(this.method_19538());
        }
    }

    private void impact(class_243 position, class_1309 directTarget) {
        // An already removed shot does nothing, so a second impact in the same tick cannot
        // detonate twice.
        if (this.method_31481()) return;
        this.method_33574(position);
        if (this.method_37908() instanceof class_3218 world) {
            GraniteBlastConfig config = GraniteBlastConfig.current();
            GraniteHomingExplosion.detonate(
                    world,
                    position,
                    resolveOwner(world),
                    directTarget,
                    config,
                    this.launchSeed ^ this.field_6012
            );
            GraniteBlastNetworking.broadcastHomingImpact(
                    world,
                    position,
                    getColorRgb(),
                    config.homingImpactParticleCount,
                    this.launchSeed ^ (this.field_6012 * 31L)
            );
            world.method_43128(null, position.field_1352, position.field_1351, position.field_1350,
                    class_3417.field_15152, class_3419.field_15248,
                    (float) config.homingImpactSoundVolume,
                    0.92F + this.field_5974.method_43057() * 0.16F);
            // Strength is 0.55 of the explosion strength with a floor of 0.5; a strength of 4
            // gives 2.2. The radius is the larger of the damage and terrain radii.
            SpatialAbilityAudio.explosion(
                    world,
                    position,
                    (float) Math.max(0.5D, config.homingExplosionStrength * 0.55D),
                    Math.max(config.homingExplosionDamageRadius, config.homingTerrainRadius)
            );
        }
        // Removal happens on both sides, so a client-side call only moves and removes the shot
        // without any explosion.
        this.method_31472();
    }

    /**
     * Reads the three tracked components and normalises them; an all-zero heading reads as
     * straight up.
     */
    public class_243 getDirection() {
        return safeDirection(
                new class_243(
                        this.field_6011.method_12789(DIRECTION_X),
                        this.field_6011.method_12789(DIRECTION_Y),
                        this.field_6011.method_12789(DIRECTION_Z)
                ),
                new class_243(0.0D, 1.0D, 0.0D)
        );
    }

    /**
     * Blends last tick's heading into this tick's by the partial tick, then normalises. Opposite
     * headings blended halfway cancel out, and the current tracked heading is used instead.
     */
    public class_243 getRenderDirection(float tickDelta) {
        class_243 interpolated = this.previousRenderDirection
                .method_1021(1.0F - tickDelta)
                .method_1019(this.renderDirection.method_1021(tickDelta));
        return safeDirection(interpolated, getDirection());
    }

    /**
     * Always stores a unit vector, substituting straight up for a zero or null input.
     */
    private void setDirection(class_243 direction) {
        class_243 safe = safeDirection(direction, new class_243(0.0D, 1.0D, 0.0D));
        this.field_6011.method_12778(DIRECTION_X, (float) safe.field_1352);
        this.field_6011.method_12778(DIRECTION_Y, (float) safe.field_1351);
        this.field_6011.method_12778(DIRECTION_Z, (float) safe.field_1350);
    }

    public FlightPhase getFlightPhase() {
        // Clamping keeps an out-of-range tracked or loaded value from indexing past the enum.
        int ordinal = class_3532.method_15340(this.field_6011.method_12789(PHASE), 0, FlightPhase.values().length - 1);
        return FlightPhase.values()[ordinal];
    }

    public int getColorRgb() {
        return this.field_6011.method_12789(COLOR);
    }

    public BeamCoreProfile getCoreProfile() {
        return BeamCoreProfile.fromOrdinal(this.field_6011.method_12789(CORE_PROFILE));
    }

    /**
     * The drawn beam grows from the launch point at the shot's speed until it reaches its full
     * length; for example, a speed of 1.5 and a full length of 28 give 15 at age 10 and the full
     * length from about age 19. It is never shorter than 0.35.
     */
    public float getSegmentLength(float tickDelta) {
        float fullLength = this.field_6011.method_12789(SEGMENT_LENGTH);
        float emittedLength = Math.max(0.35F, (this.field_6012 + tickDelta)
                * this.field_6011.method_12789(SPEED));
        return Math.min(fullLength, emittedLength);
    }

    public float getBeamWidth() {
        return this.field_6011.method_12789(BEAM_WIDTH);
    }

    public float getHeadSize() {
        return this.field_6011.method_12789(HEAD_SIZE);
    }

    /**
     * Reads the tracked copy so the value is also correct on clients.
     */
    public long getLaunchSeed() {
        return this.field_6011.method_12789(SEED);
    }

    /**
     * Masking to the low 31 bits keeps the offset non-negative before it is scaled into a phase.
     */
    private double seedPhase(double scale) {
        return (this.launchSeed & 0x7FFF_FFFFL) * scale;
    }

    /**
     * Adds the shot range to twice each vertical and sideways allowance, plus at least 96 more,
     * then triples it. For example, range 64, apex maximum 20, approach height 8, spread 4 and
     * lookahead 6 give 64 + 40 + 16 + 8 + 12 + 96 = 236, so 708. A non-positive range gives zero,
     * which removes the shot on its first tick.
     */
    private static double flightBudget(GraniteBlastConfig config) {
        if (config.homingShotRange <= 0.0D) {
            return 0.0D;
        }
        double freeRange = config.homingShotRange
                + config.homingApexMaximum * 2.0D
                + config.homingApproachHeight * 2.0D
                + config.homingDescentSpread * 2.0D
                + config.homingObstacleLookahead * 2.0D
                + Math.max(96.0D, config.homingApexMaximum * 2.0D);
        return freeRange * FLIGHT_BUDGET_MULTIPLIER;
    }

    /**
     * Horizontal unit axis to the right of the heading; for a vertical heading the cross product
     * vanishes and the X axis is used instead.
     */
    private static class_243 horizontalRight(class_243 direction) {
        class_243 right = direction.method_1036(new class_243(0.0D, 1.0D, 0.0D));
        return right.method_1027() < 0.000001D
                ? new class_243(1.0D, 0.0D, 0.0D)
                : right.method_1029();
    }

    /**
     * Normalises the input, falling back to the normalised fallback for null or near-zero vectors;
     * callers pass non-zero fallbacks.
     */
    private static class_243 safeDirection(class_243 direction, class_243 fallback) {
        if (direction == null || direction.method_1027() < 1.0E-8D) {
            return fallback.method_1029();
        }
        return direction.method_1029();
    }

    /**
     * Blends the two unit headings in a straight line and normalises, so the actual turn is less
     * than the limit: a 90 degree gap with a 10 degree limit blends at one ninth and turns about 7
     * degrees. Gaps within the limit snap straight to the target heading.
     */
    private static class_243 turnTowards(class_243 current, class_243 desired, double maximumAngle) {
        class_243 from = safeDirection(current, desired);
        class_243 to = safeDirection(desired, from);
        double angle = Math.acos(class_3532.method_15350(from.method_1026(to), -1.0D, 1.0D));
        if (angle <= maximumAngle || angle < 0.000001D || maximumAngle >= Math.PI) {
            return to;
        }
        double fraction = maximumAngle / angle;
        return safeDirection(from.method_1021(1.0D - fraction).method_1019(to.method_1021(fraction)), to);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        // Owner and target are only present when they were non-null at save time, so absent keys
        // restore null.
        this.ownerUuid = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
        this.targetUuid = nbt.method_25928("Target") ? nbt.method_25926("Target") : null;
        this.ascentDirection = new class_243(
                nbt.method_10574("AscentX"),
                nbt.method_10574("AscentY"),
                nbt.method_10574("AscentZ")
        );
        this.descentSpread = new class_243(
                nbt.method_10574("SpreadX"),
                nbt.method_10574("SpreadY"),
                nbt.method_10574("SpreadZ")
        );
        if (nbt.method_10577("HasLastKnownTarget")) {
            this.lastKnownTargetPosition = new class_243(
                    nbt.method_10574("LastTargetX"),
                    nbt.method_10574("LastTargetY"),
                    nbt.method_10574("LastTargetZ")
            );
        } else {
            this.lastKnownTargetPosition = null;
        }
        this.terminalDescent = nbt.method_10577("TerminalDescent");
        this.apexY = nbt.method_10574("ApexY");
        this.travelledDistance = nbt.method_10574("Travelled");
        // Saves without a stored budget fall back to the one from the current configuration.
        this.maximumTravelDistance = nbt.method_10545("MaximumTravel")
                ? nbt.method_10574("MaximumTravel")
                : flightBudget(GraniteBlastConfig.current());
        this.lostTargetTicks = nbt.method_10550("LostTargetTicks");
        this.launchSeed = nbt.method_10537("LaunchSeed");
        this.field_6011.method_12778(PHASE, class_3532.method_15340(
                nbt.method_10550("Phase"), 0, FlightPhase.values().length - 1));
        // Goes through setDirection, so a missing or zero saved heading loads as straight up.
        setDirection(new class_243(
                nbt.method_10574("DirectionX"),
                nbt.method_10574("DirectionY"),
                nbt.method_10574("DirectionZ")
        ));
        this.field_6011.method_12778(COLOR, nbt.method_10550("Color"));
        // Colour, profile and beam values are copied back into tracked data so clients see the
        // same look after a reload.
        this.field_6011.method_12778(CORE_PROFILE, nbt.method_10550("CoreProfile"));
        this.field_6011.method_12778(SEGMENT_LENGTH, nbt.method_10583("SegmentLength"));
        this.field_6011.method_12778(BEAM_WIDTH, nbt.method_10583("BeamWidth"));
        this.field_6011.method_12778(HEAD_SIZE, nbt.method_10583("HeadSize"));
        this.field_6011.method_12778(SPEED, nbt.method_10583("Speed"));
        // Mirrors the restored seed into tracked data, since initialize is not called again for a
        // loaded shot.
        this.field_6011.method_12778(SEED, this.launchSeed);
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        // Null UUIDs are left out rather than written, matching the presence checks when loading.
        if (this.ownerUuid != null) {
            nbt.method_25927("Owner", this.ownerUuid);
        }
        if (this.targetUuid != null) {
            nbt.method_25927("Target", this.targetUuid);
        }
        nbt.method_10549("AscentX", this.ascentDirection.field_1352);
        nbt.method_10549("AscentY", this.ascentDirection.field_1351);
        nbt.method_10549("AscentZ", this.ascentDirection.field_1350);
        nbt.method_10549("SpreadX", this.descentSpread.field_1352);
        nbt.method_10549("SpreadY", this.descentSpread.field_1351);
        nbt.method_10549("SpreadZ", this.descentSpread.field_1350);
        // An explicit flag records whether an aim point exists, because a stored position of zero
        // would otherwise be read back as a real point.
        nbt.method_10556("HasLastKnownTarget", this.lastKnownTargetPosition != null);
        if (this.lastKnownTargetPosition != null) {
            nbt.method_10549("LastTargetX", this.lastKnownTargetPosition.field_1352);
            nbt.method_10549("LastTargetY", this.lastKnownTargetPosition.field_1351);
            nbt.method_10549("LastTargetZ", this.lastKnownTargetPosition.field_1350);
        }
        nbt.method_10556("TerminalDescent", this.terminalDescent);
        nbt.method_10549("ApexY", this.apexY);
        nbt.method_10549("Travelled", this.travelledDistance);
        nbt.method_10549("MaximumTravel", this.maximumTravelDistance);
        nbt.method_10569("LostTargetTicks", this.lostTargetTicks);
        nbt.method_10544("LaunchSeed", this.launchSeed);
        // Phase and core profile are written as ordinals of the resolved values, so an
        // out-of-range tracked number is saved already clamped or resolved.
        nbt.method_10569("Phase", getFlightPhase().ordinal());
        class_243 direction = getDirection();
        nbt.method_10549("DirectionX", direction.field_1352);
        nbt.method_10549("DirectionY", direction.field_1351);
        nbt.method_10549("DirectionZ", direction.field_1350);
        nbt.method_10569("Color", getColorRgb());
        nbt.method_10569("CoreProfile", getCoreProfile().ordinal());
        nbt.method_10548("SegmentLength", this.field_6011.method_12789(SEGMENT_LENGTH));
        nbt.method_10548("BeamWidth", getBeamWidth());
        nbt.method_10548("HeadSize", getHeadSize());
        nbt.method_10548("Speed", this.field_6011.method_12789(SPEED));
    }

    /**
     * Blocking block with the sample point where the segment entered it; the point, not the block,
     * is used for the impact.
     */
    private record Obstacle(class_2338 blockPos, class_243 position) {
    }

    /**
     * Nearest living entity on the step, with its hit point and squared distance from the step's
     * start.
     */
    private record EntityHit(class_1309 entity, class_243 position, double distanceSquared) {
    }
}
