// Stand-in for the game's DyeColor (Minecraft 1.20.1, intermediary name class_1767).
package net.minecraft;

public enum class_1767 {
    ;

    private final float[] colorComponents = new float[3];

    public float[] method_7787() { return colorComponents; }
}
