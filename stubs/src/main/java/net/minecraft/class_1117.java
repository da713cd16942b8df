// Stand-in for the game's class_1117 (Minecraft 1.20.1, intermediary name class_1117).
package net.minecraft;

public interface class_1117 {
    default void method_16896() {  }
    default boolean method_4793() { return false; }
}
