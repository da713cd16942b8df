// Stand-in for the game's WorldRenderer (Minecraft 1.20.1, intermediary name class_761).
package net.minecraft;

public class class_761 {
    public float[] field_20794;
    public float[] field_20795;
    public class_2960 field_20797;
    public class_2960 field_20798;
    public int field_4073;
    public class_310 field_4088;
    protected class_761() {}
    public class_761(class_310 arg0, class_898 arg1, class_824 arg2, class_4599 arg3) {}
    public static void method_22982(class_4587 arg0, class_4588 arg1, class_238 arg2, float arg3, float arg4, float arg5, float arg6) {  }
    public static void method_22983(class_4587 arg0, class_4588 arg1, class_265 arg2, double arg3, double arg4, double arg5, float arg6, float arg7, float arg8, float arg9, boolean arg10) {  }
    public static int method_23794(class_1920 arg0, class_2338 arg1) { return 0; }
}
