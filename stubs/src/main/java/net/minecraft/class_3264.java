// Stand-in for the game's ResourceType (Minecraft 1.20.1, intermediary name class_3264).
package net.minecraft;

public enum class_3264 {
    field_14188;
}
