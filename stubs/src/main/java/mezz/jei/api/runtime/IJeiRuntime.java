// Stand-in for JEI's IJeiRuntime: JEI once it is running.
package mezz.jei.api.runtime;

public interface IJeiRuntime {
    IIngredientManager getIngredientManager();
}
