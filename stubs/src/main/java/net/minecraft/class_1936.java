// Stand-in for the game's WorldAccess (Minecraft 1.20.1, intermediary name class_1936).
package net.minecraft;

public interface class_1936 extends class_4538, class_1924, class_1945 {
    default void method_20290(int arg0, class_2338 arg1, int arg2) {  }
    default void method_39279(class_2338 arg0, class_2248 arg1, int arg2) {  }
    default void method_8396(class_1657 arg0, class_2338 arg1, class_3414 arg2, class_3419 arg3, float arg4, float arg5) {  }
    default class_1266 method_8404(class_2338 arg0) { return null; }
    default void method_8406(class_2394 arg0, double arg1, double arg2, double arg3, double arg4, double arg5, double arg6) {  }
    default class_1267 method_8407() { return null; }
    default void method_8408(class_2338 arg0, class_2248 arg1) {  }
    default class_5819 method_8409() { return null; }
    default MinecraftServer method_8503() { return null; }
}
