// Stand-in for the game's ItemScatterer (Minecraft 1.20.1, intermediary name class_1264).
package net.minecraft;

public class class_1264 {
    protected class_1264() {}
    public static void method_5449(class_1937 arg0, double arg1, double arg2, double arg3, class_1799 arg4) {  }
}
