// Stand-in for the game's VillagerType (Minecraft 1.20.1, intermediary name class_3854).
package net.minecraft;

public class class_3854 {
    protected class_3854() {}
}
