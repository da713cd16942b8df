// Stand-in for the game's SpecialCraftingRecipe (Minecraft 1.20.1, intermediary name class_1852).
package net.minecraft;

public abstract class class_1852 implements class_3955 {
    protected class_1852() {}
    public class_1852(class_2960 arg0, class_7710 arg1) {}
}
