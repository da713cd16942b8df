/*
 * Registers the mixer with JEI: its category, the mixer item as catalyst, and the recipes from
 * MixerRecipeDisplay.all. It also builds one crafting recipe per Godolkin firework display so JEI
 * can show it under RecipeTypes.CRAFTING. Once the runtime is available, it removes the legacy
 * long potions from the ingredient list. JEI finds the class through the JeiPlugin annotation.
 */
package lorvalin.compoundv.client.jei;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.godolkin.GodolkinFireworkDisplays;
import lorvalin.compoundv.mixer.MixerRecipeDisplay;
import lorvalin.compoundv.mixer.ModMixer;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1802;
import net.minecraft.class_1856;
import net.minecraft.class_1867;
import net.minecraft.class_2371;
import net.minecraft.class_2960;
import net.minecraft.class_3955;
import net.minecraft.class_7710;

@Environment(EnvType.CLIENT)
@JeiPlugin
public final class CompoundvJeiPlugin implements IModPlugin {
    @Override
    public class_2960 getPluginUid() {
        return TheBoysMod.id("jei_plugin");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // The category gets JEI's gui helper here, which it needs to build its icon.
        registration.addRecipeCategories(new MixerJeiCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Must use the same TYPE as the category and the recipe list, or JEI cannot link the mixer
        // item to them.
        registration.addRecipeCatalyst(ModMixer.ITEM, MixerJeiCategory.TYPE);
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        registration.addRecipes(MixerJeiCategory.TYPE, MixerRecipeDisplay.all());
        List<class_3955> fireworkRecipes = new ArrayList<>();
        // Each display gives exactly two ingredients, field_8639 and the display's potion, with
        // display.output() as the result; the recipes exist only for JEI to list.
        for (GodolkinFireworkDisplays.Display display : GodolkinFireworkDisplays.all()) {
            class_2371<class_1856> ingredients = class_2371.method_10211();
            ingredients.add(class_1856.method_8091(class_1802.field_8639));
            ingredients.add(class_1856.method_8101(display.potion()));
            // The recipe id path is built from display.id(), so every display needs a distinct id
            // to get a distinct recipe id.
            fireworkRecipes.add(new class_1867(TheBoysMod.id("jei/godolkin_firework/" + display.id()), "",
                    class_7710.field_40251, display.output(), ingredients));
        }
        registration.addRecipes(RecipeTypes.CRAFTING, fireworkRecipes);
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // Removal happens once the runtime is ready, after all recipes above have been registered.
        jeiRuntime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK,
                GodolkinFireworkDisplays.legacyLongPotions());
    }
}
