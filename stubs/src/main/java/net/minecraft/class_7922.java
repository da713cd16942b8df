// Stand-in for the game's DefaultedRegistry (Minecraft 1.20.1, intermediary name class_7922).
package net.minecraft;

public interface class_7922<T> extends class_2378<T> {
}
