/*
 * Tells JEI how to draw a mixer recipe: a 132 by 56 panel with a liquid slot, an ingredient slot
 * and an output slot. The category is titled by a translation key and uses the mixer item as its
 * icon. CompoundvJeiPlugin builds it with JEI's gui helper and registers recipes and the catalyst
 * under the same TYPE.
 */
package lorvalin.compoundv.client.jei;

import lorvalin.compoundv.mixer.MixerRecipeDisplay;
import lorvalin.compoundv.mixer.ModMixer;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public final class MixerJeiCategory implements IRecipeCategory<MixerRecipeDisplay> {
    /**
     * Shared key that ties category, catalyst and recipe list together; its namespace and path
     * must stay the same everywhere it is used.
     */
    public static final RecipeType<MixerRecipeDisplay> TYPE = RecipeType.create("compoundv", "mixer", MixerRecipeDisplay.class);

    private final IDrawable icon;

    public MixerJeiCategory(IGuiHelper guiHelper) {
        // The icon is built once from a new mixer stack and then reused for every draw.
        this.icon = guiHelper.createDrawableItemStack(new class_1799(ModMixer.ITEM));
    }

    @Override
    public RecipeType<MixerRecipeDisplay> getRecipeType() {
        return TYPE;
    }

    @Override
    public class_2561 getTitle() {
        return class_2561.method_43471("category.compoundv.mixer");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        // Width and height must cover the slot positions in setRecipe, whose right-most slot
        // starts at x 105 and all of whose slots sit at y 15.
        return 132;
    }

    @Override
    public int getHeight() {
        return 56;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, MixerRecipeDisplay recipe, IFocusGroup focuses) {
        // Liquid, ingredient and output are laid out left to right at x 9, 51 and 105; outputs is
        // a list, so one output slot can hold several possible results.
        builder.addInputSlot(9, 15).setStandardSlotBackground().addItemStack(recipe.liquid());
        builder.addInputSlot(51, 15).setStandardSlotBackground().addItemStack(recipe.ingredient());
        builder.addOutputSlot(105, 15).setOutputSlotBackground().addItemStacks(recipe.outputs());
    }

    @Override
    public class_2960 getRegistryName(MixerRecipeDisplay recipe) {
        // Returns the display's own id, so each recipe is named by its display's id.
        return recipe.id();
    }
}
