// Stand-in for the game's InputUtil (Minecraft 1.20.1, intermediary name class_3675).
package net.minecraft;

public class class_3675 {
    public static class_3675.class_306 field_16237;
    protected class_3675() {}
    public static class_3675.class_306 method_15985(int arg0, int arg1) { return null; }
    public static boolean method_15987(long arg0, int arg1) { return false; }
    public static class class_306 {
        protected class_306() {}
        public class_306(String arg0, class_3675.class_307 arg1, int arg2) {}
        public class_3675.class_307 method_1442() { return null; }
        public int method_1444() { return 0; }
    }
    public static enum class_307 {
        field_1668, field_1672;
        public class_3675.class_306 method_1447(int arg0) { return null; }
    }
}
