/*
 * REI client plugin that adds the mixer category with the mixer item as its workstation. It
 * registers a display for each mixer recipe and a shapeless crafting display for each Godolkin
 * firework combination. It also hides item stacks carrying the long Godolkin virus potion from the
 * entry list.
 */
package lorvalin.compoundv.client.rei;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.godolkin.GodolkinFireworkDisplays;
import lorvalin.compoundv.mixer.MixerRecipeDisplay;
import lorvalin.compoundv.mixer.ModMixer;
import lorvalin.compoundv.potion.ModPotions;

import java.util.List;
import java.util.Optional;

import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.category.CategoryRegistry;
import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.api.client.registry.entry.EntryRegistry;
import me.shedaniel.rei.api.common.util.EntryIngredients;
import me.shedaniel.rei.api.common.util.EntryStacks;
import me.shedaniel.rei.plugin.common.displays.crafting.DefaultCustomShapelessDisplay;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;

@Environment(EnvType.CLIENT)
public final class CompoundvReiPlugin implements REIClientPlugin {
    @Override
    public void registerCategories(CategoryRegistry registry) {
        registry.add(new MixerReiCategory());
        // The workstation is keyed by the same identifier that MixerReiDisplay reports, which is
        // how the mixer displays land in this category.
        registry.addWorkstations(MixerReiDisplay.CATEGORY, EntryStacks.of(ModMixer.ITEM));
    }

    @Override
    public void registerDisplays(DisplayRegistry registry) {
        for (MixerRecipeDisplay recipe : MixerRecipeDisplay.all()) registry.add(new MixerReiDisplay(recipe));
        for (GodolkinFireworkDisplays.Display display : GodolkinFireworkDisplays.all()) {
            // Each firework display takes a class_1802.field_8639 stack plus the display's potion
            // as its two inputs. Its id is "rei/godolkin_firework/" followed by the display id,
            // passed through TheBoysMod.id.
            registry.add(DefaultCustomShapelessDisplay.simple(
                    List.of(EntryIngredients.of(new class_1799(class_1802.field_8639)), EntryIngredients.of(display.potion())),
                    List.of(EntryIngredients.of(display.output())), Optional.of(TheBoysMod.id("rei/godolkin_firework/" + display.id()))));
        }
    }

    @Override
    public void registerEntries(EntryRegistry registry) {
        // The pattern match skips entries that are not item stacks. Only stacks whose
        // class_1844.method_8063 result is ModPotions.LONG_GODOLKIN_VIRUS are removed.
        registry.removeEntryIf(entry -> entry.getValue() instanceof class_1799 stack
                && class_1844.method_8063(stack) == ModPotions.LONG_GODOLKIN_VIRUS);
    }
}
