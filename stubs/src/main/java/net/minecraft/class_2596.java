// Stand-in for the game's Packet (Minecraft 1.20.1, intermediary name class_2596).
package net.minecraft;

/** A packet handed in process to its listener (no bytes on a wire). */
public interface class_2596<T> {
    void method_11054(T listener);
}
