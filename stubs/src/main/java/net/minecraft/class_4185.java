// Stand-in for the game's ButtonWidget (Minecraft 1.20.1, intermediary name class_4185).
package net.minecraft;

public class class_4185 extends class_339 {
    protected class_4185() {}
    public class_4185(int arg0, int arg1, int arg2, int arg3, class_2561 arg4, class_4185.class_4241 arg5, class_4185.class_7841 arg6) {}
    public static class_4185.class_7840 method_46430(class_2561 arg0, class_4185.class_4241 arg1) { return null; }
    public static interface class_4241 {
    }
    public static class class_7840 {
        protected class_7840() {}
        public class_4185 method_46431() { return null; }
        public class_4185.class_7840 method_46434(int arg0, int arg1, int arg2, int arg3) { return null; }
        public class_4185.class_7840 method_46436(class_7919 arg0) { return null; }
    }
    public static interface class_7841 {
    }
}
