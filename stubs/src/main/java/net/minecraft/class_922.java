// Stand-in for the game's LivingEntityRenderer (Minecraft 1.20.1, intermediary name class_922).
package net.minecraft;

public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> implements class_3883<T, M> {
    protected class_922() {}
    public class_922(class_5617.class_5618 arg0, class_583 arg1, float arg2) {}
    public boolean method_4046(class_3887 arg0) { return false; }
}
