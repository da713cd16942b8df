// Stand-in for the game's SimpleFramebuffer (Minecraft 1.20.1, intermediary name class_6367).
package net.minecraft;

public class class_6367 extends class_276 {
    protected class_6367() {}
    public class_6367(int arg0, int arg1, boolean arg2, boolean arg3) {}
}
