// Stand-in for the game's class_1941 (Minecraft 1.20.1, intermediary name class_1941).
package net.minecraft;

public interface class_1941 {
    default Iterable method_20812(class_1297 arg0, class_238 arg1) { return null; }
    default boolean method_8587(class_1297 arg0, class_238 arg1) { return false; }
    default class_2784 method_8621() { return null; }
}
