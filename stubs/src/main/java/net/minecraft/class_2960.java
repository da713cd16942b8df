// Stand-in for the game's Identifier (Minecraft 1.20.1, intermediary name class_2960).
package net.minecraft;

public class class_2960 implements java.lang.Comparable<class_2960> {
    protected class_2960() {}
    public class_2960(String arg0) {}
    public class_2960(String arg0, String arg1) {}
    public class_2960(String arg0, String arg1, class_2960.class_7658 arg2) {}
    public class_2960(String[] arg0) {}
    public static class_2960 method_12829(String arg0) { return null; }
    public String method_12832() { return null; }
    public String method_12836() { return null; }
    public static class_2960 method_43902(String arg0, String arg1) { return null; }
    public static interface class_7658 {
    }
}
