// Stand-in for the game's NbtElement (Minecraft 1.20.1, intermediary name class_2520).
package net.minecraft;

public interface class_2520 {
    default byte method_10711() { return 0; }
    default String method_10714() { return null; }
}
