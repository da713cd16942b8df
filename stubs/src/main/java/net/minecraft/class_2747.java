// Stand-in for the game's ComparatorMode (Minecraft 1.20.1, intermediary name class_2747).
package net.minecraft;

public enum class_2747 {
    field_12576, // COMPARE
    field_12578; // SUBTRACT
}
