// Stand-in for the game's RegistryKeys (Minecraft 1.20.1, intermediary name class_7924).
package net.minecraft;

public class class_7924 {
    public static class_5321 field_41197;
    public static class_5321 field_41266;
    public static class_5321 field_42534;
    protected class_7924() {}
}
