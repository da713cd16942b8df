// Stand-in for the game's PlayerModelPart (Minecraft 1.20.1, intermediary name class_1664).
package net.minecraft;

public enum class_1664 {
    field_7559;
    public int method_7430() { return 0; }
}
