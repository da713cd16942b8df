// Stand-in for the game's MathHelper (Minecraft 1.20.1, intermediary name class_3532).
package net.minecraft;

public class class_3532 {
    protected class_3532() {}
    public static int method_15340(int arg0, int arg1, int arg2) { return 0; }
    public static double method_15349(double arg0, double arg1) { return 0; }
    public static double method_15350(double arg0, double arg1, double arg2) { return 0; }
    public static float method_15355(float arg0) { return 0; }
    public static int method_15357(double arg0) { return 0; }
    public static float method_15362(float arg0) { return 0; }
    public static float method_15363(float arg0, float arg1, float arg2) { return 0; }
    public static int method_15369(float arg0, float arg1, float arg2) { return 0; }
    public static float method_15374(float arg0) { return 0; }
    public static int method_15375(float arg0) { return 0; }
    public static int method_15384(double arg0) { return 0; }
    public static double method_15385(double arg0) { return 0; }
    public static float method_15393(float arg0) { return 0; }
    public static double method_16436(double arg0, double arg1, double arg2) { return 0; }
    public static float method_16439(float arg0, float arg1, float arg2) { return 0; }
    public static float method_17821(float arg0, float arg1, float arg2) { return 0; }
    public static int method_48781(float arg0, int arg1, int arg2) { return 0; }
}
