/*
 * Wraps a MixerRecipeDisplay as an REI display with two input lists, liquid first and ingredient
 * second. All the recipe's outputs are gathered into one output list, and the recipe id becomes
 * the display id.
 */
package lorvalin.compoundv.client.rei;

import lorvalin.compoundv.mixer.MixerRecipeDisplay;

import java.util.List;
import java.util.Optional;

import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.basic.BasicDisplay;
import me.shedaniel.rei.api.common.util.EntryIngredients;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class MixerReiDisplay extends BasicDisplay {
    /**
     * Used by the category, the workstation registration and getCategoryIdentifier, so changing it
     * in one place alone would unlink the displays from their category.
     */
    public static final CategoryIdentifier<MixerReiDisplay> CATEGORY = CategoryIdentifier.of("compoundv", "mixer");

    public MixerReiDisplay(MixerRecipeDisplay recipe) {
        super(List.of(EntryIngredients.of(recipe.liquid()), EntryIngredients.of(recipe.ingredient())),
                List.of(EntryIngredients.ofItemStacks(recipe.outputs())), Optional.of(recipe.id()));
    }

    @Override
    public CategoryIdentifier<?> getCategoryIdentifier() {
        return CATEGORY;
    }
}
