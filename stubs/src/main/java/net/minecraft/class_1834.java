// Stand-in for the game's ToolMaterials (Minecraft 1.20.1, intermediary name class_1834).
package net.minecraft;

public enum class_1834 implements class_1832 {
    field_8930;
}
