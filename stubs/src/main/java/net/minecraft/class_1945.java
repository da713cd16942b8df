// Stand-in for the game's class_1945 (Minecraft 1.20.1, intermediary name class_1945).
package net.minecraft;

public interface class_1945 {
    default boolean method_22352(class_2338 arg0, boolean arg1) { return false; }
    default boolean method_8649(class_1297 arg0) { return false; }
    default boolean method_8650(class_2338 arg0, boolean arg1) { return false; }
    default boolean method_8651(class_2338 arg0, boolean arg1, class_1297 arg2) { return false; }
    default boolean method_8652(class_2338 arg0, class_2680 arg1, int arg2) { return false; }
}
