// Stand-in for the game's DragonFireballEntity (Minecraft 1.20.1, intermediary name class_1670).
package net.minecraft;

public class class_1670 extends class_1676 {
    protected class_1670() {}
    public class_1670(class_1937 arg0, class_1309 arg1, double arg2, double arg3, double arg4) {}
}
