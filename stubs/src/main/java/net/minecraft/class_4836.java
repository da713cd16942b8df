// Stand-in for the game's PiglinEntity (Minecraft 1.20.1, intermediary name class_4836).
package net.minecraft;

public class class_4836 extends class_1588 {
    protected class_4836() {}
    public boolean method_29272() { return false; }
    public void method_29274(boolean arg0) {  }
}
