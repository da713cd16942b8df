/*
 * Builds count+1 points along a cubic Bezier from start to end, with control points bowed sideways
 * and upward by mode and hand, plus a small travelling sine ripple. All offsets scale with
 * extension clamped to 0..1, so zero extension puts every control point on the straight line and
 * removes the ripple, giving a straight path. Output depends only on the arguments and is returned
 * as an unmodifiable list.
 */
package lorvalin.compoundv.blood;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;

/** Samples a wavy cubic Bezier path between two points for a tendril in a given mode. */
public final class BloodTendrilPath {
    private BloodTendrilPath() {}

    public static List<class_243> sample(class_243 start, class_243 end, BloodTendrilMode mode, boolean leftHand, float extension, double time, int seed, int segments) {
        // Segments below 1 become 1, giving just the start and end points.
        int count = Math.max(1, segments);
        class_243 span = end.method_1020(start);
        // When start and end coincide there is no direction for the frame, so every point is the
        // start.
        if (span.method_1027() < 1.0E-6D) {
            List<class_243> collapsed = new ArrayList<>(count + 1);
            for (int index = 0; index <= count; index++) collapsed.add(start);
            return List.copyOf(collapsed);
        }
        class_243 direction = span.method_1029();
        // side is perpendicular to the span and world up; for a vertical span the cross product
        // vanishes and the x axis is used, and up completes the frame.
        class_243 side = direction.method_1036(new class_243(0D, 1D, 0D));
        side = side.method_1027() < 1.0E-6D ? new class_243(1D, 0D, 0D) : side.method_1029();
        class_243 up = side.method_1036(direction).method_1029();
        // The left hand mirrors every sideways offset.
        double handed = leftHand ? -1D : 1D;
        double shape = Math.max(0D, Math.min(1D, extension));
        // phase advances 0.22 radians per time unit, and seed shifts it so tendrils sampled at the
        // same time sway out of step.
        double phase = time * 0.22D + seed * 0.71D;
        double sway = Math.sin(phase);
        class_243 controlA;
        class_243 controlB;
        // Idle-like modes bend high near the start and tuck the second control point in near the
        // end; the other modes place it at 70% of the span.
        boolean idle = mode == BloodTendrilMode.IDLE || mode == BloodTendrilMode.SPAWNING || mode == BloodTendrilMode.RETURNING;
        if (idle) {
            controlA = start.method_1019(span.method_1021(0.28D)).method_1019(side.method_1021(handed * (0.34D + sway * 0.06D) * shape)).method_1019(up.method_1021(0.46D * shape));
            controlB = end.method_1020(direction.method_1021(0.38D * shape)).method_1019(side.method_1021(handed * 0.12D * shape)).method_1019(up.method_1021(0.10D * shape));
        } else if (mode == BloodTendrilMode.POINTING || mode == BloodTendrilMode.LASHING) {
            controlA = start.method_1019(span.method_1021(0.27D)).method_1019(side.method_1021(handed * 0.28D * shape)).method_1019(up.method_1021(0.12D * shape));
            controlB = start.method_1019(span.method_1021(0.70D)).method_1019(side.method_1021(handed * 0.08D * shape));
        } else {
            controlA = start.method_1019(span.method_1021(0.30D)).method_1019(side.method_1021(handed * (0.40D + sway * 0.05D) * shape)).method_1019(up.method_1021(0.18D * shape));
            controlB = start.method_1019(span.method_1021(0.70D)).method_1019(side.method_1021(handed * 0.10D * shape));
        }
        // Ripple amplitude is the smaller of 3.5% of the span and the mode cap, times shape: a
        // 2-block idle span gives 0.07, and a 10-block one is capped at 0.13.
        double spanLimit = span.method_1033() * 0.035D;
        // There is no default branch, so a new BloodTendrilMode constant stops compiling until it
        // is given a limit here.
        double modeLimit = switch (mode) {
            case IDLE, SPAWNING -> 0.13D;
            case POINTING -> 0.09D;
            case SEEKING -> 0.18D;
            case LASHING -> 0.14D;
            case LATCHED -> 0.05D;
            case RETURNING -> 0.11D;
            case RETRACTING -> 0.07D;
        };
        double amplitude = Math.min(spanLimit, modeLimit) * shape;
        List<class_243> points = new ArrayList<>(count + 1);
        for (int index = 0; index <= count; index++) {
            double t = index / (double) count;
            // The envelope is zero at both ends, keeping the first and last points on start and
            // end to within rounding.
            double envelope = Math.sin(Math.PI * t);
            // The sideways wave runs 1.8 periods along the span; the vertical wave runs 2.2
            // periods at 0.55 of the amplitude.
            class_243 wave = side.method_1021(Math.sin(phase - t * Math.PI * 3.6D) * envelope * amplitude)
                    .method_1019(up.method_1021(Math.sin(phase * 0.73D - t * Math.PI * 4.4D + 1.1D) * envelope * amplitude * 0.55D));
            points.add(cubic(start, controlA, controlB, end, t).method_1019(wave));
        }
        return List.copyOf(points);
    }

    /**
     * Bernstein form of a cubic Bezier. The weights sum to 1, so t=0 returns start and t=1 returns
     * end.
     */
    private static class_243 cubic(class_243 start, class_243 first, class_243 second, class_243 end, double t) {
        double one = 1.0D - t;
        return start.method_1021(one * one * one).method_1019(first.method_1021(3D * one * one * t)).method_1019(second.method_1021(3D * one * t * t)).method_1019(end.method_1021(t * t * t));
    }
}
