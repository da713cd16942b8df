// Stand-in for the game's ItemFrameEntity (Minecraft 1.20.1, intermediary name class_1533).
package net.minecraft;

public class class_1533 extends class_1297 {
    protected class_1533() {}
    public class_1533(class_1299 arg0, class_1937 arg1, class_2338 arg2, class_2350 arg3) {}
    public class_1533(class_1937 arg0, class_2338 arg1, class_2350 arg2) {}
}
