// Stand-in for the game's Path (Minecraft 1.20.1, intermediary name class_11).
package net.minecraft;

public class class_11 {
    protected class_11() {}
    public class_11(java.util.List arg0, class_2338 arg1, boolean arg2) {}
    public boolean method_21655() { return false; }
    public float method_21656() { return 0; }
    public int method_38() { return 0; }
    public class_2338 method_48() { return null; }
}
