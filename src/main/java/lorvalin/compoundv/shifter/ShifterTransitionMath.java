package lorvalin.compoundv.shifter;

/** Smooth easing and deterministic spatial noise for shifter transitions. */
public final class ShifterTransitionMath {
    private ShifterTransitionMath() {
    }

    /** Smoothstep (Hermite) easing of the clamped progress. */
    public static float smooth(float progress) {
        // Out-of-range progress is clamped first. For example, 0.25 eases to 0.15625 and 0.5 stays
        // 0.5.
        float value = Math.max(0.0F, Math.min(1.0F, progress));
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Produces a deterministic per-block dissolve threshold. Coarse noise over
     * 3-block cells is mixed with fine per-block noise for ragged edges.
     */
    public static float clusterThreshold(long seed, int x, int y, int z) {
        // floorDiv keeps negative coordinates in whole cells: x from -3 to -1 share cell -1, and 0
        // to 2 share cell 0.
        float broad = unit(mix(seed ^ pack(Math.floorDiv(x, 3), Math.floorDiv(y, 3), Math.floorDiv(z, 3))));
        float detail = unit(mix(seed ^ pack(x, y, z) ^ 0xD1B54A32D192ED03L));
        // The result lies in [0.025, 0.95]. For example, broad 0.5 and detail 1 give 0.025 + 0.64
        // * 0.925 = 0.617.
        return 0.025F + (broad * 0.72F + detail * 0.28F) * 0.925F;
    }

    /** Deterministically selects about one in eight pieces. */
    public static boolean fragmentSelected(long seed) {
        // The low three bits are all zero in one case out of eight.
        return (mix(seed ^ 0x94D049BB133111EBL) & 7L) == 0L;
    }

    private static long pack(int x, int y, int z) {
        return x * 0x9E3779B185EBCA87L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
    }

    private static long mix(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    private static float unit(long value) {
        // Uses the top 24 bits, mapped onto [0, 1] inclusive.
        return ((value >>> 40) & 0xFFFFFF) / 16777215.0F;
    }
}
