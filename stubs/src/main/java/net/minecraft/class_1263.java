// Stand-in for the game's Inventory (Minecraft 1.20.1, intermediary name class_1263).
package net.minecraft;

public interface class_1263 extends class_3829 {
    default void method_5431() {  }
    default class_1799 method_5434(int arg0, int arg1) { return null; }
    default class_1799 method_5438(int arg0) { return null; }
    default int method_5439() { return 0; }
    default class_1799 method_5441(int arg0) { return null; }
    default boolean method_5442() { return false; }
    default boolean method_5443(class_1657 arg0) { return false; }
    default int method_5444() { return 0; }
    default void method_5447(int arg0, class_1799 arg1) {  }
}
