// Stand-in for the game's VillagerEntity (Minecraft 1.20.1, intermediary name class_1646).
package net.minecraft;

public class class_1646 extends class_1296 {
    protected class_1646() {}
    public class_1646(class_1299 arg0, class_1937 arg1, class_3854 arg2) {}
}
