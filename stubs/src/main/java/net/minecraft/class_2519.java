// Stand-in for the game's NbtString (Minecraft 1.20.1, intermediary name class_2519).
package net.minecraft;

public class class_2519 implements class_2520 {
    protected class_2519() {}
    public class_2519(String arg0) {}
    public static class_2519 method_23256(String arg0) { return null; }
}
