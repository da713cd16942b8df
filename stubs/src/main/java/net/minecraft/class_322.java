// Stand-in for the game's BlockColorProvider (Minecraft 1.20.1, intermediary name class_322).
package net.minecraft;

public interface class_322 {
}
