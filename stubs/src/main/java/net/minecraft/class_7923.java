// Stand-in for the game's Registries (Minecraft 1.20.1, intermediary name class_7923).
package net.minecraft;

public class class_7923 {
    public static class_2378 field_41172;
    public static class_2378 field_41174;
    public static class_7922 field_41175;
    public static class_7922 field_41177;
    public static class_7922 field_41178;
    public static class_7922 field_41179;
    public static class_2378 field_41180;
    public static class_2378 field_41181;
    public static class_2378 field_41189;
    public static class_2378 field_41190;
    public static class_2378 field_44687;
    protected class_7923() {}
}
