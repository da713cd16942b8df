// Stand-in for the game's DyeColor (Minecraft 1.20.1, intermediary name class_1767).
package net.minecraft;

public enum class_1767 {
    ;
    public float[] method_7787() { return null; }
}
