// Stand-in for the game's RecipeInputInventory (Minecraft 1.20.1, intermediary name class_8566).
package net.minecraft;

public interface class_8566 extends class_1263 {
}
