// Stand-in for the game's ShulkerBulletEntity (Minecraft 1.20.1, intermediary name class_1678).
package net.minecraft;

public class class_1678 extends class_1676 {
    protected class_1678() {}
    public class_1678(class_1937 arg0, class_1309 arg1, class_1297 arg2, class_2350.class_2351 arg3) {}
}
