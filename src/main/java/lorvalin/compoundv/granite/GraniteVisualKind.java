package lorvalin.compoundv.granite;

/**
 * Selects one of the Granite Blast visuals.
 */
public enum GraniteVisualKind {
    STANDARD,
    CHARGED,
    BULLET;

    public static GraniteVisualKind fromOrdinal(int ordinal) {
        GraniteVisualKind[] values = values();
        // Out-of-range ordinals such as -1 or 3 fall back to STANDARD.
        return ordinal < 0 || ordinal >= values.length ? STANDARD : values[ordinal];
    }
}
