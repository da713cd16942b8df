// Stand-in for the game's CommandRegistryAccess (Minecraft 1.20.1, intermediary name class_7157).
package net.minecraft;

public interface class_7157 {
}
