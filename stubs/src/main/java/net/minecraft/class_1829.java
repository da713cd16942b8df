// Stand-in for the game's SwordItem (Minecraft 1.20.1, intermediary name class_1829).
package net.minecraft;

public class class_1829 extends class_1792 {
    protected class_1829() {}
    public class_1829(class_1832 arg0, int arg1, float arg2, class_1792.class_1793 arg3) {}
}
