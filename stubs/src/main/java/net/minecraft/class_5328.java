// Stand-in for the game's ItemUsage (Minecraft 1.20.1, intermediary name class_5328).
package net.minecraft;

public class class_5328 {
    protected class_5328() {}
    public static class_1271 method_29282(class_1937 arg0, class_1657 arg1, class_1268 arg2) { return null; }
}
