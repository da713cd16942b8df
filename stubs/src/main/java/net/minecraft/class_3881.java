// Stand-in for the game's class_3881 (Minecraft 1.20.1, intermediary name class_3881).
package net.minecraft;

public interface class_3881 {
    default void method_2803(class_1306 arg0, class_4587 arg1) {  }
}
