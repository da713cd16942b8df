// Stand-in for the game's SpawnGroup (Minecraft 1.20.1, intermediary name class_1311).
package net.minecraft;

public enum class_1311 {
    field_6302, field_6294, field_6300, field_17715;
}
