// Stand-in for the game's FutureQueue (Minecraft 1.20.1, intermediary name class_7620).
package net.minecraft;

public interface class_7620 {
}
