// Stand-in for the game's Phase (Minecraft 1.20.1, intermediary name class_1521).
package net.minecraft;

public interface class_1521 {
    default class_1527 method_6849() { return null; }
}
