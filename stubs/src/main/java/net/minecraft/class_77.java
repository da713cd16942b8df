// Stand-in for the game's ItemEntry (Minecraft 1.20.1, intermediary name class_77).
package net.minecraft;

public class class_77 {
    protected class_77() {}
    public class_77(class_1792 arg0, int arg1, int arg2, class_5341[] arg3, class_117[] arg4) {}
    public static class_85.class_86 method_411(class_1935 arg0) { return null; }
}
