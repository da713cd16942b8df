// Stand-in for the game's ArmorStandEntity (Minecraft 1.20.1, intermediary name class_1531).
package net.minecraft;

public class class_1531 extends class_1309 {
    protected class_1531() {}
    public class_1531(class_1937 arg0, double arg1, double arg2, double arg3) {}
}
