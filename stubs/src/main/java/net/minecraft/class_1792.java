// Stand-in for the game's Item (Minecraft 1.20.1, intermediary name class_1792).
package net.minecraft;

public class class_1792 implements class_1935 {
    protected class_1792() {}
    public class_1792(class_1792.class_1793 arg0) {}
    public class_4174 method_19264() { return null; }
    public class_1271 method_7836(class_1937 arg0, class_1657 arg1, class_1268 arg2) { return null; }
    public int method_7837() { return 0; }
    public void method_7840(class_1799 arg0, class_1937 arg1, class_1309 arg2, int arg3) {  }
    public class_1269 method_7847(class_1799 arg0, class_1657 arg1, class_1309 arg2, class_1268 arg3) { return null; }
    public void method_7851(class_1799 arg0, class_1937 arg1, java.util.List arg2, class_1836 arg3) {  }
    public void method_7852(class_1937 arg0, class_1309 arg1, class_1799 arg2, int arg3) {  }
    public class_1839 method_7853(class_1799 arg0) { return null; }
    public class_1799 method_7854() { return null; }
    public class_1799 method_7861(class_1799 arg0, class_1937 arg1, class_1309 arg2) { return null; }
    public class_2561 method_7864(class_1799 arg0) { return null; }
    public int method_7881(class_1799 arg0) { return 0; }
    public boolean method_7886(class_1799 arg0) { return false; }
    public static class class_1793 {
        protected class_1793() {}
        public class_1792.class_1793 method_19265(class_4174 arg0) { return null; }
        public class_1792.class_1793 method_7889(int arg0) { return null; }
        public class_1792.class_1793 method_7894(class_1814 arg0) { return null; }
        public class_1792.class_1793 method_7895(int arg0) { return null; }
    }
}
