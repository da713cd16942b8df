// Stand-in for the game's Window (Minecraft 1.20.1, intermediary name class_1041).
package net.minecraft;

public class class_1041 {
    protected class_1041() {}
    public int method_4480() { return 0; }
    public int method_4486() { return 0; }
    public int method_4489() { return 0; }
    public long method_4490() { return 0; }
    public double method_4495() { return 0; }
    public int method_4502() { return 0; }
    public int method_4506() { return 0; }
    public int method_4507() { return 0; }
}
