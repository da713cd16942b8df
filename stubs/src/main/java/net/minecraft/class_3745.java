// Stand-in for the game's class_3745 (Minecraft 1.20.1, intermediary name class_3745).
package net.minecraft;

public interface class_3745 {
    default class_1309 method_5968() { return null; }
    default void method_7110(boolean arg0) {  }
}
