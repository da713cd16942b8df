// Stand-in for the game's BlockPointer (Minecraft 1.20.1, intermediary name class_2342).
package net.minecraft;

public class class_2342 {
    protected class_2342() {}
    public class_2680 method_10120() { return null; }
    public class_2338 method_10122() { return null; }
    public class_3218 method_10207() { return null; }
}
