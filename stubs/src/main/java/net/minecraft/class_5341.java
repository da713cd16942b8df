// Stand-in for the game's LootCondition (Minecraft 1.20.1, intermediary name class_5341).
package net.minecraft;

public interface class_5341 {
    public static interface class_210 {
    }
}
