// Stand-in for the game's CraftingResultSlot (Minecraft 1.20.1, intermediary name class_1734).
package net.minecraft;

public class class_1734 {
    protected class_1734() {}
    public class_1734(class_1657 arg0, class_8566 arg1, class_1263 arg2, int arg3, int arg4, int arg5) {}
}
