// Stand-in for the game's EndSpikeFeature (Minecraft 1.20.1, intermediary name class_3310).
package net.minecraft;

public class class_3310 {
    protected class_3310() {}
    public static java.util.List method_14506(class_5281 arg0) { return null; }
    public static class class_3181 {
        protected class_3181() {}
        public class_3181(int arg0, int arg1, int arg2, int arg3, boolean arg4) {}
        public int method_13964() { return 0; }
        public int method_13966() { return 0; }
        public int method_13967() { return 0; }
    }
}
