// Stand-in for the game's class_2792 (Minecraft 1.20.1, intermediary name class_2792).
package net.minecraft;

public interface class_2792 {
    default void method_12046(class_2885 arg0) {  }
    default void method_12052(class_2879 arg0) {  }
    default void method_12062(class_2824 arg0) {  }
    default void method_12065(class_2886 arg0) {  }
    default void method_12066(class_2846 arg0) {  }
}
