// Stand-in for the game's Explosion (Minecraft 1.20.1, intermediary name class_1927).
package net.minecraft;

public class class_1927 {
    protected class_1927() {}
    public class_1927(class_1937 arg0, class_1297 arg1, class_1282 arg2, class_5362 arg3, double arg4, double arg5, double arg6, float arg7, boolean arg8, class_1927.class_4179 arg9) {}
    public class_1927(class_1937 arg0, class_1297 arg1, double arg2, double arg3, double arg4, float arg5, boolean arg6, class_1927.class_4179 arg7) {}
    public class_1927(class_1937 arg0, class_1297 arg1, double arg2, double arg3, double arg4, float arg5, boolean arg6, class_1927.class_4179 arg7, java.util.List arg8) {}
    public class_1927(class_1937 arg0, class_1297 arg1, double arg2, double arg3, double arg4, float arg5, java.util.List arg6) {}
    public java.util.List method_8346() { return null; }
    public void method_8348() {  }
    public void method_8350(boolean arg0) {  }
    public java.util.Map method_8351() { return null; }
    public void method_8352() {  }
    public static enum class_4179 {
        field_18687, field_40878, field_40879;
    }
}
