// Stand-in for the game's class_7265 (Minecraft 1.20.1, intermediary name class_7265).
package net.minecraft;

public interface class_7265 {
    default class_243 method_19538() { return null; }
    default boolean method_31481() { return false; }
    default class_1937 method_37908() { return null; }
}
