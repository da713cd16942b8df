// Stand-in for the game's InventoryScreen (Minecraft 1.20.1, intermediary name class_490).
package net.minecraft;

public class class_490 extends class_485<class_1723> {
    protected class_490() {}
    public class_490(class_1657 arg0) {}
    public static void method_48472(class_332 arg0, int arg1, int arg2, int arg3, org.joml.Quaternionf arg4, org.joml.Quaternionf arg5, class_1309 arg6) {  }
}
