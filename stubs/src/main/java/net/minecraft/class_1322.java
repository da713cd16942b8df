// Stand-in for the game's EntityAttributeModifier (Minecraft 1.20.1, intermediary name class_1322).
package net.minecraft;

public class class_1322 {
    protected class_1322() {}
    public class_1322(String arg0, double arg1, class_1322.class_1323 arg2) {}
    public class_1322(java.util.UUID arg0, String arg1, double arg2, class_1322.class_1323 arg3) {}
    public class_1322(java.util.UUID arg0, java.util.function.Supplier arg1, double arg2, class_1322.class_1323 arg3) {}
    public class_1322.class_1323 method_6182() { return null; }
    public double method_6186() { return 0; }
    public static enum class_1323 {
        ;
        public static class_1322.class_1323 field_6328;
        public static class_1322.class_1323 field_6331;
    }
}
