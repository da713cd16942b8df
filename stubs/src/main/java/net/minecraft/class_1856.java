// Stand-in for the game's Ingredient (Minecraft 1.20.1, intermediary name class_1856).
package net.minecraft;

public class class_1856 {
    protected class_1856() {}
    public class_1856(java.util.stream.Stream arg0) {}
    public static class_1856 method_8091(class_1935[] arg0) { return null; }
    public static class_1856 method_8101(class_1799[] arg0) { return null; }
}
