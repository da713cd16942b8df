// Stand-in for the game's SoundCategory (Minecraft 1.20.1, intermediary name class_3419).
package net.minecraft;

public enum class_3419 {
    field_15245, field_15248, field_15251, field_15254;
}
