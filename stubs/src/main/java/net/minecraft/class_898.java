// Stand-in for the game's EntityRenderDispatcher (Minecraft 1.20.1, intermediary name class_898).
package net.minecraft;

public class class_898 {
    protected class_898() {}
    public class_898(class_310 arg0, class_1060 arg1, class_918 arg2, class_776 arg3, class_327 arg4, class_315 arg5, class_5599 arg6) {}
    public int method_23839(class_1297 arg0, float arg1) { return 0; }
    public void method_3948(boolean arg0) {  }
    public void method_3954(class_1297 arg0, double arg1, double arg2, double arg3, float arg4, float arg5, class_4587 arg6, class_4597 arg7, int arg8) {  }
}
