// Stand-in for the game's PlayerInteractBlockC2SPacket (Minecraft 1.20.1, intermediary name class_2885).
package net.minecraft;

public class class_2885 implements class_2596<java.lang.Object> {
    protected class_2885() {}
    public class_2885(class_1268 arg0, class_3965 arg1, int arg2) {}
    public class_2885(class_2540 arg0) {}
}
