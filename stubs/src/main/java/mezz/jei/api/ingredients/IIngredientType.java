// Stand-in for JEI's IIngredientType: a kind of ingredient JEI lists, such as item stacks.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
}
