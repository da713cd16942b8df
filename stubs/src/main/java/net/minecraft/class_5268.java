// Stand-in for the game's ServerWorldProperties (Minecraft 1.20.1, intermediary name class_5268).
package net.minecraft;

public interface class_5268 extends class_5269 {
}
