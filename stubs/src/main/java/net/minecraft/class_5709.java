// Stand-in for the game's EntityPositionSource (Minecraft 1.20.1, intermediary name class_5709).
package net.minecraft;

public class class_5709 implements class_5716 {
    protected class_5709() {}
    public class_5709(class_1297 arg0, float arg1) {}
    public class_5709(com.mojang.datafixers.util.Either arg0, float arg1) {}
}
