// Stand-in for the game's SimpleInventory (Minecraft 1.20.1, intermediary name class_1277).
package net.minecraft;

public class class_1277 implements class_1263 {
    protected class_1277() {}
    public class_1277(class_1799[] arg0) {}
    public class_1277(int arg0) {}
}
