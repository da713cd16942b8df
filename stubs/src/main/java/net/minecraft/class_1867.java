// Stand-in for the game's ShapelessRecipe (Minecraft 1.20.1, intermediary name class_1867).
package net.minecraft;

public class class_1867 implements class_3955 {
    protected class_1867() {}
    public class_1867(class_2960 arg0, String arg1, class_7710 arg2, class_1799 arg3, class_2371 arg4) {}
}
