// Stand-in for the game's Rarity (Minecraft 1.20.1, intermediary name class_1814).
package net.minecraft;

public enum class_1814 {
    field_8903, field_8904, field_8906, field_8907;
}
