/*
 * Models a mob turning its view toward a target under human-like limits, keeping per-mob state in
 * a static concurrent map keyed by mob UUID. Each stateful tracking call refreshes perception:
 * line-of-sight samples are taken every three ticks and read back after a reaction delay. It then
 * adds velocity lead, a periodically redrawn aim error and any damage flinch, and turns toward
 * that goal with per-axis angular velocity that accelerates up to a capped rate. The result is
 * stored as the committed direction, which later reads and same-tick calls reuse. Changing target
 * resets the state, and only cleanup removes a mob's entry. Stateless helpers convert between
 * yaw/pitch and unit direction vectors.
 */
package lorvalin.compoundv.power.mob;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;

/** Server-side mob aiming model with delayed perception, correlated error and turn limits. */
public final class MobAimController {
    /**
     * Below this, angles and components count as zero, and smoothStep takes any remainder this
     * small in one step.
     */
    private static final double EPSILON = 0.0001D;
    private static final int PERCEPTION_INTERVAL_TICKS = 3;
    /**
     * The delayed sample is the newest one at least this many ticks old, and lead time is capped
     * at this same value.
     */
    private static final int REACTION_DELAY_TICKS = 4;
    /**
     * Velocity is extrapolated only if the target was seen within this many ticks.
     */
    private static final int LOS_MEMORY_TICKS = 4;
    /**
     * Upper bound in degrees per tick for the stateful tracker, whatever rate the caller passes.
     */
    private static final double ORDINARY_TURN_CAP = 8.0D;
    /**
     * Amount in degrees per tick by which each axis's angular velocity may change per tracking
     * step.
     */
    private static final double ANGULAR_ACCELERATION = 1.25D;
    /**
     * Entries leave this map only through cleanup.
     */
    private static final Map<UUID, AimRuntime> RUNTIMES = new ConcurrentHashMap<>();

    private MobAimController() {
    }

    /** Horizontal yaw and clamped pitch. Pitch is positive when looking below the horizon. */
    public record Angles(float yaw, float pitch) {
        /**
         * Yaw is wrapped into [-180, 180) and pitch clamped to [-90, 90], and NaN or infinite
         * input becomes 0, so every Angles holds finite, normalised values.
         */
        public Angles {
            yaw = (float) wrapDegrees(finiteOrZero(yaw));
            pitch = (float) clamp(finiteOrZero(pitch), -90.0D, 90.0D);
        }
    }

    /** Exact yaw/pitch that would aim exactly at the target point; no compensation is applied. */
    public static Angles aimAngles(class_243 eyePosition, class_243 targetEyePosition) {
        if (eyePosition == null || targetEyePosition == null) return new Angles(0.0F, 0.0F);
        class_243 delta = targetEyePosition.method_1020(eyePosition);
        return aimAngles(delta.field_1352, delta.field_1351, delta.field_1350);
    }

    /** Exact yaw/pitch for a world-space direction vector. */
    public static Angles aimAngles(double x, double y, double z) {
        // Non-finite components and a near-zero vector both yield (0, 0) instead of an undefined
        // angle.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return new Angles(0.0F, 0.0F);
        double horizontal = Math.hypot(x, z);
        if (horizontal < EPSILON && Math.abs(y) < EPSILON) return new Angles(0.0F, 0.0F);
        // Yaw is 0 along +Z: for (0, 0, 1) atan2 gives 90, minus 90 is 0; for (-1, 0, 0) atan2
        // gives 180, so yaw is 90.
        double yaw = Math.toDegrees(Math.atan2(z, x)) - 90.0D;
        // A rising direction gives negative pitch, matching direction(), which produces
        // -sin(pitch) as its y.
        double pitch = -Math.toDegrees(Math.atan2(y, horizontal));
        return new Angles((float) yaw, (float) pitch);
    }

