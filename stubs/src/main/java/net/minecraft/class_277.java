// Stand-in for the game's GlBlendState (Minecraft 1.20.1, intermediary name class_277).
package net.minecraft;

public class class_277 {
    /** The blend state last enabled; read and written through an accessor mixin. */
    private static class_277 field_1484;

    public class_277() {}
}
