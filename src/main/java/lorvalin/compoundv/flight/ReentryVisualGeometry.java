/*
 * Estimates body extents for reentry visuals, either for a body lying along its flight direction
 * or for an upright body projected onto given axes, and finds a point just ahead of it. Sizes pass
 * through finitePositive, so zero, negative or non-finite inputs fall back to defaults and every
 * Extents component is positive.
 */
package lorvalin.compoundv.flight;

import net.minecraft.class_243;

/** Body extent helpers for reentry visuals. */
public final class ReentryVisualGeometry {
    private ReentryVisualGeometry() {}

    public record Extents(double forward, double side, double up) {
        /**
         * Non-finite or non-positive components become 0.1.
         */
        public Extents {
            forward = finitePositive(forward, 0.1D);
            side = finitePositive(side, 0.1D);
            up = finitePositive(up, 0.1D);
        }
    }

    /** Body flying head-first in the movement direction. */
    public static Extents flightBody(double visualWidth, double visualHeight) {
        // Example: width 0.6 and height 1.8 give cross = max(0.468, 0.432) = 0.468 and forward =
        // 0.936.
        double width = finitePositive(visualWidth, 0.6D);
        double height = finitePositive(visualHeight, 1.8D);
        double aerodynamicCross = Math.max(width * 0.78D, height * 0.24D);
        return new Extents(height * 0.52D, aerodynamicCross, aerodynamicCross);
    }

    /** Upright body extents projected onto the given axes. */
    public static Extents uprightBody(double visualWidth, double visualHeight,
                                      class_243 forward, class_243 side, class_243 up) {
        // Each extent is the box's half-extent along an axis: halfWidth × (|x|+|z|) + halfHeight ×
        // |y|, padded by 6% forward and 10% on the other two axes. Axes are not normalized here.
        // Example: up (0,1,0) with height 1.8 gives 0.9 × 1.1 = 0.99.
        double halfWidth = finitePositive(visualWidth, 0.6D) * 0.5D;
        double halfHeight = finitePositive(visualHeight, 1.8D) * 0.5D;
        return new Extents(
                support(halfWidth, halfHeight, forward) * 1.06D,
                support(halfWidth, halfHeight, side) * 1.10D,
                support(halfWidth, halfHeight, up) * 1.10D);
    }

    /** Point just ahead of the body along the forward direction. */
    public static class_243 leadingPoint(class_243 center, class_243 forward, Extents extents) {
        // For degenerate input the center is returned unchanged, or the zero vector if the center
        // is null.
        if (center == null || forward == null || extents == null
                || forward.method_1027() < 1.0E-10D) return center == null ? class_243.field_1353 : center;
        // The gap is 16% of the larger cross extent, with a minimum of 0.02. Example: Extents
        // (0.936, 0.468, 0.468) give a gap of 0.0749, so the point lies about 1.011 ahead.
        double crossGap = Math.max(0.02D, Math.max(extents.side(), extents.up()) * 0.16D);
        return center.method_1019(forward.method_1029().method_1021(extents.forward() + crossGap));
    }

    private static double support(double halfWidth, double halfHeight, class_243 axis) {
        // With a null axis, only halfWidth is used.
        if (axis == null) return halfWidth;
        return halfWidth * (Math.abs(axis.field_1352) + Math.abs(axis.field_1350))
                + halfHeight * Math.abs(axis.field_1351);
    }

    private static double finitePositive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }
}
