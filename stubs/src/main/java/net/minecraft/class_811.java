// Stand-in for the game's ModelTransformationMode (Minecraft 1.20.1, intermediary name class_811).
package net.minecraft;

public enum class_811 {
    field_4317, field_4318;
}
