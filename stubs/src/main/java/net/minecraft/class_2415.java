// Stand-in for the game's BlockMirror (Minecraft 1.20.1, intermediary name class_2415).
package net.minecraft;

public enum class_2415 {
    field_11302, // NONE
    field_11300, // LEFT_RIGHT (mirrors north and south)
    field_11301; // FRONT_BACK (mirrors east and west)

    /** The rotation that mirrors a block facing the direction. */
    public class_2470 method_10345(class_2350 direction) {
        boolean flips = this == field_11300 && direction.method_10165() != 0 || this == field_11301 && direction.method_10148() != 0;
        return flips ? class_2470.field_11464 : class_2470.field_11467;
    }
}
