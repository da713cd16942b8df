// Stand-in for the game's Difficulty (Minecraft 1.20.1, intermediary name class_1267).
package net.minecraft;

public enum class_1267 {
    field_5801, // PEACEFUL
    field_5805, // EASY
    field_5802, // NORMAL
    field_5807; // HARD
}
