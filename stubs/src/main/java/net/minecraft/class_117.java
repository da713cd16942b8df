// Stand-in for the game's LootFunction (Minecraft 1.20.1, intermediary name class_117).
package net.minecraft;

public interface class_117 {
}
