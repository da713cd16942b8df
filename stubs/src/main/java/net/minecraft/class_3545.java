// Stand-in for the game's Pair (Minecraft 1.20.1, intermediary name class_3545).
package net.minecraft;

public class class_3545<A, B> {
    protected class_3545() {}
    public class_3545(Object arg0, Object arg1) {}
    public Object method_15441() { return null; }
    public Object method_15442() { return null; }
}
