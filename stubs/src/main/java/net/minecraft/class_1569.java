// Stand-in for the game's Monster (Minecraft 1.20.1, intermediary name class_1569).
package net.minecraft;

public interface class_1569 {
}
