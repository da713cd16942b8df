// Stand-in for the game's StringVisitable (Minecraft 1.20.1, intermediary name class_5348).
package net.minecraft;

public interface class_5348 {
    String getString();
}
