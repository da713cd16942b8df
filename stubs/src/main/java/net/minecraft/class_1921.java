// Stand-in for the game's RenderLayer (Minecraft 1.20.1, intermediary name class_1921).
package net.minecraft;

public abstract class class_1921 extends class_4668 {
    protected class_1921() {}
    public class_1921(String arg0, class_293 arg1, class_293.class_5596 arg2, int arg3, boolean arg4, boolean arg5, Runnable arg6, Runnable arg7) {}
    public int method_22722() { return 0; }
    public static class_1921 method_23026(class_2960 arg0) { return null; }
    public class_293 method_23031() { return null; }
    public class_293.class_5596 method_23033() { return null; }
    public boolean method_23037() { return false; }
    public static class_1921 method_23572(class_2960 arg0) { return null; }
    public static class_1921 method_23578(class_2960 arg0) { return null; }
    public static class_1921 method_23580(class_2960 arg0) { return null; }
    public static class_1921 method_23581() { return null; }
    public static class_1921 method_23583() { return null; }
    public static class_1921 method_23594() { return null; }
    public static class_1921 method_23689(class_2960 arg0) { return null; }
    public static class_1921.class_4687 method_24049(String arg0, class_293 arg1, class_293.class_5596 arg2, int arg3, boolean arg4, boolean arg5, class_1921.class_4688 arg6) { return null; }
    public boolean method_24295() { return false; }
    public static class_1921 method_42600(class_2960 arg0) { return null; }
    public boolean method_43332() { return false; }
    public static class_1921 method_49042() { return null; }
    public static class class_4687 extends class_1921 {
        public class_1921.class_4688 field_21403;
        protected class_4687() {}
        public class_4687(String arg0, class_293 arg1, class_293.class_5596 arg2, int arg3, boolean arg4, boolean arg5, class_1921.class_4688 arg6) {}
    }
    public static class class_4688 {
        public class_4668.class_5939 field_21406;
        protected class_4688() {}
        public class_4688(class_4668.class_5939 arg0, class_4668.class_5942 arg1, class_4668.class_4685 arg2, class_4668.class_4672 arg3, class_4668.class_4671 arg4, class_4668.class_4676 arg5, class_4668.class_4679 arg6, class_4668.class_4675 arg7, class_4668.class_4678 arg8, class_4668.class_4684 arg9, class_4668.class_4686 arg10, class_4668.class_4677 arg11, class_4668.class_8559 arg12, class_1921.class_4750 arg13) {}
        public static class_1921.class_4688.class_4689 method_23598() { return null; }
        public static class class_4689 {
            protected class_4689() {}
            public class_1921.class_4688.class_4689 method_23603(class_4668.class_4671 arg0) { return null; }
            public class_1921.class_4688.class_4689 method_23610(class_4668.class_4678 arg0) { return null; }
            public class_1921.class_4688.class_4689 method_23615(class_4668.class_4685 arg0) { return null; }
            public class_1921.class_4688.class_4689 method_23616(class_4668.class_4686 arg0) { return null; }
            public class_1921.class_4688 method_23617(boolean arg0) { return null; }
            public class_1921.class_4688.class_4689 method_34578(class_4668.class_5942 arg0) { return null; }
        }
    }
    public static enum class_4750 {
        ;
    }
}
