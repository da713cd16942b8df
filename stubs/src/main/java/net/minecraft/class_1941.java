// Stand-in for the game's CollisionView (Minecraft 1.20.1, intermediary name class_1941).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public interface class_1941 extends class_1922 {
    class_2784 method_8621();

    /** The collision shapes (placed in the world) of the blocks that the box touches. */
    default Iterable<class_265> method_20812(class_1297 entity, class_238 box) {
        List<class_265> shapes = new ArrayList<>();
        class_3726 context = entity == null ? class_3726.method_16194() : new class_3727(entity);
        for (class_2338 pos : class_2338.method_10094(class_3532.method_15357(box.field_1323), class_3532.method_15357(box.field_1322), class_3532.method_15357(box.field_1321),
                class_3532.method_15357(box.field_1320), class_3532.method_15357(box.field_1325), class_3532.method_15357(box.field_1324))) {
            class_265 shape = method_8320(pos).method_26194(this, pos, context).method_1096(pos.method_10263(), pos.method_10264(), pos.method_10260());
            for (class_238 part : shape.method_1090()) {
                if (part.method_994(box)) {
                    shapes.add(shape);
                    break;
                }
            }
        }
        return shapes;
    }
    /**
     * The game also counts other entities' collision boxes and, for an entity, the world border;
     * this checks blocks alone.
     */
    default boolean method_8587(class_1297 entity, class_238 box) { return !method_20812(entity, box).iterator().hasNext(); }
}
