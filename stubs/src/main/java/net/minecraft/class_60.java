// Stand-in for the game's LootManager (Minecraft 1.20.1, intermediary name class_60).
package net.minecraft;

public class class_60 {
}
