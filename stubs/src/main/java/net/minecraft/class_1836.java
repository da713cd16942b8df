// Stand-in for the game's TooltipContext (Minecraft 1.20.1, intermediary name class_1836).
package net.minecraft;

public interface class_1836 {
}
