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
            Optional<class_243> hit = box.method_989(pos.method_10263(), pos.method_10264(), pos.method_10260()).method_992(start, end);
            if (hit.isPresent() && hit.get().method_1025(start) < bestDistance) {
                bestDistance = hit.get().method_1025(start);
                class_243 d = end.method_1020(start);
                best = new class_3965(hit.get(), class_2350.method_10142(-d.field_1352, -d.field_1351, -d.field_1350), pos, false);
            }
        }
        return best;
    }
}