    /** Turn toward {@code desired}, limiting yaw and pitch by the supplied per-axis caps. */
    public static Angles step(Angles current, Angles desired, double maxYawDegrees, double maxPitchDegrees) {
        Angles from = current == null ? new Angles(0.0F, 0.0F) : current;
        Angles to = desired == null ? from : desired;
        // Wrapping takes the shorter way round: from 170 to -170 the raw delta of -340 becomes 20.
        double yawDelta = wrapDegrees(to.yaw() - from.yaw());
        double pitchDelta = wrapDegrees(to.pitch() - from.pitch());
        // Each axis moves by at most its own cap, so a diagonal turn can finish on one axis before
        // the other.
        double yawStep = smoothStep(yawDelta, maxYawDegrees);
        double pitchStep = smoothStep(pitchDelta, maxPitchDegrees);
        return new Angles((float) (from.yaw() + yawStep), (float) (from.pitch() + pitchStep));
    }

    /** Advance the stateful mob aim, bounded to 8° per tick, and apply it to the mob's body. */
    public static Angles track(class_1308 mob, class_1309 target, double degreesPerTick) {
        if (mob == null || target == null || !target.method_5805()) {
            // With no living target, the mob's current angles are returned and nothing is written
            // to the body.
            return mob == null ? new Angles(0.0F, 0.0F) : current(mob);
        }
        // Starts from the committed direction when one exists, otherwise from the body's stored
        // angles.
        class_243 nextDirection = trackDirection(mob, currentDirection(mob), target, degreesPerTick);
        Angles next = angles(nextDirection);
        apply(mob, next);
        return next;
    }

    /** Point along the mob's delayed, error-laden perception of the target, at the target's distance. */
    public static class_243 perceivedTargetPoint(class_1308 mob, class_1309 target) {
        // Falls back to the exact target eye, or the zero vector for a null target, when the mob
        // is null, the target fails method_5805 or the two are in different worlds.
        if (mob == null || target == null || !target.method_5805()
                || target.method_37908() != mob.method_37908()) return target == null
                ? class_243.field_1353 : target.method_33571();
        // desiredAngles also advances the shared perception samples and error schedule, just as a
        // tracking call does.
        Angles desired = desiredAngles(mob, target);
        // At least 1, so a mob and target at the same spot still give a point away from the mob's
        // eye.
        double distance = Math.max(1.0D, mob.method_33571().method_1022(target.method_33571()));
        // The perceived unit direction is scaled by the real distance, so delay and error move the
        // point sideways without changing its range.
        return mob.method_33571().method_1019(direction(desired).method_1021(distance));
    }

    public static Angles current(class_1308 mob) {
        return mob == null ? new Angles(0.0F, 0.0F) : new Angles(mob.method_36454(), mob.method_36455());
    }

    /**
     * Copies the stored yaw into the other two yaw setters that apply also writes, leaving pitch
     * as it is.
     */
    public static void synchronize(class_1308 mob) {
        if (mob == null) return;
        float yaw = mob.method_36454();
        mob.method_5847(yaw);
        mob.method_5636(yaw);
    }

    /**
     * Works before any tracking has happened by falling back to the body's angles.
     */
    public static class_243 currentDirection(class_1308 mob) {
        if (mob == null) return direction(new Angles(0.0F, 0.0F));
        AimRuntime runtime = RUNTIMES.get(mob.method_5667());
        if (runtime != null && validDirection(runtime.committedDirection)) return runtime.committedDirection;
        return direction(current(mob));
    }

    public static Angles angles(class_243 direction) {
        // Same length threshold as validDirection, so a direction that passes there converts to
        // real angles here.
        if (direction == null || !finite(direction.field_1352) || !finite(direction.field_1351)
                || !finite(direction.field_1350) || direction.method_1027() < 1.0E-8D) {
            return new Angles(0.0F, 0.0F);
        }
        return aimAngles(direction.field_1352, direction.field_1351, direction.field_1350);
    }

