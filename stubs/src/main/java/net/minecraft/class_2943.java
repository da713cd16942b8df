// Stand-in for the game's TrackedDataHandlerRegistry (Minecraft 1.20.1, intermediary name class_2943).
package net.minecraft;

public class class_2943 {
    public static class_2941 field_13320;
    public static class_2941 field_13323;
    public static class_2941 field_13327;
    public static class_2941 field_39965;
    protected class_2943() {}
}
