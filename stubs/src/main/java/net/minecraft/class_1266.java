// Stand-in for the game's LocalDifficulty (Minecraft 1.20.1, intermediary name class_1266).
package net.minecraft;

public class class_1266 {
    protected class_1266() {}
    public class_1266(class_1267 arg0, long arg1, long arg2, float arg3) {}
}
