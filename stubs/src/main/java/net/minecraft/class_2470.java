// Stand-in for the game's BlockRotation (Minecraft 1.20.1, intermediary name class_2470).
package net.minecraft;

public enum class_2470 {
    field_11467, // NONE
    field_11463, // CLOCKWISE_90
    field_11464, // CLOCKWISE_180
    field_11465; // COUNTERCLOCKWISE_90

    private static final class_2350[] HORIZONTAL = {class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039};

    /** Turns a horizontal direction by this rotation; vertical directions stay. */
    public class_2350 method_10503(class_2350 direction) {
        int index = java.util.Arrays.asList(HORIZONTAL).indexOf(direction);
        return index < 0 ? direction : HORIZONTAL[(index + ordinal()) % 4];
    }
}
