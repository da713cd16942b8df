// Stand-in for the game's DispenserBehavior (Minecraft 1.20.1, intermediary name class_2357).
package net.minecraft;

public interface class_2357 {
    static void method_27042(class_2342 arg0, class_1297 arg1, class_2350 arg2) {  }
}
