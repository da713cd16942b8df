// Stand-in for the game's MathHelper (Minecraft 1.20.1, intermediary name class_3532).
package net.minecraft;

public class class_3532 {
    protected class_3532() {}
    /**
     * Sine and cosine come exactly from Math in this stub, unlike the game's MathHelper, which
     * reads them from a precomputed table and so gives slightly different values.
     */
    public static float method_15374(float value) { return (float) Math.sin(value); }
    public static float method_15362(float value) { return (float) Math.cos(value); }
    public static float method_15355(float value) { return (float) Math.sqrt(value); }
    public static int method_15375(float value) { return (int) Math.floor(value); }
    public static int method_15357(double value) { return (int) Math.floor(value); }
    public static int method_15384(double value) { return (int) Math.ceil(value); }
    public static int method_15340(int value, int min, int max) { return Math.min(Math.max(value, min), max); }
    public static float method_15363(float value, float min, float max) { return value < min ? min : Math.min(value, max); }
    public static double method_15350(double value, double min, double max) { return value < min ? min : Math.min(value, max); }
    public static double method_15349(double y, double x) { return Math.atan2(y, x); }
    public static double method_15385(double value) { return value - Math.floor(value); }
    public static float method_15393(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); }
    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); }
    public static int method_48781(float delta, int start, int end) { return start + method_15375(delta * (end - start)); }
    public static float method_17821(float delta, float start, float end) { return start + delta * method_15393(end - start); }
    public static int method_15369(float hue, float saturation, float value) {
        return java.awt.Color.HSBtoRGB(hue, saturation, value) & 0xFFFFFF;
    }
}
