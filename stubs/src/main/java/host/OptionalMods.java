// Example host: at client start, calls the entrypoints that LambDynamicLights, REI and JEI call, as those mods do.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import dev.lambdaurora.lambdynlights.LambDynLights;
import me.shedaniel.rei.api.client.registry.display.DisplayCategory;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.impl.client.ReiRegistries;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.library.JeiRegistries;
import net.minecraft.class_1799;
import net.minecraft.class_7923;

/** The three mods' stand-ins as the host runs them; each prints what its viewer holds, one line per recipe viewer. */
public final class OptionalMods {
    private static LambDynLights dynamicLights;
    private static ReiRegistries rei;
    private static JeiRegistries jei;

    private OptionalMods() {
    }

    /** Creates each mod's entrypoints (through the host's entrypoint lookup) and calls them. */
    @SuppressWarnings("unchecked")
    static void start(Function<String, List<Object>> entrypoints) {
        dynamicLights = new LambDynLights();
        dynamicLights.initialize((List) entrypoints.apply("lambdynlights:initializer"));
        rei = new ReiRegistries();
        rei.reload((List) entrypoints.apply("rei_client"));
        jei = new JeiRegistries();
        jei.load((List) entrypoints.apply("jei_mod_plugin"));
        System.out.println(reiLine());
        System.out.println(jeiLine());
    }

    public static LambDynLights dynamicLights() {
        return dynamicLights;
    }

    public static ReiRegistries rei() {
        return rei;
    }

    public static JeiRegistries jei() {
        return jei;
    }

    /** REI: each category with its title, workstations and display count, then the hidden entries. */
    private static String reiLine() {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<CategoryIdentifier<?>, DisplayCategory<?>> category : rei.categories().entrySet()) {
            List<String> stations = rei.workstations(category.getKey()).stream()
                    .map(station -> station.getValue() instanceof class_1799 stack ? class_7923.field_41178.method_10221(stack.method_7909()).toString() : "?")
                    .toList();
            parts.add(category.getKey() + " (" + category.getValue().getTitle().getString() + ", workstations " + stations + ") "
                    + rei.displays().getOrDefault(category.getKey(), List.of()).size() + " displays");
        }
        for (Map.Entry<CategoryIdentifier<?>, List<Display>> displays : rei.displays().entrySet()) {
            if (!rei.categories().containsKey(displays.getKey())) parts.add(displays.getKey() + " " + displays.getValue().size() + " displays");
        }
        return "REI: " + String.join(", ", parts) + "; " + rei.hiddenEntries().size() + " entries hidden";
    }

    /** JEI: each category with its title, catalysts and recipe count, then the ingredients removed at runtime. */
    private static String jeiLine() {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<RecipeType<?>, IRecipeCategory<?>> category : jei.categories().entrySet()) {
            List<String> catalysts = jei.catalysts(category.getKey()).stream()
                    .map(catalyst -> class_7923.field_41178.method_10221(catalyst.method_8389()).toString())
                    .toList();
            parts.add(category.getKey().getUid() + " (" + category.getValue().getTitle().getString() + ", catalysts " + catalysts + ") "
                    + jei.recipes().getOrDefault(category.getKey(), List.of()).size() + " recipes");
        }
        for (Map.Entry<RecipeType<?>, List<Object>> recipes : jei.recipes().entrySet()) {
            if (!jei.categories().containsKey(recipes.getKey())) parts.add(recipes.getKey().getUid() + " " + recipes.getValue().size() + " recipes");
        }
        return "JEI: " + String.join(", ", parts) + "; " + jei.removedIngredients().size() + " ingredients removed";
    }
}
