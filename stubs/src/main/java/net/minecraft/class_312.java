// Stand-in for the game's Mouse (Minecraft 1.20.1, intermediary name class_312).
package net.minecraft;

public class class_312 {
    public double field_1787;
    public double field_1789;
    protected class_312() {}
    public class_312(class_310 arg0) {}
    public double method_1603() { return 0; }
    public double method_1604() { return 0; }
}
