// Stand-in for the game's BlockPos (Minecraft 1.20.1, intermediary name class_2338).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    public class_2338(int x, int y, int z) { super(x, y, z); }
    public class_2338(class_2382 pos) { this(pos.method_10263(), pos.method_10264(), pos.method_10260()); }

    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
    }
    public static class_2338 method_49638(class_2374 pos) { return method_49637(pos.method_10216(), pos.method_10214(), pos.method_10215()); }

    // x: 26 bits, z: 26 bits, y: 12 bits, as the game packs them
    public long method_10063() { return asLong(method_10263(), method_10264(), method_10260()); }
    private static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }
    public static class_2338 method_10092(long packed) {
        return new class_2338((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public class_2338 method_10062() { return this; }
    public class_243 method_46558() { return class_243.method_24953(this); }
    public class_2338 method_10069(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? method_10062() : new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }
    public class_2338 method_10079(class_2350 direction, int distance) {
        return distance == 0 ? method_10062() : method_10069(direction.method_10148() * distance, direction.method_10164() * distance, direction.method_10165() * distance);
    }
    public class_2338 method_10093(class_2350 direction) { return method_10079(direction, 1); }
    public class_2338 method_10084() { return method_10079(class_2350.field_11036, 1); }
    public class_2338 method_10086(int distance) { return method_10079(class_2350.field_11036, distance); }
    public class_2338 method_10074() { return method_10079(class_2350.field_11033, 1); }
    public class_2338 method_10095() { return method_10079(class_2350.field_11043, 1); }
    public class_2338 method_10072() { return method_10079(class_2350.field_11035, 1); }
    public class_2338 method_10067() { return method_10079(class_2350.field_11039, 1); }
    public class_2338 method_10078() { return method_10079(class_2350.field_11034, 1); }

    public static Iterable<class_2338> method_10094(int x1, int y1, int z1, int x2, int y2, int z2) {
        // The list holds a new position per block, built at once; the game's version lazily yields
        // one mutable position it moves each step, so callers there must copy it to keep it.
        List<class_2338> out = new ArrayList<>();
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) out.add(new class_2338(x, y, z));
        return out;
    }
    public static Iterable<class_2338> method_10097(class_2338 a, class_2338 b) {
        return method_10094(a.method_10263(), a.method_10264(), a.method_10260(), b.method_10263(), b.method_10264(), b.method_10260());
    }
    /** Positions within the given ranges, nearest (by Manhattan distance) first. */
    public static Iterable<class_2338> method_25996(class_2338 center, int rx, int ry, int rz) {
        // Also new positions in a sorted list, not the game's single moving mutable position.
        List<class_2338> out = new ArrayList<>();
        for (class_2338 p : method_10094(-rx, -ry, -rz, rx, ry, rz)) out.add(center.method_10069(p.method_10263(), p.method_10264(), p.method_10260()));
        out.sort(java.util.Comparator.comparingInt(p -> Math.abs(p.method_10263() - center.method_10263())
                + Math.abs(p.method_10264() - center.method_10264()) + Math.abs(p.method_10260() - center.method_10260())));
        return out;
    }

    public static class class_2339 extends class_2338 {
        public class_2339() { super(0, 0, 0); }
        public class_2339(int x, int y, int z) { super(x, y, z); }
        public class_2339(double x, double y, double z) { this(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z)); }
        public class_2338.class_2339 method_10103(int x, int y, int z) { setX(x); setY(y); setZ(z); return this; }
        public class_2338.class_2339 method_10102(double x, double y, double z) {
            return method_10103(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
        }
        public class_2338.class_2339 method_10098(class_2350 d) {
            return method_10103(method_10263() + d.method_10148(), method_10264() + d.method_10164(), method_10260() + d.method_10165());
        }
        @Override public class_2338 method_10062() { return new class_2338(this); }
    }
}