    /** Steps a source-local direction vector from the current mob eye toward the exact target eye. */
    public static class_243 trackDirection(class_243 currentDirection,
                                           class_243 eyePosition,
                                           class_243 targetEyePosition,
                                           double degreesPerTick) {
        // Round-trips through angles to get a unit vector even from a null, non-finite or
        // unnormalised input.
        class_243 current = direction(angles(currentDirection));
        if (eyePosition == null || targetEyePosition == null) return current;
        class_243 delta = targetEyePosition.method_1020(eyePosition);
        // Coincident eyes give no heading, so the current direction is kept.
        if (!finite(delta.field_1352) || !finite(delta.field_1351) || !finite(delta.field_1350)
                || delta.method_1027() < 1.0E-8D) return current;
        Angles desired = aimAngles(eyePosition, targetEyePosition);
        // This path takes plain capped steps with no acceleration, perception, error or cap at
        // ORDINARY_TURN_CAP.
        return direction(step(angles(current), desired, degreesPerTick, degreesPerTick));
    }

    /**
     * Steps the stateful aim toward the exact target eye with delayed perception,
     * correlated human error, target-specific acceleration, and transient flinch.
     */
    public static class_243 trackDirection(class_1308 mob,
                                           class_243 currentDirection,
                                           class_1309 target,
                                           double degreesPerTick) {
        // A NaN height fraction selects plain eye aiming.
        return trackDirectionAtHeight(mob, currentDirection, target, Double.NaN, degreesPerTick);
    }

    /**
     * Steps toward an explicit body-height fraction; the perception/error model still
     * aims at the eye and only the pitch offset from the eye to that height is added.
     */
    public static class_243 trackDirectionAtHeight(class_1308 mob,
                                                   class_243 currentDirection,
                                                   class_1309 target,
                                                   double heightFraction,
                                                   double degreesPerTick) {
        class_243 current = direction(angles(currentDirection));
        if (mob == null || target == null || !target.method_5805()
                || target.method_37908() != mob.method_37908()) return current;

        // Resets the runtime if the target changed since the last call.
        AimRuntime runtime = runtime(mob, target);
        long now = mob.method_37908().method_8510();
        // A second call in the same world tick returns the committed direction, so aim, angular
        // velocity and flinch advance at most once per tick.
        if (runtime.lastTrackTick == now) {
            return validDirection(runtime.committedDirection) ? runtime.committedDirection : current;
        }
        // The committed direction takes precedence over the direction the caller passed.
        if (validDirection(runtime.committedDirection)) current = runtime.committedDirection;

        Angles desired = desiredAngles(mob, target);
        if (Double.isFinite(heightFraction)) {
            // Fractions outside [0, 1] are clamped; 1.5 acts as 1.
            double fraction = clamp(heightFraction, 0.0D, 1.0D);
            class_243 exactEye = target.method_33571();
            // Anchor height is the larger of method_23320 and the base height plus fraction times
            // method_17682.
            class_243 exactAnchor = new class_243(
                    target.method_23317(),
                    Math.max(target.method_23320(), target.method_23318() + target.method_17682() * fraction),
                    target.method_23321());
            // Only the pitch difference between exact anchor and exact eye is added, so the
            // perceived, delayed and error-laden yaw is kept.
            Angles eyeAngles = aimAngles(mob.method_33571(), exactEye);
            Angles anchorAngles = aimAngles(mob.method_33571(), exactAnchor);
            desired = new Angles(
                    desired.yaw(),
                    (float) (desired.pitch() + wrapDegrees(anchorAngles.pitch() - eyeAngles.pitch())));
        }
        // A non-finite rate gives 0 and others are clamped to [0, 8]: 12 becomes 8, -3 becomes 0,
        // and a zero cap leaves the aim unchanged.
        double cap = Double.isFinite(degreesPerTick)
                ? Math.max(0.0D, Math.min(ORDINARY_TURN_CAP, degreesPerTick)) : 0.0D;
        Angles next = acceleratedStep(runtime, angles(current), desired, cap);
        runtime.committedDirection = direction(next);
        runtime.lastTrackTick = now;
        // Flinch counts down only on ticks that advance, so its offset fades over six tracked
        // ticks.
        if (runtime.flinchTicks > 0) runtime.flinchTicks--;
        return runtime.committedDirection;
    }

