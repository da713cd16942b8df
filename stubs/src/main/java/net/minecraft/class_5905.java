// Stand-in for the game's TitleFadeS2CPacket (Minecraft 1.20.1, intermediary name class_5905).
package net.minecraft;

public class class_5905 implements class_2596<class_2602> {
    protected class_5905() {}
    public class_5905(class_2540 arg0) {}
    public class_5905(int arg0, int arg1, int arg2) {}
}
