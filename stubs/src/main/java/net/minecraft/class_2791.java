// Stand-in for the game's Chunk (Minecraft 1.20.1, intermediary name class_2791).
package net.minecraft;

public abstract class class_2791 {
    protected class_2791() {}
}
