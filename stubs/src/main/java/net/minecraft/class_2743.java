// Stand-in for the game's EntityVelocityUpdateS2CPacket (Minecraft 1.20.1, intermediary name class_2743).
package net.minecraft;

public class class_2743 implements class_2596<class_2602> {
    protected class_2743() {}
    public class_2743(class_1297 arg0) {}
    public class_2743(class_2540 arg0) {}
    public class_2743(int arg0, class_243 arg1) {}
    public int method_11818() { return 0; }
}
