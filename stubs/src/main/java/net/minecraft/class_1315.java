// Stand-in for the game's EntityData (Minecraft 1.20.1, intermediary name class_1315).
package net.minecraft;

public interface class_1315 {
}
