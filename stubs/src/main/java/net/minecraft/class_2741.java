// Stand-in for the game's Properties (Minecraft 1.20.1, intermediary name class_2741).
package net.minecraft;

public class class_2741 {
    public static class_2746 field_12484;
    public static class_2758 field_12494;
    public static class_2758 field_12511;
    public static class_2758 field_12524;
    public static class_2754 field_12534;
    public static class_2746 field_12537;
    public static class_2746 field_12548;
    protected class_2741() {}
}
