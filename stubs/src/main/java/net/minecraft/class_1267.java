// Stand-in for the game's Difficulty (Minecraft 1.20.1, intermediary name class_1267).
package net.minecraft;

public enum class_1267 {
    field_5801;
}
