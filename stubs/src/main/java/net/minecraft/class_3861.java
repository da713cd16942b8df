// Stand-in for the game's SmeltingRecipe (Minecraft 1.20.1, intermediary name class_3861).
package net.minecraft;

public class class_3861 {
    protected class_3861() {}
    public class_3861(class_2960 arg0, String arg1, class_7709 arg2, class_1856 arg3, class_1799 arg4, float arg5, int arg6) {}
}
