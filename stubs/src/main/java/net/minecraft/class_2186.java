// Stand-in for the game's EntityArgumentType (Minecraft 1.20.1, intermediary name class_2186).
package net.minecraft;

public class class_2186 {
    protected class_2186() {}
    public class_2186(boolean arg0, boolean arg1) {}
    public static class_2186 method_9305() { return null; }
    public static class_2186 method_9306() { return null; }
    public static class_2186 method_9308() { return null; }
    public static java.util.Collection method_9312(com.mojang.brigadier.context.CommandContext arg0, String arg1) { return null; }
    public static class_3222 method_9315(com.mojang.brigadier.context.CommandContext arg0, String arg1) { return null; }
    public static java.util.Collection method_9317(com.mojang.brigadier.context.CommandContext arg0, String arg1) { return null; }
}
