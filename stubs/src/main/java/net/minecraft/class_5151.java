// Stand-in for the game's class_5151 (Minecraft 1.20.1, intermediary name class_5151).
package net.minecraft;

public interface class_5151 {
    default class_1304 method_7685() { return null; }
}
