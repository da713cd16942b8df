// Stand-in for the game's CommandManager (Minecraft 1.20.1, intermediary name class_2170).
package net.minecraft;

public class class_2170 {
    protected class_2170() {}
    public class_2170(class_2170.class_5364 arg0, class_7157 arg1) {}
    public static com.mojang.brigadier.builder.RequiredArgumentBuilder method_9244(String arg0, com.mojang.brigadier.arguments.ArgumentType arg1) { return null; }
    public static com.mojang.brigadier.builder.LiteralArgumentBuilder method_9247(String arg0) { return null; }
    public static enum class_5364 {
        ;
    }
}
