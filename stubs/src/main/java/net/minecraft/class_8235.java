// Stand-in for the game's class_8235 (Minecraft 1.20.1, intermediary name class_8235).
package net.minecraft;

public interface class_8235 {
    default boolean method_49803(class_2338 arg0) { return false; }
}
