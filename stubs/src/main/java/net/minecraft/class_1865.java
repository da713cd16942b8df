// Stand-in for the game's RecipeSerializer (Minecraft 1.20.1, intermediary name class_1865).
package net.minecraft;

public interface class_1865<T> {
}
