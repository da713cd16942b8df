// Stand-in for the game's EntityAttributes (Minecraft 1.20.1, intermediary name class_5134).
package net.minecraft;

public class class_5134 {
    public static class_1320 field_23716;
    public static class_1320 field_23717;
    public static class_1320 field_23718;
    public static class_1320 field_23719;
    public static class_1320 field_23721;
    public static class_1320 field_23722;
    public static class_1320 field_23723;
    public static class_1320 field_23724;
    public static class_1320 field_23725;
    protected class_5134() {}
}
