// Stand-in for the game's CraftingRecipe (Minecraft 1.20.1, intermediary name class_3955).
package net.minecraft;

public interface class_3955 extends class_1860<class_8566> {
}
