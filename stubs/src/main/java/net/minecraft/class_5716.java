// Stand-in for the game's PositionSource (Minecraft 1.20.1, intermediary name class_5716).
package net.minecraft;

public interface class_5716 {
}
