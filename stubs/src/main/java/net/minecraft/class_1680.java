// Stand-in for the game's SnowballEntity (Minecraft 1.20.1, intermediary name class_1680).
package net.minecraft;

public class class_1680 extends class_3857 {
    protected class_1680() {}
    public class_1680(class_1937 arg0, class_1309 arg1) {}
    public class_1680(class_1937 arg0, double arg1, double arg2, double arg3) {}
}
