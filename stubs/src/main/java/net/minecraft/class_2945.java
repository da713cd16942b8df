// Stand-in for the game's DataTracker (Minecraft 1.20.1, intermediary name class_2945).
package net.minecraft;

public class class_2945 {
    protected class_2945() {}
    public class_2945(class_1297 arg0) {}
    public void method_12778(class_2940 arg0, Object arg1) {  }
    public void method_12784(class_2940 arg0, Object arg1) {  }
    public Object method_12789(class_2940 arg0) { return null; }
    public static class_2940 method_12791(Class arg0, class_2941 arg1) { return null; }
    public static class class_7834<T> {
        protected class_7834() {}
        public static class_2945.class_7834 method_46360(class_2940 arg0, Object arg1) { return null; }
    }
}