    /** Applies a brief heading flinch when damage is received. */
    public static void onDamaged(class_1308 mob, float amount) {
        // Returns early when the world's method_8608 is true, so no flinch is recorded there.
        if (mob == null || mob.method_37908().method_8608()) return;
        // No target is bound here; the next tracking call sees a changed target and resets, but
        // resetFor leaves the flinch fields intact.
        AimRuntime runtime = runtimeFor(mob.method_5667());
        // The seed mixes mob UUID, tick and damage bits, so identical hits on the same tick give
        // the same flinch.
        long seed = hash(mob.method_5667(), null, mob.method_37908().method_8510(), Float.floatToIntBits(amount));
        // Magnitude lies in [2.5, 5.0] degrees; at 4.0 the yaw flinch is up to ±4.0 and pitch up
        // to ±2.6.
        double magnitude = 2.5D + unit(seed) * 2.5D;
        runtime.flinchYaw = signed(seed ^ 0x632be59bd9b4e019L) * magnitude;
        runtime.flinchPitch = signed(seed ^ 0x9e3779b97f4a7c15L) * magnitude * 0.65D;
        // Six matches the divisor in desiredAngles, so the offset starts at full weight.
        runtime.flinchTicks = 6;
    }

    /** Drops the mob's aim state. */
    public static void cleanup(class_1308 mob) {
        // Without this, entries for removed mobs stay in the static map.
        if (mob != null) RUNTIMES.remove(mob.method_5667());
    }

    /** Converts an exact or stepped aim direction back into the visible body's yaw and pitch. */
    public static void applyDirection(class_1308 mob, class_243 direction) {
        if (mob == null) return;
        // Only the body's angles change; the runtime's committed direction is untouched.
        apply(mob, angles(direction));
    }

    public static class_243 direction(Angles angles) {
        Angles safe = angles == null ? new Angles(0.0F, 0.0F) : angles;
        double yaw = Math.toRadians(safe.yaw());
        double pitch = Math.toRadians(safe.pitch());
        // Inverse of aimAngles: yaw 0, pitch 0 gives (0, 0, 1); yaw 90 gives (-1, 0, 0); pitch 90
        // gives (0, -1, 0).
        double horizontal = Math.cos(pitch);
        return new class_243(
                -Math.sin(yaw) * horizontal,
                -Math.sin(pitch),
                Math.cos(yaw) * horizontal).method_1029();
    }

    private static double smoothStep(double delta, double maximum) {
        // A non-finite value or a cap of zero or less means no movement.
        if (!Double.isFinite(delta) || !Double.isFinite(maximum) || maximum <= 0.0D) return 0.0D;
        double bounded = Math.min(Math.abs(delta), maximum);
        // Avoid endless micro-corrections while preserving exact arrival.
        if (bounded < EPSILON) return delta;
        // Delta 20 with cap 8 steps 8; delta -3 steps -3.
        return Math.copySign(bounded, delta);
    }

    private static AimRuntime runtime(class_1308 mob, class_1309 target) {
        AimRuntime runtime = runtimeFor(mob.method_5667());
        UUID targetUuid = target.method_5667();
        // A different UUID, including the null in a fresh runtime or one made by onDamaged, clears
        // samples, velocities and error and seeds one sample at the target's current eye.
        if (!targetUuid.equals(runtime.targetUuid)) {
            runtime.resetFor(
                    targetUuid, mob.method_37908().method_8510(),
                    target.method_33571(), safeVelocity(target));
        }
        return runtime;
    }

