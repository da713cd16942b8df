/*
 * Walks a beam in steps of at most 0.05 blocks, classifies each sample as inside or outside a
 * block's collision boxes, and records an entry or exit Boundary at each change. At a change,
 * blockSurface raycasts between the two samples to find the exact face point and normal, falling
 * back to the sample and the beam direction when the raycast reports no block hit. trace handles
 * one straight segment; tracePath runs the same logic across a polyline and carries the
 * inside/outside state between segments. Both stop once maximumBoundaries records exist.
 */
package lorvalin.compoundv.laser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/**
 * Samples along a beam and records the points where it enters and leaves
 * block collision shapes.
 */
public final class BeamPenetrationTracer {
    private static final double STEP_DISTANCE = 0.05D;
    private static final double SHAPE_EPSILON = 0.0000001D;

    private BeamPenetrationTracer() {
    }

    public static List<Boundary> trace(class_1937 world, class_1297 source, class_243 start,
                                       class_243 end, int maximumBoundaries) {
        List<Boundary> boundaries = new ArrayList<>();
        class_243 path = end.method_1020(start);
        double length = path.method_1033();
        // Degenerate beams and non-positive limits yield an empty list.
        if (length < 0.000001D || maximumBoundaries <= 0) return boundaries;

        class_243 direction = path.method_1021(1.0D / length);
        class_243 previous = start;
        class_2338 previousPos = collisionOwnerAt(world, start);
        // A beam that starts inside a block records no entry for it, only its later exit.
        boolean insideSolidRun = previousPos != null;
        // Samples are evenly spaced no wider than STEP_DISTANCE, e.g. length 1.0 gives 20 steps
        // and 21 samples from 0.0 to 1.0; step 0 is the start itself, so it never produces a
        // transition.
        int stepCount = Math.max(1, (int) Math.ceil(length / STEP_DISTANCE));
        for (int step = 0; step <= stepCount; step++) {
            double distance = length * step / stepCount;
            class_243 center = start.method_1019(direction.method_1021(distance));
            class_2338 pos = collisionOwnerAt(world, center);
            boolean solid = pos != null;
            if (!insideSolidRun && solid) {
                // On entry the ray goes from the last outside sample into the solid one, so it
                // strikes the entered face; the fallback normal points back along the beam.
                Surface surface = blockSurface(world, source, previous, center, center,
                        direction.method_1021(-1.0D));
                boundaries.add(new Boundary(pos, surface.position(), surface.normal(), true));
            } else if (insideSolidRun && !solid) {
                // On exit the ray runs backward from the first outside sample to the last inside
                // one, so it hits the exit face from outside; the fallback normal points along the
                // beam.
                Surface surface = blockSurface(world, source, center, previous, previous,
                        direction);
                // previousPos names the block being left, because the current sample has no owner.
                boundaries.add(new Boundary(previousPos, surface.position(), surface.normal(), false));
            }
            // Checked before the run state is updated, so the loop ends right after the record
            // that reaches the limit.
            if (boundaries.size() >= maximumBoundaries) break;
            insideSolidRun = solid;
            previous = center;
            // previousPos is only overwritten by a real owner, keeping the last solid block for
            // the next exit.
            if (pos != null) previousPos = pos;
        }
        return boundaries;
    }

