// Stand-in for the game's ClientRecipeBook (Minecraft 1.20.1, intermediary name class_299).
package net.minecraft;

public class class_299 {
    public class_299() {}
}
