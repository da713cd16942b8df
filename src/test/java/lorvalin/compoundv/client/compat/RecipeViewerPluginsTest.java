/*
 * Each test calls TestHost.get(), then reads what the REI or JEI registries collected through
 * OptionalMods. Counts are compared with MixerRecipeDisplay.all() and
 * GodolkinFireworkDisplays.all(), so adding a mixer recipe or firework display needs no change
 * here. Only the four hidden or removed long-virus entries are a fixed number.
 */
package lorvalin.compoundv.client.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import host.OptionalMods;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.jei.MixerJeiCategory;
import lorvalin.compoundv.client.rei.MixerReiCategory;
import lorvalin.compoundv.client.rei.MixerReiDisplay;
import lorvalin.compoundv.godolkin.GodolkinFireworkDisplays;
import lorvalin.compoundv.mixer.MixerRecipeDisplay;
import lorvalin.compoundv.mixer.ModMixer;
import lorvalin.compoundv.potion.ModPotions;

import java.util.List;

import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.impl.client.ReiRegistries;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.library.JeiRegistries;
import net.minecraft.class_1799;
import net.minecraft.class_1844;
import org.junit.jupiter.api.Test;

/** The mod's REI and JEI plugins, as the viewers call them at client start: the mixer's category and recipes reach both. */
class RecipeViewerPluginsTest {
    @Test
    void reiShowsTheMixerCategoryWithItsDisplaysAndHidesTheLongVirus() {
        TestHost.get();
        ReiRegistries rei = OptionalMods.rei();
        assertInstanceOf(MixerReiCategory.class, rei.categories().get(MixerReiDisplay.CATEGORY));
        List<EntryStack<?>> stations = rei.workstations(MixerReiDisplay.CATEGORY);
        // Exactly one workstation, and it must be the mixer item itself.
        assertEquals(1, stations.size());
        assertSame(ModMixer.ITEM, ((class_1799) stations.get(0).getValue()).method_7909());
        assertEquals(MixerRecipeDisplay.all().size(), rei.displays().get(MixerReiDisplay.CATEGORY).size());
        // Besides the mixer's, one crafting display per firework.
        assertEquals(MixerRecipeDisplay.all().size() + GodolkinFireworkDisplays.all().size(),
                rei.displays().values().stream().mapToInt(List::size).sum());
        // The four potion items carrying the long virus are hidden, and only they.
        assertEquals(4, rei.hiddenEntries().size());
        // Each hidden stack's potion is read with class_1844.method_8063 and must be the very
        // LONG_GODOLKIN_VIRUS object. With the count at four, no other entry is hidden.
        for (EntryStack<?> hidden : rei.hiddenEntries()) {
            assertSame(ModPotions.LONG_GODOLKIN_VIRUS, class_1844.method_8063((class_1799) hidden.getValue()));
        }
    }

    @Test
    void jeiShowsTheMixerCategoryWithItsRecipesAndRemovesTheLongVirusAtRuntime() {
        TestHost.get();
        JeiRegistries jei = OptionalMods.jei();
        assertInstanceOf(MixerJeiCategory.class, jei.categories().get(MixerJeiCategory.TYPE));
        assertEquals(List.of(ModMixer.ITEM), jei.catalysts(MixerJeiCategory.TYPE));
        assertEquals(MixerRecipeDisplay.all().size(), jei.recipes().get(MixerJeiCategory.TYPE).size());
        // JEI receives the firework displays as crafting recipes, one per display.
        assertEquals(GodolkinFireworkDisplays.all().size(), jei.recipes().get(RecipeTypes.CRAFTING).size());
        assertEquals(4, jei.removedIngredients().size());
        // Mirrors the REI check: every removed ingredient is a stack whose potion is
        // LONG_GODOLKIN_VIRUS.
        for (Object removed : jei.removedIngredients()) {
            assertSame(ModPotions.LONG_GODOLKIN_VIRUS, class_1844.method_8063((class_1799) removed));
        }
    }
}
