// Stand-in for the game's VoxelShapes (Minecraft 1.20.1, intermediary name class_259).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());
    private static final class_265 FULL_CUBE = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));

    protected class_259() {}

    public static class_265 method_1073() { return EMPTY; }
    public static class_265 method_1077() { return FULL_CUBE; }
    /**
     * The game's cuboid throws when a minimum exceeds its maximum; this one checks nothing.
     */
    public static class_265 method_1081(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new class_265(List.of(new class_238(x1, y1, z1, x2, y2, z2)));
    }
    public static class_265 method_17786(class_265 first, class_265... others) {
        List<class_238> boxes = new ArrayList<>(first.method_1090());
        for (class_265 shape : others) boxes.addAll(shape.method_1090());
        return new class_265(boxes);
    }
}
