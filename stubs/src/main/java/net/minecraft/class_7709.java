// Stand-in for the game's CookingRecipeCategory (Minecraft 1.20.1, intermediary name class_7709).
package net.minecraft;

public enum class_7709 {
    ;
}
