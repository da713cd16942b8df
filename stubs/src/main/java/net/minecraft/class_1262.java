// Stand-in for the game's Inventories (Minecraft 1.20.1, intermediary name class_1262).
package net.minecraft;

public class class_1262 {
    protected class_1262() {}
    public static class_2487 method_5426(class_2487 arg0, class_2371 arg1) { return null; }
    public static class_1799 method_5428(java.util.List arg0, int arg1) { return null; }
    public static void method_5429(class_2487 arg0, class_2371 arg1) {  }
    public static class_1799 method_5430(java.util.List arg0, int arg1, int arg2) { return null; }
}
