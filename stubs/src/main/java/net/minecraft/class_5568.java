// Stand-in for the game's class_5568 (Minecraft 1.20.1, intermediary name class_5568).
package net.minecraft;

public interface class_5568 {
    default class_2338 method_24515() { return null; }
    default boolean method_31746() { return false; }
    default int method_5628() { return 0; }
    default java.util.UUID method_5667() { return null; }
    default class_238 method_5829() { return null; }
}
