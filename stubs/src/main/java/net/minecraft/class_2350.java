// Stand-in for the game's Direction (Minecraft 1.20.1, intermediary name class_2350).
package net.minecraft;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;

public enum class_2350 {
    field_11033(1, 0, -1, 0),  // DOWN
    field_11036(0, 0, 1, 0),   // UP
    field_11043(3, 0, 0, -1),  // NORTH
    field_11035(2, 0, 0, 1),   // SOUTH
    field_11039(5, -1, 0, 0),  // WEST
    field_11034(4, 1, 0, 0);   // EAST

    private final int opposite;
    private final class_2382 vector;

    class_2350(int opposite, int x, int y, int z) { this.opposite = opposite; this.vector = new class_2382(x, y, z); }

    public class_2350 method_10153() { return values()[opposite]; }
    public class_2382 method_10163() { return vector; }
    public int method_10148() { return vector.method_10263(); }
    public int method_10164() { return vector.method_10264(); }
    public int method_10165() { return vector.method_10260(); }

    /** The direction closest to the given vector. */
    public static class_2350 method_10142(double x, double y, double z) {
        class_2350 best = field_11043;
        // A zero vector gives DOWN here, as its dot product 0 beats negative infinity; the game
        // starts above zero and keeps NORTH.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (class_2350 d : values()) {
            double dot = x * d.method_10148() + y * d.method_10164() + z * d.method_10165();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    public static enum class_2351 {
        field_11048, // X
        field_11052, // Y
        field_11051; // Z
    }

    public static enum class_2352 {
        /**
         * No constants, unlike the game's POSITIVE and NEGATIVE.
         */
        ;
    }

    public static enum class_2353 implements Iterable<class_2350>, Predicate<class_2350> {
        field_11062(field_11043, field_11034, field_11035, field_11039), // HORIZONTAL
        field_11064(field_11036, field_11033);                           // VERTICAL

        private final class_2350[] facings;

        class_2353(class_2350... facings) { this.facings = facings; }

        @Override public Iterator<class_2350> iterator() { return Arrays.asList(facings).iterator(); }
        @Override public boolean test(class_2350 d) { return Arrays.asList(facings).contains(d); }
    }
}