    public static List<Boundary> tracePath(class_1937 world, class_1297 source,
                                           List<class_243> path, int maximumBoundaries) {
        List<Boundary> boundaries = new ArrayList<>();
        if (path == null || path.size() < 2 || maximumBoundaries <= 0) return boundaries;
        class_243 previous = path.get(0);
        class_2338 previousPos = collisionOwnerAt(world, previous);
        boolean insideSolidRun = previousPos != null;
        for (int segment = 0; segment < path.size() - 1 && boundaries.size() < maximumBoundaries; segment++) {
            class_243 start = path.get(segment);
            class_243 end = path.get(segment + 1);
            class_243 delta = end.method_1020(start);
            double length = delta.method_1033();
            // Zero-length segments are skipped without changing previous or the run state.
            if (length < 0.000001D) continue;
            class_243 direction = delta.method_1021(1.0D / length);
            int stepCount = Math.max(1, (int) Math.ceil(length / STEP_DISTANCE));
            // Starts at step 1 because each segment's start is the previous segment's last sample,
            // or the path's first point, which is already classified.
            for (int step = 1; step <= stepCount; step++) {
                class_243 center = start.method_1019(direction.method_1021(length * step / stepCount));
                class_2338 pos = collisionOwnerAt(world, center);
                boolean solid = pos != null;
                if (!insideSolidRun && solid) {
                    Surface surface = blockSurface(world, source, previous, center,
                            center, direction.method_1021(-1.0D));
                    boundaries.add(new Boundary(pos, surface.position(), surface.normal(), true));
                } else if (insideSolidRun && !solid) {
                    Surface surface = blockSurface(world, source, center, previous,
                            previous, direction);
                    boundaries.add(new Boundary(previousPos, surface.position(),
                            surface.normal(), false));
                }
                insideSolidRun = solid;
                previous = center;
                if (pos != null) previousPos = pos;
                if (boundaries.size() >= maximumBoundaries) break;
            }
        }
        return boundaries;
    }

    /** Candidate owner for a face-touching sample point. */
    private static class_2338 collisionOwnerAt(class_1937 world, class_243 point) {
        class_2338 base = class_2338.method_49638(point);
        // Tries the block at the point and then the one below, so a sample lying on the top face
        // of the block beneath still counts as inside it.
        if (containsCollisionPoint(world, base, point)) return base.method_10062();
        class_2338 below = base.method_10074();
        if (containsCollisionPoint(world, below, point)) return below.method_10062();
        return null;
    }

    private static boolean containsCollisionPoint(class_1937 world, class_2338 pos, class_243 point) {
        class_2680 state = world.method_8320(pos);
        if (state.method_26215()) return false;
        class_265 shape = state.method_26220(world, pos);
        if (shape.method_1110()) return false;
        // Converts to coordinates relative to the block's corner, the frame the shape's boxes use;
        // e.g. x 10.3 in block x 10 gives 0.3.
        double localX = point.field_1352 - pos.method_10263();
        double localY = point.field_1351 - pos.method_10264();
        double localZ = point.field_1350 - pos.method_10260();
        for (class_238 box : shape.method_1090()) {
            // Bounds are inclusive with SHAPE_EPSILON slack, so points on a box face count as
            // inside.
            if (localX >= box.field_1323 - SHAPE_EPSILON && localX <= box.field_1320 + SHAPE_EPSILON
                    && localY >= box.field_1322 - SHAPE_EPSILON && localY <= box.field_1325 + SHAPE_EPSILON
                    && localZ >= box.field_1321 - SHAPE_EPSILON && localZ <= box.field_1324 + SHAPE_EPSILON) {
                return true;
            }
        }
        return false;
    }

    private static Surface blockSurface(class_1937 world, class_1297 source, class_243 from, class_243 to,
                                        class_243 fallbackPosition, class_243 fallbackNormal) {
        class_3959 context = new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, source);
        class_3965 hit = world.method_17742(context);
        // Only a result of type class_239.class_240.field_1332 supplies the hit point and its face
        // direction as a vector; otherwise the caller's fallback is used.
        return hit.method_17783() == class_239.class_240.field_1332
                ? new Surface(hit.method_17784(),
                        class_243.method_24954(hit.method_17780().method_10163()))
                : new Surface(fallbackPosition, fallbackNormal);
    }

    private record Surface(class_243 position, class_243 normal) {
    }

    /**
     * entry is true where the beam goes into blockPos and false where it leaves it.
     */
    public record Boundary(class_2338 blockPos, class_243 position, class_243 normal, boolean entry) {
    }
}
