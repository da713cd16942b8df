// Stand-in for the game's WitherSkullEntity (Minecraft 1.20.1, intermediary name class_1687).
package net.minecraft;

public class class_1687 extends class_1676 {
    protected class_1687() {}
    public class_1687(class_1937 arg0, class_1309 arg1, double arg2, double arg3, double arg4) {}
}
