// Stand-in for the game's BlockEntityRenderer (Minecraft 1.20.1, intermediary name class_827).
package net.minecraft;

public interface class_827<T extends class_2586> {
    default void method_3569(class_2586 arg0, float arg1, class_4587 arg2, class_4597 arg3, int arg4, int arg5) {  }
}
