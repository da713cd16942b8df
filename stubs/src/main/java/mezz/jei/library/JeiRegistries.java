// Stand-in for JEI's plugin loader and runtime: keep the categories, catalysts, recipes and removed ingredients the plugins register.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.class_1799;
import net.minecraft.class_1935;

/**
 * Records what plugins register without showing anything, and serves as JEI's runtime, helpers and
 * ingredient manager all at once.
 */
public final class JeiRegistries implements IRecipeCategoryRegistration, IRecipeCatalystRegistration, IRecipeRegistration,
        IJeiHelpers, IGuiHelper, IJeiRuntime, IIngredientManager {
    private final Map<RecipeType<?>, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<class_1935>> catalysts = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    private final List<Object> removed = new ArrayList<>();

    /** Calls each plugin's registration, one stage for every plugin before the next, then hands them the runtime. */
    public void load(List<IModPlugin> plugins) {
        plugins.forEach(plugin -> plugin.registerCategories(this));
        plugins.forEach(plugin -> plugin.registerRecipes(this));
        plugins.forEach(plugin -> plugin.registerRecipeCatalysts(this));
        plugins.forEach(plugin -> plugin.onRuntimeAvailable(this));
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IGuiHelper getGuiHelper() {
        return this;
    }

    /**
     * Ignores the stack and returns a drawable that draws nothing, unlike JEI, whose drawable
     * renders the item.
     */
    @Override
    public IDrawable createDrawableItemStack(class_1799 stack) {
        return new IDrawable() {
        };
    }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
        for (IRecipeCategory<?> category : recipeCategories) categories.put(category.getRecipeType(), category);
    }

    @Override
    public void addRecipeCatalyst(class_1935 ingredient, RecipeType<?>... recipeTypes) {
        for (RecipeType<?> type : recipeTypes) catalysts.computeIfAbsent(type, ignored -> new ArrayList<>()).add(ingredient);
    }

    @Override
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> recipeList) {
        recipes.computeIfAbsent(recipeType, ignored -> new ArrayList<>()).addAll(recipeList);
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return this;
    }

    /**
     * Ignores the type and only records the ingredients, unlike JEI, which takes them out of its
     * shown ingredient list.
     */
    @Override
    public <V> void removeIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients) {
        removed.addAll(ingredients);
    }

    public Map<RecipeType<?>, IRecipeCategory<?>> categories() {
        return categories;
    }

    public List<class_1935> catalysts(RecipeType<?> type) {
        return catalysts.getOrDefault(type, List.of());
    }

    /** The recipes by type, in the order of their first recipe. */
    public Map<RecipeType<?>, List<Object>> recipes() {
        return recipes;
    }

    public List<Object> removedIngredients() {
        return removed;
    }
}
