// Stand-in for the game's SpawnReason (Minecraft 1.20.1, intermediary name class_3730).
package net.minecraft;

public enum class_3730 {
    field_16459, field_16467, field_16462, field_16471, field_16469;
}
