// Stand-in for the game's DoorBlock (Minecraft 1.20.1, intermediary name class_2323).
package net.minecraft;

public class class_2323 extends class_2248 {
    protected class_2323() {}
    public class_2323(class_4970.class_2251 arg0, class_8177 arg1) {}
    public void method_10033(class_1297 arg0, class_1937 arg1, class_2680 arg2, class_2338 arg3, boolean arg4) {  }
    public static boolean method_24796(class_2680 arg0) { return false; }
}
