// Stand-in for the game's EntityNavigation (Minecraft 1.20.1, intermediary name class_1408).
package net.minecraft;

public abstract class class_1408 {
    protected class_1408() {}
    public boolean method_6334(class_11 arg0, double arg1) { return false; }
    public boolean method_6335(class_1297 arg0, double arg1) { return false; }
    public boolean method_6337(double arg0, double arg1, double arg2, double arg3) { return false; }
    public void method_6340() {  }
    public class_11 method_6348(class_2338 arg0, int arg1) { return null; }
    public class_11 method_6349(class_1297 arg0, int arg1) { return null; }
    public boolean method_6357() { return false; }
}
