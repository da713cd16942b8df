// Stand-in for the game's EntityTrackingSoundInstance (Minecraft 1.20.1, intermediary name class_1106).
package net.minecraft;

public class class_1106 extends class_1101 {
    protected class_1106() {}
    public class_1106(class_3414 arg0, class_3419 arg1, float arg2, float arg3, class_1297 arg4, long arg5) {}
}
