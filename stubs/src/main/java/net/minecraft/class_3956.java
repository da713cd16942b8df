// Stand-in for the game's RecipeType (Minecraft 1.20.1, intermediary name class_3956).
package net.minecraft;

public interface class_3956<T> {
    class_3956 field_17546 = null;
}
