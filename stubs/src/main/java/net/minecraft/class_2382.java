// Stand-in for the game's Vec3i (Minecraft 1.20.1, intermediary name class_2382).
package net.minecraft;

public class class_2382 {
    protected class_2382() {}
    public int method_10260() { return 0; }
    public double method_10262(class_2382 arg0) { return 0; }
    public int method_10263() { return 0; }
    public int method_10264() { return 0; }
    public boolean method_19769(class_2374 arg0, double arg1) { return false; }
    public double method_19770(class_2374 arg0) { return 0; }
}
