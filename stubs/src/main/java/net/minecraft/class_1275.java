// Stand-in for the game's class_1275 (Minecraft 1.20.1, intermediary name class_1275).
package net.minecraft;

public interface class_1275 {
    default class_2561 method_5476() { return null; }
    default class_2561 method_5477() { return null; }
}
