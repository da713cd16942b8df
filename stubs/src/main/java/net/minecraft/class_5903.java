// Stand-in for the game's SubtitleS2CPacket (Minecraft 1.20.1, intermediary name class_5903).
package net.minecraft;

public class class_5903 implements class_2596<class_2602> {
    protected class_5903() {}
    public class_5903(class_2540 arg0) {}
    public class_5903(class_2561 arg0) {}
}
