// Stand-in for the game's FeatureRenderer (Minecraft 1.20.1, intermediary name class_3887).
package net.minecraft;

public abstract class class_3887<T extends class_1297, M extends class_583<T>> {
    protected class_3887() {}
    public class_3887(class_3883 arg0) {}
    public class_583 method_17165() { return null; }
    public class_2960 method_23194(class_1297 arg0) { return null; }
    public void method_4199(class_4587 arg0, class_4597 arg1, int arg2, class_1297 arg3, float arg4, float arg5, float arg6, float arg7, float arg8, float arg9) {  }
}
