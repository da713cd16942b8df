// Stand-in for the game's Sprite (Minecraft 1.20.1, intermediary name class_1058).
package net.minecraft;

public class class_1058 {
    protected class_1058() {}
    public class_1058(class_2960 arg0, class_7764 arg1, int arg2, int arg3, int arg4, int arg5) {}
    public float method_4570(double arg0) { return 0; }
    public float method_4575() { return 0; }
    public float method_4577() { return 0; }
    public float method_4580(double arg0) { return 0; }
    public float method_4593() { return 0; }
    public float method_4594() { return 0; }
}
