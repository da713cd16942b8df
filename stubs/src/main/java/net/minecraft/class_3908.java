// Stand-in for the game's NamedScreenHandlerFactory (Minecraft 1.20.1, intermediary name class_3908).
package net.minecraft;

public interface class_3908 {
    default class_2561 method_5476() { return null; }
}
