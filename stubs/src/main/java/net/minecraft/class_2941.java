// Stand-in for the game's TrackedDataHandler (Minecraft 1.20.1, intermediary name class_2941).
package net.minecraft;

public interface class_2941<T> {
}
