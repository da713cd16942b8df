// Stand-in for the game's DirectionTransformation (Minecraft 1.20.1, intermediary name class_4990).
package net.minecraft;

public enum class_4990 {
    ;
}
