// Stand-in for the game's class_3829 (Minecraft 1.20.1, intermediary name class_3829).
package net.minecraft;

public interface class_3829 {
    default void method_5448() {  }
}
