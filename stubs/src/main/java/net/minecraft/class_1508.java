// Stand-in for the game's EnderDragonPart (Minecraft 1.20.1, intermediary name class_1508).
package net.minecraft;

public class class_1508 extends class_1297 {
    protected class_1508() {}
    public class_1508(class_1510 arg0, String arg1, float arg2, float arg3) {}
}
