// Stand-in for the game's SoundCategory (Minecraft 1.20.1, intermediary name class_3419).
package net.minecraft;

public enum class_3419 {
    field_15245, // BLOCKS
    field_15251, // HOSTILE
    field_15254, // NEUTRAL
    field_15248; // PLAYERS
}
