// Stand-in for the game's EnchantmentHelper (Minecraft 1.20.1, intermediary name class_1890).
package net.minecraft;

public class class_1890 {
    protected class_1890() {}
    public static boolean method_8200(class_1309 arg0) { return false; }
    public static int method_8225(class_1887 arg0, class_1799 arg1) { return 0; }
}
