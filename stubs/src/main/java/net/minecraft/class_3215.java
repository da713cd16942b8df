// Stand-in for the game's class_3215 (Minecraft 1.20.1, intermediary name class_3215).
package net.minecraft;

public class class_3215 {
    protected class_3215() {}
    public void method_14128(class_2338 arg0) {  }
}
