// Stand-in for the game's VoxelShape (Minecraft 1.20.1, intermediary name class_265).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A shape as the union of boxes, in block-local coordinates (0..1). */
public class class_265 {
    private final List<class_238> boxes;

    class_265(List<class_238> boxes) { this.boxes = List.copyOf(boxes); }

    public List<class_238> method_1090() { return boxes; }
    public boolean method_1110() { return boxes.isEmpty(); }
    public class_238 method_1107() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        class_238 bounds = boxes.get(0);
        for (class_238 box : boxes) bounds = bounds.method_991(box);
        return bounds;
    }
    public double method_1105(class_2350.class_2351 axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        class_238 b = method_1107();
        return switch (axis) { case field_11048 -> b.field_1320; case field_11052 -> b.field_1325; case field_11051 -> b.field_1324; };
    }
    public class_265 method_1096(double x, double y, double z) {
        List<class_238> moved = new ArrayList<>();
        for (class_238 box : boxes) moved.add(box.method_989(x, y, z));
        return new class_265(moved);
    }
    /** The first point where the segment enters this shape placed at pos, as a block hit, or null. */
    public class_3965 method_1092(class_243 start, class_243 end, class_2338 pos) {
        class_3965 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (class_238 box : boxes) {
            class_238 placed = box.method_989(pos.method_10263(), pos.method_10264(), pos.method_10260());
            Optional<class_243> hit = placed.method_992(start, end);
            if (hit.isPresent() && hit.get().method_1025(start) < bestDistance) {
                bestDistance = hit.get().method_1025(start);
                best = new class_3965(hit.get(), enteredFace(placed, start, end.method_1020(start)), pos, false);
            }
        }
        return best;
    }

    /**
     * The face of the box that the ray from start along d crosses to enter it: the one on the axis it enters last.
     * A ray starting inside the box crosses none; it takes the face facing back along the ray.
     */
    private static class_2350 enteredFace(class_238 box, class_243 start, class_243 d) {
        double tx = d.field_1352 > 0 ? (box.field_1323 - start.field_1352) / d.field_1352 : d.field_1352 < 0 ? (box.field_1320 - start.field_1352) / d.field_1352 : Double.NEGATIVE_INFINITY;
        double ty = d.field_1351 > 0 ? (box.field_1322 - start.field_1351) / d.field_1351 : d.field_1351 < 0 ? (box.field_1325 - start.field_1351) / d.field_1351 : Double.NEGATIVE_INFINITY;
        double tz = d.field_1350 > 0 ? (box.field_1321 - start.field_1350) / d.field_1350 : d.field_1350 < 0 ? (box.field_1324 - start.field_1350) / d.field_1350 : Double.NEGATIVE_INFINITY;
        if (tx < 0 && ty < 0 && tz < 0) return class_2350.method_10142(-d.field_1352, -d.field_1351, -d.field_1350);
        if (tx >= ty && tx >= tz) return d.field_1352 > 0 ? class_2350.field_11039 : class_2350.field_11034;
        if (ty >= tz) return d.field_1351 > 0 ? class_2350.field_11033 : class_2350.field_11036;
        return d.field_1350 > 0 ? class_2350.field_11043 : class_2350.field_11035;
    }
}
