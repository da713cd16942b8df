// Stand-in for the game's TrackedDataHandler (Minecraft 1.20.1, intermediary name class_2941).
package net.minecraft;

public interface class_2941<T> {
    /** A copy of a value, for mutable values; immutable ones are returned as they are. */
    default T method_12714(T value) { return value; }

    default class_2940<T> method_12717(int id) { return new class_2940<>(id, this); }
}
