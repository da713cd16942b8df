// Stand-in for the game's EntityType (Minecraft 1.20.1, intermediary name class_1299).
package net.minecraft;

public class class_1299<T extends class_1297> {
    public static class_1299 field_21973;
    public static class_1299 field_23696;
    public static class_1299 field_38095;
    public static class_1299 field_6047;
    public static class_1299 field_6055;
    public static class_1299 field_6071;
    public static class_1299 field_6077;
    public static class_1299 field_6078;
    public static class_1299 field_6085;
    public static class_1299 field_6086;
    public static class_1299 field_6093;
    public static class_1299 field_6097;
    public static class_1299 field_6099;
    public static class_1299 field_6107;
    public static class_1299 field_6110;
    public static class_1299 field_6112;
    public static class_1299 field_6115;
    public static class_1299 field_6116;
    public static class_1299 field_6119;
    public static class_1299 field_6123;
    public static class_1299 field_6124;
    public static class_1299 field_6134;
    public static class_1299 field_6147;
    protected class_1299() {}
    public class_1299(class_1299.class_4049 arg0, class_1311 arg1, boolean arg2, boolean arg3, boolean arg4, boolean arg5, com.google.common.collect.ImmutableSet arg6, class_4048 arg7, int arg8, int arg9, class_7699 arg10) {}
    public float method_17686() { return 0; }
    public class_4048 method_18386() { return null; }
    public boolean method_19946() { return false; }
    public boolean method_20210(class_6862 arg0) { return false; }
    public class_1297 method_5883(class_1937 arg0) { return null; }
    public class_1311 method_5891() { return null; }
    public class_2561 method_5897() { return null; }
    public static interface class_4049<T extends class_1297> {
    }
}
