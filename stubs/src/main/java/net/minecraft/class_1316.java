// Stand-in for the game's JumpingMount (Minecraft 1.20.1, intermediary name class_1316).
package net.minecraft;

public interface class_1316 {
    default boolean method_6153() { return false; }
    default void method_6154(int arg0) {  }
    default void method_6155(int arg0) {  }
    default void method_6156() {  }
}
