// Stand-in for the game's Items (Minecraft 1.20.1, intermediary name class_1802).
package net.minecraft;

public class class_1802 {
    public static class_1792 field_17346;
    public static class_1792 field_17515;
    public static class_1792 field_22001;
    public static class_1792 field_22020;
    public static class_1792 field_22021;
    public static class_1792 field_23842;
    public static class_1792 field_41946;
    public static class_1792 field_8087;
    public static class_1792 field_8137;
    public static class_1792 field_8150;
    public static class_1792 field_8183;
    public static class_1792 field_8187;
    public static class_1792 field_8288;
    public static class_1792 field_8360;
    public static class_1792 field_8367;
    public static class_1792 field_8436;
    public static class_1792 field_8463;
    public static class_1792 field_8469;
    public static class_1792 field_8477;
    public static class_1792 field_8550;
    public static class_1792 field_8574;
    public static class_1792 field_8613;
    public static class_1792 field_8620;
    public static class_1792 field_8634;
    public static class_1792 field_8639;
    public static class_1792 field_8687;
    public static class_1792 field_8695;
    public static class_1792 field_8790;
    public static class_1792 field_8810;
    public static class_1792 field_8814;
    public static class_1792 field_8833;
    public static class_1792 field_8840;
    public static class_1792 field_8884;
    public static class_1792 field_8894;
    protected class_1802() {}
}
