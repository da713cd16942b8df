// Stand-in for the game's DispenserBlock (Minecraft 1.20.1, intermediary name class_2315).
package net.minecraft;

public class class_2315 extends class_2237 {
    public static class_2753 field_10918;
    protected class_2315() {}
    public static void method_10009(class_1935 arg0, class_2357 arg1) {  }
}
