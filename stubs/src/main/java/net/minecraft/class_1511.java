// Stand-in for the game's EndCrystalEntity (Minecraft 1.20.1, intermediary name class_1511).
package net.minecraft;

public class class_1511 extends class_1297 {
    protected class_1511() {}
    public class_1511(class_1937 arg0, double arg1, double arg2, double arg3) {}
}