    private static AimRuntime runtimeFor(UUID mobUuid) {
        AimRuntime existing = RUNTIMES.get(mobUuid);
        if (existing != null) return existing;
        AimRuntime created = new AimRuntime();
        // putIfAbsent makes concurrent creators share whichever instance was stored first.
        AimRuntime raced = RUNTIMES.putIfAbsent(mobUuid, created);
        return raced == null ? created : raced;
    }

    private static Angles desiredAngles(class_1308 mob, class_1309 target) {
        AimRuntime runtime = runtime(mob, target);
        long now = mob.method_37908().method_8510();
        updatePerception(mob, target, runtime, now);
        PerceptionSample sample = delayedSample(runtime, now);
        class_243 perceived = sample == null ? target.method_33571() : sample.eyePosition();
        // An unseen target is aimed at its last perceived position without extrapolating its
        // velocity.
        class_243 velocity = sample == null || now - runtime.lastSeenAt > LOS_MEMORY_TICKS
                ? class_243.field_1353 : sample.velocity();
        // Lead the target by 0.06 ticks per block of distance, capped at four ticks.
        double distance = mob.method_33571().method_1022(perceived);
        // 20 blocks gives 1.2 ticks; 100 blocks would give 6 and is capped at 4.
        double leadTicks = Math.max(0.0D, Math.min(
                REACTION_DELAY_TICKS, distance * 0.06D));
        class_243 aimPoint = perceived.method_1019(velocity.method_1021(leadTicks));
        // A non-finite lead falls back to the unextrapolated position.
        if (!finite(aimPoint.field_1352) || !finite(aimPoint.field_1351) || !finite(aimPoint.field_1350)) {
            aimPoint = perceived;
        }
        updateCorrelatedError(mob, target, runtime, now);
        // Flinch weight falls linearly: 6 remaining ticks give 1.0, 3 give 0.5, 0 gives none.
        double flinchScale = runtime.flinchTicks <= 0 ? 0.0D : runtime.flinchTicks / 6.0D;
        Angles exact = aimAngles(mob.method_33571(), aimPoint);
        return new Angles(
                (float) (exact.yaw() + runtime.errorYaw + runtime.flinchYaw * flinchScale),
                (float) (exact.pitch() + runtime.errorPitch + runtime.flinchPitch * flinchScale));
    }

    private static void updatePerception(class_1308 mob, class_1309 target,
                                         AimRuntime runtime, long now) {
        if (now < runtime.nextPerceptionAt) return;
        // The schedule advances even when the target is hidden, keeping checks three ticks apart
        // while lastSeenAt goes stale.
        runtime.nextPerceptionAt = now + PERCEPTION_INTERVAL_TICKS;
        boolean visible = mob.method_6057(target);
        if (!visible) return;

        runtime.lastSeenAt = now;
        class_243 velocity = safeVelocity(target);
        if (runtime.lastSampleVelocity != null) {
            double change = velocity.method_1020(runtime.lastSampleVelocity).method_1033();
            // A velocity change of 0.4 gives 1.0, but a previous 2.0 decays only to 1.3 and wins;
            // new values cap at 2.
            runtime.jukeError = Math.max(runtime.jukeError * 0.65D, Math.min(2.0D, change * 2.5D));
        }
        runtime.lastSampleVelocity = velocity;
        // Samples are appended in ascending tick order, which delayedSample relies on.
        runtime.samples.addLast(new PerceptionSample(now, target.method_33571(), velocity));
        while (runtime.samples.size() > 12) runtime.samples.removeFirst();
    }

    private static PerceptionSample delayedSample(AimRuntime runtime, long now) {
        // Picks the newest sample no newer than now minus the delay, else the oldest.
        PerceptionSample selected = runtime.samples.peekFirst();
        long latestAllowed = now - REACTION_DELAY_TICKS;
        for (PerceptionSample sample : runtime.samples) {
            // Samples at 100, 103 and 106 with now 108 give a limit of 104 and pick 103; at now
            // 102 none qualifies and 100 is kept.
            if (sample.tick() > latestAllowed) break;
            selected = sample;
        }
        return selected;
    }

