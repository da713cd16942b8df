// Stand-in for the game's WardenEntity (Minecraft 1.20.1, intermediary name class_7260).
package net.minecraft;

public class class_7260 extends class_1588 {
    protected class_7260() {}
    public void method_42212(class_1297 arg0, int arg1, boolean arg2) {  }
}
