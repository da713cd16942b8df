// Stand-in for the game's HorizontalFacingBlock (Minecraft 1.20.1, intermediary name class_2383).
package net.minecraft;

public abstract class class_2383 extends class_2248 {
    public static class_2753 field_11177;
    protected class_2383() {}
}
