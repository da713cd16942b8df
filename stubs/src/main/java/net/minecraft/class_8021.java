// Stand-in for the game's class_8021 (Minecraft 1.20.1, intermediary name class_8021).
package net.minecraft;

public interface class_8021 {
    default void method_46419(int arg0) {  }
    default void method_46421(int arg0) {  }
    default int method_46427() { return 0; }
}