    private static void updateCorrelatedError(class_1308 mob, class_1309 target,
                                              AimRuntime runtime, long now) {
        // The error stays fixed between redraws, so it is correlated across ticks instead of
        // jittering.
        if (now < runtime.nextErrorAt) return;
        // errorSequence makes successive draws differ even with the same mob, target and tick.
        long seed = hash(mob.method_5667(), target.method_5667(), now, runtime.errorSequence++);
        double magnitude = 1.35D; // baseline error in degrees
        // Adds 1 when the mob velocity's method_37268 exceeds 0.04 and 1 when method_24828 is
        // false; with maximal juke the magnitude tops out at 5.35.
        if (mob.method_18798().method_37268() > 0.04D) magnitude += 1.0D;
        if (!mob.method_24828()) magnitude += 1.0D;
        magnitude += Math.max(0.0D, Math.min(2.0D, runtime.jukeError));
        // Yaw error lies within ±magnitude and pitch error within ±0.65 times it.
        runtime.errorYaw = signed(seed ^ 0xc2b2ae3d27d4eb4fL) * magnitude;
        runtime.errorPitch = signed(seed ^ 0x165667b19e3779f9L) * magnitude * 0.65D;
        // floorMod gives 0 to 6, so the next redraw comes 8 to 14 ticks later.
        runtime.nextErrorAt = now + 8L + Math.floorMod(seed, 7L);
        runtime.jukeError *= 0.55D;
    }

    private static Angles acceleratedStep(AimRuntime runtime, Angles current,
                                          Angles desired, double cap) {
        // A zero cap leaves both the angles and the stored angular velocities untouched.
        if (cap <= 0.0D) return current;
        double yawDelta = wrapDegrees(desired.yaw() - current.yaw());
        double pitchDelta = wrapDegrees(desired.pitch() - current.pitch());
        // Wanted velocity is the remaining delta limited to the cap, so it shrinks near the goal.
        double wantedYawVelocity = clamp(yawDelta, -cap, cap);
        double wantedPitchVelocity = clamp(pitchDelta, -cap, cap);
        // From rest with 30 degrees to go and cap 8, yaw velocity runs 1.25, 2.5, 3.75 and reaches
        // 8 on the seventh step.
        runtime.yawVelocity = approach(
                runtime.yawVelocity, wantedYawVelocity, ANGULAR_ACCELERATION);
        runtime.pitchVelocity = approach(
                runtime.pitchVelocity, wantedPitchVelocity, ANGULAR_ACCELERATION);
        // Velocity larger than the remaining delta would overshoot, so the step lands exactly;
        // 1.75 with 0.5 left steps 0.5.
        double yawStep = Math.abs(runtime.yawVelocity) > Math.abs(yawDelta)
                ? yawDelta : runtime.yawVelocity;
        double pitchStep = Math.abs(runtime.pitchVelocity) > Math.abs(pitchDelta)
                ? pitchDelta : runtime.pitchVelocity;
        return new Angles((float) (current.yaw() + yawStep), (float) (current.pitch() + pitchStep));
    }

    private static double approach(double current, double target, double amount) {
        // Moves by at most amount and never past target.
        if (current < target) return Math.min(target, current + amount);
        return Math.max(target, current - amount);
    }

    private static class_243 safeVelocity(class_1309 target) {
        class_243 velocity = target == null ? class_243.field_1353 : target.method_18798();
        // Non-finite velocities and those of length 8 or more are treated as zero.
        return velocity == null || !finite(velocity.field_1352) || !finite(velocity.field_1351)
                || !finite(velocity.field_1350) || velocity.method_1027() >= 64.0D
                ? class_243.field_1353 : velocity;
    }

