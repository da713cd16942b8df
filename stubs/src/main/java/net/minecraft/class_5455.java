// Stand-in for the game's DynamicRegistryManager (Minecraft 1.20.1, intermediary name class_5455).
package net.minecraft;

public interface class_5455 {
    default class_2378 method_30530(class_5321 arg0) { return null; }
}
