// Stand-in for the game's CraftingRecipeCategory (Minecraft 1.20.1, intermediary name class_7710).
package net.minecraft;

public enum class_7710 {
    field_40251; // MISC
}
