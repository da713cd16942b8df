// Stand-in for the game's VoxelSet (Minecraft 1.20.1, intermediary name class_251).
package net.minecraft;

public abstract class class_251 {
    protected class_251() {}
}
