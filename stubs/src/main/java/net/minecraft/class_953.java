// Stand-in for the game's FlyingItemEntityRenderer (Minecraft 1.20.1, intermediary name class_953).
package net.minecraft;

public class class_953<T extends class_1297> extends class_897<T> {
    protected class_953() {}
    public class_953(class_5617.class_5618 arg0, float arg1, boolean arg2) {}
}
