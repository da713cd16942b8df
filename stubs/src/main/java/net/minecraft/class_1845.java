// Stand-in for the game's BrewingRecipeRegistry (Minecraft 1.20.1, intermediary name class_1845).
package net.minecraft;

public class class_1845 {
    protected class_1845() {}
    public static void method_8074(class_1842 arg0, class_1792 arg1, class_1842 arg2) {  }
}
