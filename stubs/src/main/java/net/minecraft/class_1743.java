// Stand-in for the game's AxeItem (Minecraft 1.20.1, intermediary name class_1743).
package net.minecraft;

public class class_1743 extends class_1792 {
    protected class_1743() {}
    public class_1743(class_1832 arg0, float arg1, float arg2, class_1792.class_1793 arg3) {}
}
