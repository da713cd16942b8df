package lorvalin.compoundv.goldenboy;

/**
 * Blast damage arithmetic: the center value at distance zero, falling off linearly to the edge value at the radius.
 */
public final class GoldenBoyFireRules {
    private GoldenBoyFireRules() {
    }

    public static double blastDamage(double centerDamage, double edgeDamage, double distance, double radius) {
        if (!Double.isFinite(centerDamage)
                || !Double.isFinite(edgeDamage)
                || !Double.isFinite(distance)
                || !Double.isFinite(radius)
                || radius <= 0.0) {
            return 0.0;
        }
        // Clamped to 0..1, so any distance beyond the radius gets edge damage. For example, center
        // 10, edge 4, radius 3 and distance 1.5 give 4 + 6 × 0.5 = 7.
        double fraction = Math.max(0.0, Math.min(1.0, 1.0 - Math.max(0.0, distance) / radius));
        return edgeDamage + (centerDamage - edgeDamage) * fraction;
    }
}
