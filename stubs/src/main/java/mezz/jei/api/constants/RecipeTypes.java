// Stand-in for JEI's RecipeTypes: the game's own recipe categories.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.class_3955;

public final class RecipeTypes {
    public static final RecipeType<class_3955> CRAFTING = RecipeType.create("minecraft", "crafting", class_3955.class);

    private RecipeTypes() {
    }
}
