// Stand-in for the game's OverlayTexture (Minecraft 1.20.1, intermediary name class_4608).
package net.minecraft;

public class class_4608 {
    /** u 0, v 10 packed as v << 16 | u: no hurt tint, no white flash. */
    public static final int field_21444 = 10 << 16;

    private class_4608() {}
}
