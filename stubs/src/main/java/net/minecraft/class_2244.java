// Stand-in for the game's BedBlock (Minecraft 1.20.1, intermediary name class_2244).
package net.minecraft;

public class class_2244 extends class_2248 {
    protected class_2244() {}
    public class_2244(class_1767 arg0, class_4970.class_2251 arg1) {}
}
