// Stand-in for the game's TitleS2CPacket (Minecraft 1.20.1, intermediary name class_5904).
package net.minecraft;

public class class_5904 implements class_2596<class_2602> {
    protected class_5904() {}
    public class_5904(class_2540 arg0) {}
    public class_5904(class_2561 arg0) {}
}
