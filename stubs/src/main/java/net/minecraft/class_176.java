// Stand-in for the game's LootContextType (Minecraft 1.20.1, intermediary name class_176).
package net.minecraft;

public class class_176 {
    protected class_176() {}
}
