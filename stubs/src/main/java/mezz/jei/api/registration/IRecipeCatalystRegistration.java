// Stand-in for JEI's IRecipeCatalystRegistration: where a plugin names the item that crafts a category's recipes.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.class_1935;

public interface IRecipeCatalystRegistration {
    void addRecipeCatalyst(class_1935 ingredient, RecipeType<?>... recipeTypes);
}
