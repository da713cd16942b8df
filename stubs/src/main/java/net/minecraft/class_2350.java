// Stand-in for the game's Direction (Minecraft 1.20.1, intermediary name class_2350).
package net.minecraft;

public enum class_2350 {
    field_11033, field_11034, field_11035, field_11036, field_11043;
    public static class_2350 method_10142(double arg0, double arg1, double arg2) { return null; }
    public int method_10148() { return 0; }
    public class_2350 method_10153() { return null; }
    public class_2382 method_10163() { return null; }
    public int method_10164() { return 0; }
    public int method_10165() { return 0; }
    public static enum class_2351 {
        field_11048, field_11051, field_11052;
    }
    public static enum class_2352 {
        ;
    }
    public static enum class_2353 {
        field_11062;
    }
}
