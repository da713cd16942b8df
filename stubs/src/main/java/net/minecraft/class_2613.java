// Stand-in for the game's PlayerSpawnS2CPacket (Minecraft 1.20.1, intermediary name class_2613).
package net.minecraft;

public class class_2613 implements class_2596<class_2602> {
    protected class_2613() {}
    public class_2613(class_1657 arg0) {}
    public class_2613(class_2540 arg0) {}
}
