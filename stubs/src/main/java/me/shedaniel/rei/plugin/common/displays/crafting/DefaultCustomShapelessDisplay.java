// Stand-in for REI's DefaultCustomShapelessDisplay: a shapeless crafting display that no game recipe backs.
package me.shedaniel.rei.plugin.common.displays.crafting;

import java.util.List;
import java.util.Optional;

import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.basic.BasicDisplay;
import me.shedaniel.rei.api.common.entry.EntryIngredient;
import net.minecraft.class_2960;

/**
 * Extends BasicDisplay directly in this stub, whereas REI's class extends its crafting display
 * base, DefaultCraftingDisplay.
 */
public class DefaultCustomShapelessDisplay extends BasicDisplay {
    private static final CategoryIdentifier<DefaultCustomShapelessDisplay> CRAFTING = CategoryIdentifier.of("minecraft", "plugins/crafting");

    private DefaultCustomShapelessDisplay(List<EntryIngredient> input, List<EntryIngredient> output, Optional<class_2960> location) {
        super(input, output, location);
    }

    public static DefaultCustomShapelessDisplay simple(List<EntryIngredient> input, List<EntryIngredient> output, Optional<class_2960> location) {
        return new DefaultCustomShapelessDisplay(input, output, location);
    }

    @Override
    public CategoryIdentifier<?> getCategoryIdentifier() {
        return CRAFTING;
    }
}
