// Stand-in for the game's EmptyEntityRenderer (Minecraft 1.20.1, intermediary name class_6344).
package net.minecraft;

public class class_6344<T extends class_1297> extends class_897<T> {
    protected class_6344() {}
}
