/*
 * Measures how far a point lies from the wave's axis line and scales damage down linearly to zero
 * at the maximum range.
 */
package lorvalin.compoundv.strength;

import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * Pure geometry for the clap wave. Distance is measured within the clap plane, ignoring the
 * offset along the plane's normal.
 */
public final class ClapWaveMechanics {
    public static final double DEFAULT_MAX_RANGE = 30.0D;
    public static final double DEFAULT_EXPANSION_RADIUS = 5.0D;
    public static final double DEFAULT_MAX_DAMAGE = 30.0D;

    private ClapWaveMechanics() {}

    /**
     * Removes the offset's component along the normal and returns what is left; the normal must be
     * unit length or too much or too little is removed. E.g. normal (0,1,0) and offset (3,5,4)
     * leave (3,0,4), length 5.
     */
    public static double radialDistance(class_243 vectorOrigin, class_243 unitNormal, class_243 point) {
        class_243 offset = point.method_1020(vectorOrigin);
        class_243 tangent = offset.method_1020(unitNormal.method_1021(offset.method_1026(unitNormal)));
        return tangent.method_1033();
    }

    /**
     * A non-positive range gives zero instead of dividing; e.g. distance 12 with range 30 gives
     * 0.6, and distances past the range clamp to 0.
     */
    public static double distanceFalloff(double distanceFromPlane, double maxRange) {
        if (maxRange <= 0.0D) return 0.0D;
        double fraction = 1.0D - distanceFromPlane / maxRange;
        return class_3532.method_15350(fraction, 0.0D, 1.0D);
    }

    /**
     * With the defaults, distance 12 gives 30 × 0.6 = 18 damage; the outer max keeps a negative
     * maxDamage from giving negative damage.
     */
    public static float damage(double maxDamage, double distanceFromPlane, double maxRange) {
        return (float) Math.max(0.0D, maxDamage * distanceFalloff(distanceFromPlane, maxRange));
    }
}
