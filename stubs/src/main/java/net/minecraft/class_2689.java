// Stand-in for the game's StateManager (Minecraft 1.20.1, intermediary name class_2689).
package net.minecraft;

public class class_2689<O, S extends class_2688<O, S>> {
    protected class_2689() {}
    public class_2689(java.util.function.Function arg0, Object arg1, class_2689.class_2691 arg2, java.util.Map arg3) {}
    public class_2688 method_11664() { return null; }
    public static class class_2690<O, S extends class_2688<O, S>> {
        protected class_2690() {}
        public class_2690(Object arg0) {}
        public class_2689.class_2690 method_11667(class_2769[] arg0) { return null; }
    }
    public static interface class_2691<O, S> {
    }
}
