// Stand-in for the game's MovementType (Minecraft 1.20.1, intermediary name class_1313).
package net.minecraft;

public enum class_1313 {
    field_6308, field_6305, field_6306, field_6309, field_6310;
}
