// Stand-in for the game's StatusEffectCategory (Minecraft 1.20.1, intermediary name class_4081).
package net.minecraft;

public enum class_4081 {
    field_18271, field_18272, field_18273;
}
