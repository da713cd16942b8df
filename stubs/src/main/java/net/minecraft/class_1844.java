// Stand-in for the game's PotionUtil (Minecraft 1.20.1, intermediary name class_1844).
package net.minecraft;

public class class_1844 {
    protected class_1844() {}
    public static class_1799 method_8061(class_1799 arg0, class_1842 arg1) { return null; }
    public static class_1842 method_8063(class_1799 arg0) { return null; }
    public static int method_8064(class_1799 arg0) { return 0; }
}
