// Stand-in for the game's class_1860 (Minecraft 1.20.1, intermediary name class_1860).
package net.minecraft;

public interface class_1860<C extends class_1263> {
    default class_1799 method_8110(class_5455 arg0) { return null; }
    default class_2371 method_8111(class_1263 arg0) { return null; }
    default boolean method_8113(int arg0, int arg1) { return false; }
    default boolean method_8115(class_1263 arg0, class_1937 arg1) { return false; }
    default class_1799 method_8116(class_1263 arg0, class_5455 arg1) { return null; }
    default class_1865 method_8119() { return null; }
}
