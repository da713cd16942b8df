// Stand-in for the game's PlayerRemoveS2CPacket (Minecraft 1.20.1, intermediary name class_7828).
package net.minecraft;

public class class_7828 implements class_2596<class_2602> {
    protected class_7828() {}
    public class_7828(class_2540 arg0) {}
}
