// Stand-in for the game's BlockEntityTicker (Minecraft 1.20.1, intermediary name class_5558).
package net.minecraft;

public interface class_5558<T extends class_2586> {
}
