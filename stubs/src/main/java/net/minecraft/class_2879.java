// Stand-in for the game's HandSwingC2SPacket (Minecraft 1.20.1, intermediary name class_2879).
package net.minecraft;

public class class_2879 implements class_2596<java.lang.Object> {
    protected class_2879() {}
    public class_2879(class_1268 arg0) {}
    public class_2879(class_2540 arg0) {}
}
