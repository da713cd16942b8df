// Stand-in for the game's Hand (Minecraft 1.20.1, intermediary name class_1268).
package net.minecraft;

public enum class_1268 {
    field_5808, // MAIN_HAND
    field_5810; // OFF_HAND
}
