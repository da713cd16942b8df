// Stand-in for the game's class_2172 (Minecraft 1.20.1, intermediary name class_2172).
package net.minecraft;

public interface class_2172 {
    default boolean method_9259(int arg0) { return false; }
}
