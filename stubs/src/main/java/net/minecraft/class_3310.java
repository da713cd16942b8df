// Stand-in for the game's EndSpikeFeature (Minecraft 1.20.1, intermediary name class_3310).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_3310 {
    protected class_3310() {}

    /** Ten obsidian spikes on a circle of radius 42 around the origin; their heights and radii are shuffled by the world. */
    public static List<class_3310.class_3181> method_14506(class_5281 world) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 10; i++) order.add(i);
        // The order comes from a fixed seed and the world argument is ignored, so every world gets
        // the same spikes; the game seeds this shuffle from the world's seed.
        Collections.shuffle(order, new java.util.Random(0L));
        List<class_3181> spikes = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            double angle = 2.0 * (-Math.PI + Math.PI / 10.0 * i);
            int centerX = class_3532.method_15357(42.0 * Math.cos(angle));
            int centerZ = class_3532.method_15357(42.0 * Math.sin(angle));
            int size = order.get(i);
            spikes.add(new class_3181(centerX, centerZ, 2 + size / 3, 76 + size * 3, size == 1 || size == 2));
        }
        return spikes;
    }

    public static class class_3181 {
        private final int centerX;
        private final int centerZ;
        private final int radius;
        private final int height;
        private final boolean guarded;

        public class_3181(int centerX, int centerZ, int radius, int height, boolean guarded) {
            this.centerX = centerX; this.centerZ = centerZ; this.radius = radius; this.height = height; this.guarded = guarded;
        }

        public int method_13966() { return centerX; }
        public int method_13967() { return centerZ; }
        public int method_13964() { return height; }
    }
}
