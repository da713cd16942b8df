// Stand-in for the game's EntityPositionS2CPacket (Minecraft 1.20.1, intermediary name class_2777).
package net.minecraft;

public class class_2777 implements class_2596<class_2602> {
    protected class_2777() {}
    public class_2777(class_1297 arg0) {}
    public class_2777(class_2540 arg0) {}
    public int method_11916() { return 0; }
}
