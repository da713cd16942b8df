// Stand-in for the game's OverlayTexture (Minecraft 1.20.1, intermediary name class_4608).
package net.minecraft;

public class class_4608 {
    public static int field_21444;
    protected class_4608() {}
}
