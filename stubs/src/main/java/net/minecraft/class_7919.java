// Stand-in for the game's Tooltip (Minecraft 1.20.1, intermediary name class_7919).
package net.minecraft;

public class class_7919 {
    protected class_7919() {}
    public class_7919(class_2561 arg0, class_2561 arg1) {}
    public static class_7919 method_47407(class_2561 arg0) { return null; }
}
