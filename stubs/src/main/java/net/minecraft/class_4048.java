// Stand-in for the game's EntityDimensions (Minecraft 1.20.1, intermediary name class_4048).
package net.minecraft;

public class class_4048 {
    public float field_18067;
    public float field_18068;
    protected class_4048() {}
    public class_4048(float arg0, float arg1, boolean arg2) {}
    public class_4048 method_18383(float arg0) { return null; }
    public static class_4048 method_18384(float arg0, float arg1) { return null; }
    public static class_4048 method_18385(float arg0, float arg1) { return null; }
    public class_238 method_30757(class_243 arg0) { return null; }
}
