// Stand-in for the game's BrewingRecipeRegistry (Minecraft 1.20.1, intermediary name class_1845).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1845 {
    private static final List<Object[]> POTION_RECIPES = new ArrayList<>();

    static {
        // The game's own rule among the stand-in's potions, registered before any mod's.
        method_8074(class_1847.field_8991, class_1802.field_8790, class_1847.field_8999);
    }

    protected class_1845() {}

    public static void method_8074(class_1842 input, class_1792 ingredient, class_1842 output) { POTION_RECIPES.add(new Object[] {input, ingredient, output}); }

    /** Whether the item is the ingredient of a rule. */
    public static boolean isIngredient(class_1799 stack) {
        for (Object[] recipe : POTION_RECIPES) if (stack.method_31574((class_1792) recipe[1])) return true;
        return false;
    }

    /** The potion that brewing the ingredient into a potion of the input type gives, or null. */
    public static class_1842 brew(class_1842 input, class_1792 ingredient) {
        for (Object[] recipe : POTION_RECIPES) if (recipe[0] == input && recipe[1] == ingredient) return (class_1842) recipe[2];
        return null;
    }
}
