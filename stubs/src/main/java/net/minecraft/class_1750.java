// Stand-in for the game's ItemPlacementContext (Minecraft 1.20.1, intermediary name class_1750).
package net.minecraft;

public class class_1750 extends class_1838 {
    protected class_1750() {}
    public class_1750(class_1657 arg0, class_1268 arg1, class_1799 arg2, class_3965 arg3) {}
    public class_1750(class_1838 arg0) {}
}
