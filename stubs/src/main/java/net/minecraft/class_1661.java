// Stand-in for the game's PlayerInventory (Minecraft 1.20.1, intermediary name class_1661).
package net.minecraft;

public class class_1661 implements class_1263 {
    public int field_7545;
    protected class_1661() {}
    public class_1661(class_1657 arg0) {}
    public boolean method_7394(class_1799 arg0) { return false; }
}
