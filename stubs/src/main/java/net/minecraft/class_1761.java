// Stand-in for the game's ItemGroup (Minecraft 1.20.1, intermediary name class_1761).
package net.minecraft;

public class class_1761 {
    protected class_1761() {}
    public class_1761(class_1761.class_7915 arg0, int arg1, class_1761.class_7916 arg2, class_2561 arg3, java.util.function.Supplier arg4, class_1761.class_7914 arg5) {}
    public static class class_7704 {
        protected class_7704() {}
        public void method_45420(class_1799 arg0) {  }
        public void method_45421(class_1935 arg0) {  }
    }
    public static class class_7913 {
        protected class_7913() {}
        public class_1761.class_7913 method_47317(class_1761.class_7914 arg0) { return null; }
        public class_1761.class_7913 method_47320(java.util.function.Supplier arg0) { return null; }
        public class_1761.class_7913 method_47321(class_2561 arg0) { return null; }
        public class_1761 method_47324() { return null; }
    }
    public static interface class_7914 {
    }
    public static enum class_7915 {
        ;
    }
    public static enum class_7916 {
        ;
    }
}
