// Stand-in for the game's PotionEntity (Minecraft 1.20.1, intermediary name class_1686).
package net.minecraft;

public class class_1686 extends class_3857 {
    protected class_1686() {}
    public class_1686(class_1937 arg0, class_1309 arg1) {}
    public class_1686(class_1937 arg0, double arg1, double arg2, double arg3) {}
}
