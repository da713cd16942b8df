// Stand-in for the game's CommandSource (Minecraft 1.20.1, intermediary name class_2172).
package net.minecraft;

public interface class_2172 {
    boolean method_9259(int level);
}
