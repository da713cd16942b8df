// Stand-in for the game's Packet (Minecraft 1.20.1, intermediary name class_2596).
package net.minecraft;

public interface class_2596<T> {
}
