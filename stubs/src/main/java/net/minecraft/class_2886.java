// Stand-in for the game's PlayerInteractItemC2SPacket (Minecraft 1.20.1, intermediary name class_2886).
package net.minecraft;

public class class_2886 implements class_2596<java.lang.Object> {
    protected class_2886() {}
    public class_2886(class_1268 arg0, int arg1) {}
    public class_2886(class_2540 arg0) {}
}
