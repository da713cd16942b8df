/*
 * Grows a square field's half size from zero to its radius over EXPANSION_TICKS and tests points
 * against that square on X and Z.
 */
package lorvalin.compoundv.speed;

public final class SandevistanFieldGeometry {
    public static final double DEFAULT_RADIUS = 48.0D;
    public static final int EXPANSION_TICKS = 20;

    private SandevistanFieldGeometry() {
    }

    public static double halfSize(long tick, double tickDelta, long originTick, double radius, boolean animated) {
        double clampedRadius = Math.max(0.0D, radius);
        if (!animated) return clampedRadius;
        double progress = clamp((tick + tickDelta - originTick) / EXPANSION_TICKS);
        // Smoothstep easing: with radius 48, 5 ticks in gives progress 0.25, eased 0.15625 and
        // half size 7.5. At 10 ticks it is 24, and before originTick it is 0.
        double eased = progress * progress * (3.0D - 2.0D * progress);
        return clampedRadius * eased;
    }

    /** Square bounds on X and Z only; height is not checked. */
    public static boolean contains(double centerX, double centerZ, double x, double z, double halfSize) {
        return Math.abs(x - centerX) <= halfSize && Math.abs(z - centerZ) <= halfSize;
    }

    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
