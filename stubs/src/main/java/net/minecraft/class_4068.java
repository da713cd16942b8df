// Stand-in for the game's class_4068 (Minecraft 1.20.1, intermediary name class_4068).
package net.minecraft;

public interface class_4068 {
    default void method_25394(class_332 arg0, int arg1, int arg2, float arg3) {  }
}
