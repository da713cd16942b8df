// Stand-in for the game's ModelTransform (Minecraft 1.20.1, intermediary name class_5603).
package net.minecraft;

public class class_5603 {
    public static class_5603 field_27701;
    protected class_5603() {}
    public class_5603(float arg0, float arg1, float arg2, float arg3, float arg4, float arg5) {}
    public static class_5603 method_32091(float arg0, float arg1, float arg2, float arg3, float arg4, float arg5) { return null; }
}