    private static boolean validDirection(class_243 direction) {
        return direction != null && finite(direction.field_1352) && finite(direction.field_1351)
                && finite(direction.field_1350) && direction.method_1027() >= 1.0E-8D;
    }

    private static long hash(UUID mobUuid, UUID targetUuid, long tick, int salt) {
        long value = mobUuid == null ? 0L : mobUuid.getMostSignificantBits()
                ^ mobUuid.getLeastSignificantBits();
        if (targetUuid != null) {
            value ^= Long.rotateLeft(targetUuid.getMostSignificantBits(), 17)
                    ^ targetUuid.getLeastSignificantBits();
        }
        // Deterministic: the same mob, target, tick and salt always give the same value.
        value ^= tick * -7046029254386353131L;
        value ^= salt * -4417276706812531889L;
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        return value;
    }

    private static double signed(long value) {
        return unit(value) * 2.0D - 1.0D;
    }

    private static double unit(long value) {
        // Result lies in [0, 1] inclusive in steps of 1/20000, so signed maps it to [-1, 1].
        return Math.floorMod(value, 20_001L) / 20_000.0D;
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public static double wrapDegrees(double degrees) {
        // Result lies in [-180, 180): 190 gives -170, -190 gives 170, 540 gives -180.
        double wrapped = degrees % 360.0D;
        if (wrapped >= 180.0D) wrapped -= 360.0D;
        if (wrapped < -180.0D) wrapped += 360.0D;
        return wrapped;
    }

    private static void apply(class_1308 mob, Angles angles) {
        // Sets yaw and pitch and copies the yaw into method_5847 and method_5636.
        mob.method_36456(angles.yaw());
        mob.method_36457(angles.pitch());
        mob.method_5847(angles.yaw());
        mob.method_5636(angles.yaw());
    }

    /**
     * Snapshot of the target's eye position and velocity at the tick it was seen.
     */
    private record PerceptionSample(long tick, class_243 eyePosition, class_243 velocity) {
    }

    private static final class AimRuntime {
        /**
         * Holds at most 12 samples, about 36 ticks at the three-tick interval.
         */
        private final ArrayDeque<PerceptionSample> samples = new ArrayDeque<>();
        private UUID targetUuid;
        private class_243 lastSampleVelocity;
        /**
         * Direction the mob is treated as looking along; null until the first tracked tick after a
         * reset.
         */
        private class_243 committedDirection;
        private long nextPerceptionAt;
        private long lastSeenAt;
        private long nextErrorAt;
        /**
         * Long.MIN_VALUE never equals a world tick, so the first call always advances.
         */
        private long lastTrackTick = Long.MIN_VALUE;
        private int errorSequence;
        private int flinchTicks;
        /**
         * Carried across ticks so turns speed up and slow down gradually.
         */
        private double yawVelocity;
        private double pitchVelocity;
        private double errorYaw;
        private double errorPitch;
        private double jukeError;
        private double flinchYaw;
        private double flinchPitch;

        /**
         * Flinch fields are not touched here, so a flinch outlives a target change.
         */
        private void resetFor(UUID targetUuid, long now, class_243 eyePosition, class_243 velocity) {
            this.targetUuid = targetUuid;
            samples.clear();
            samples.addLast(new PerceptionSample(now, eyePosition, velocity));
            lastSampleVelocity = velocity;
            committedDirection = null;
            nextPerceptionAt = now + PERCEPTION_INTERVAL_TICKS;
            lastSeenAt = now;
            // Setting this to now makes the first desiredAngles draw an error at once.
            nextErrorAt = now;
            lastTrackTick = Long.MIN_VALUE;
            errorSequence = 0;
            yawVelocity = 0.0D;
            pitchVelocity = 0.0D;
            errorYaw = 0.0D;
            errorPitch = 0.0D;
            jukeError = 0.0D;
        }
    }
}
