// Stand-in for the game's CommandOutput (Minecraft 1.20.1, intermediary name class_2165).
package net.minecraft;

public interface class_2165 {
}
