// Stand-in for the game's MutableWorldProperties (Minecraft 1.20.1, intermediary name class_5269).
package net.minecraft;

public interface class_5269 {
}
