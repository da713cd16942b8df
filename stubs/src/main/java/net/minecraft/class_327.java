// Stand-in for the game's TextRenderer (Minecraft 1.20.1, intermediary name class_327).
package net.minecraft;

public class class_327 {
    public int field_2000;
    protected class_327() {}
    public class_327(java.util.function.Function arg0, boolean arg1) {}
    public int method_1727(String arg0) { return 0; }
    public java.util.List method_1728(class_5348 arg0, int arg1) { return null; }
    public String method_27523(String arg0, int arg1) { return null; }
    public int method_27525(class_5348 arg0) { return 0; }
    public int method_30882(class_2561 arg0, float arg1, float arg2, int arg3, boolean arg4, org.joml.Matrix4f arg5, class_4597 arg6, class_327.class_6415 arg7, int arg8, int arg9) { return 0; }
    public static enum class_6415 {
        field_33993, field_33994;
    }
}
