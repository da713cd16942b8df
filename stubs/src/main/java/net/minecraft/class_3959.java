// Stand-in for the game's RaycastContext (Minecraft 1.20.1, intermediary name class_3959).
package net.minecraft;

public class class_3959 {
    protected class_3959() {}
    public class_3959(class_243 arg0, class_243 arg1, class_3959.class_3960 arg2, class_3959.class_242 arg3, class_1297 arg4) {}
    public static enum class_242 {
        field_1347, field_1348;
    }
    public static enum class_3960 {
        field_17558, field_23142;
    }
    public static interface class_3961 {
    }
}
