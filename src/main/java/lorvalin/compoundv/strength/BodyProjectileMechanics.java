/*
 * Pure arithmetic for a thrown body: damage grows linearly with blocks travelled, velocity keeps a
 * fifth of itself after an impact, a sweep vector is picked from candidate motions, and a
 * segment-versus-box test gives how far along a path a body first enters a box. No state is kept,
 * and every method works only on its arguments.
 */
package lorvalin.compoundv.strength;

import java.util.Optional;

import net.minecraft.class_238;
import net.minecraft.class_243;

public final class BodyProjectileMechanics {
    private static final float DAMAGE_PER_VIRTUAL_BLOCK = 1.5F;
    private static final double VELOCITY_RETAINED_AFTER_IMPACT = 0.20D;
    private static final double MOTION_EPSILON_SQUARED = 0.0001D;

    private BodyProjectileMechanics() {}

    /**
     * Negative counts clamp to zero, so damage is never negative; e.g. 4 blocks give 4 × 1.5 =
     * 6.0.
     */
    public static float impactDamage(int virtualBlocksTravelled) {
        return Math.max(0, virtualBlocksTravelled) * DAMAGE_PER_VIRTUAL_BLOCK;
    }

    public static class_243 dampen(class_243 velocity) {
        return velocity.method_1021(VELOCITY_RETAINED_AFTER_IMPACT);
    }

    /**
     * Returns the first candidate whose squared length exceeds 0.0001 (a speed above 0.01), in the
     * order current, resolved, remaining; the remaining velocity counts only when allowed, and the
     * zero vector comes back when none qualifies.
     */
    public static class_243 collisionSweepMotion(class_243 currentVelocity, class_243 resolvedMovement,
            class_243 remainingVelocity, boolean allowRemainingVelocity) {
        if (currentVelocity != null && currentVelocity.method_1027() > MOTION_EPSILON_SQUARED) return currentVelocity;
        if (resolvedMovement != null && resolvedMovement.method_1027() > MOTION_EPSILON_SQUARED) return resolvedMovement;
        if (allowRemainingVelocity && remainingVelocity != null && remainingVelocity.method_1027() > MOTION_EPSILON_SQUARED) {
            return remainingVelocity;
        }
        return class_243.field_1353;
    }

    /**
     * Fraction along the path from start to end where it first enters the box. A start already
     * inside the box counts as fraction zero.
     */
    public static double firstBoxIntersectionFraction(class_243 start, class_243 end, class_238 box) {
        if (box.method_1006(start)) return 0.0D;
        Optional<class_243> intersection = box.method_992(start, end);
        // With no crossing the result is positive infinity, which compares after any real
        // fraction.
        return intersection.map(point -> pathFraction(start, end, point)).orElse(Double.POSITIVE_INFINITY);
    }

    /**
     * Projects the point onto the path and clamps the result to [0,1]; a path shorter than 1e-4
     * gives 0. E.g. start (0,0,0), end (10,0,0), point (4,3,0) gives 40 / 100 = 0.4.
     */
    public static double pathFraction(class_243 start, class_243 end, class_243 point) {
        class_243 path = end.method_1020(start);
        double lengthSquared = path.method_1027();
        if (lengthSquared < 1.0E-8D) return 0.0D;
        double fraction = point.method_1020(start).method_1026(path) / lengthSquared;
        return Math.max(0.0D, Math.min(1.0D, fraction));
    }
}
