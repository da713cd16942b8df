// Stand-in for the game's EntityTrackerUpdateS2CPacket (Minecraft 1.20.1, intermediary name class_2739).
package net.minecraft;

public class class_2739 implements class_2596<class_2602> {
    protected class_2739() {}
    public class_2739(class_2540 arg0) {}
    public class_2739(int arg0, java.util.List arg1) {}
}
