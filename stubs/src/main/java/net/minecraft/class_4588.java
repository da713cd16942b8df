// Stand-in for the game's VertexConsumer (Minecraft 1.20.1, intermediary name class_4588).
package net.minecraft;

public interface class_4588 {
    default class_4588 method_1336(int arg0, int arg1, int arg2, int arg3) { return null; }
    default void method_1344() {  }
    default void method_22901(int arg0, int arg1, int arg2, int arg3) {  }
    default class_4588 method_22912(double arg0, double arg1, double arg2) { return null; }
    default class_4588 method_22913(float arg0, float arg1) { return null; }
    default class_4588 method_22914(float arg0, float arg1, float arg2) { return null; }
    default class_4588 method_22915(float arg0, float arg1, float arg2, float arg3) { return null; }
    default class_4588 method_22916(int arg0) { return null; }
    default class_4588 method_22917(int arg0, int arg1) { return null; }
    default class_4588 method_22918(org.joml.Matrix4f arg0, float arg1, float arg2, float arg3) { return null; }
    default class_4588 method_22921(int arg0, int arg1) { return null; }
    default class_4588 method_22922(int arg0) { return null; }
    default class_4588 method_23763(org.joml.Matrix3f arg0, float arg1, float arg2, float arg3) { return null; }
    default void method_35666() {  }
}
