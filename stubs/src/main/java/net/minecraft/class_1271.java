// Stand-in for the game's TypedActionResult (Minecraft 1.20.1, intermediary name class_1271).
package net.minecraft;

public class class_1271<T> {
    protected class_1271() {}
    public class_1271(class_1269 arg0, Object arg1) {}
    public static class_1271 method_22428(Object arg0) { return null; }
    public static class_1271 method_22430(Object arg0) { return null; }
    public static class_1271 method_22431(Object arg0) { return null; }
    public static class_1271 method_29237(Object arg0, boolean arg1) { return null; }
}
