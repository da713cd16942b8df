// Stand-in for the game's PositionedSoundInstance (Minecraft 1.20.1, intermediary name class_1109).
package net.minecraft;

public class class_1109 extends class_1102 {
    protected class_1109() {}
    public class_1109(class_2960 arg0, class_3419 arg1, float arg2, float arg3, class_5819 arg4, boolean arg5, int arg6, class_1113.class_1114 arg7, double arg8, double arg9, double arg10, boolean arg11) {}
    public class_1109(class_3414 arg0, class_3419 arg1, float arg2, float arg3, class_5819 arg4, boolean arg5, int arg6, class_1113.class_1114 arg7, double arg8, double arg9, double arg10) {}
    public class_1109(class_3414 arg0, class_3419 arg1, float arg2, float arg3, class_5819 arg4, class_2338 arg5) {}
    public class_1109(class_3414 arg0, class_3419 arg1, float arg2, float arg3, class_5819 arg4, double arg5, double arg6, double arg7) {}
    public static class_1109 method_4757(class_3414 arg0, float arg1, float arg2) { return null; }
    public static class_1109 method_4758(class_3414 arg0, float arg1) { return null; }
}
