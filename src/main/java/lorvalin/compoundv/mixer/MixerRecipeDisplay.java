/*
 * Describes each mixer recipe as a record holding an identifier, a liquid stack, an ingredient
 * stack and a list of output stacks, and builds the full list of them in all(). The compact
 * constructor and each accessor pass the stacks through method_7972, so callers work with the
 * result of that call rather than the stored values. all() gathers several kinds of entry: fixed
 * chemistry entries, one entry per ModBrewing.customRecipes() element, and syringe-filling
 * entries. Every entry gets an identifier under the mixer/ path prefix.
 */
package lorvalin.compoundv.mixer;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.brewing.ModBrewing;
import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.potion.ModPotions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1842;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_2960;

public record MixerRecipeDisplay(
        class_2960 id,
        class_1799 liquid,
        class_1799 ingredient,
        List<class_1799> outputs
) {
    /**
     * Runs the incoming liquid, the ingredient and each output through method_7972 before storing
     * them, and Stream.toList makes the stored outputs list unmodifiable.
     */
    public MixerRecipeDisplay {
        liquid = liquid.method_7972();
        ingredient = ingredient.method_7972();
        outputs = outputs.stream().map(class_1799::method_7972).toList();
    }

    public class_1799 liquid() {
        return liquid.method_7972();
    }

    public class_1799 ingredient() {
        return ingredient.method_7972();
    }

    /**
     * Builds a new list on every call, mapping each stored output through method_7972 again, so
     * repeated calls return separate lists.
     */
    public List<class_1799> outputs() {
        return outputs.stream().map(class_1799::method_7972).toList();
    }

    /**
     * The result keeps insertion order: two fixed potion steps, the custom brewing recipes in the
     * order ModBrewing yields them, two immunoblocker steps, and then five syringe entries.
     * List.copyOf returns an unmodifiable list.
     */
    public static List<MixerRecipeDisplay> all() {
        List<MixerRecipeDisplay> displays = new ArrayList<>();
        displays.add(chemistry(
                "awkward",
                potion(class_1847.field_8991),
                new class_1799(class_1802.field_8790),
                List.of(potion(class_1847.field_8999))
        ));
        displays.add(chemistry(
                "godolkin_virus",
                potion(class_1847.field_8999),
                new class_1799(ModItems.HORRIBLE_LOOKING_MIXTURE),
                List.of(potion(ModPotions.GODOLKIN_VIRUS))
        ));
        // Custom recipe ids go through chemistry, so they get the same mixer/ prefix as the fixed
        // entries.
        for (ModBrewing.CustomRecipe recipe : ModBrewing.customRecipes()) {
            displays.add(chemistry(recipe.id(), recipe.inputDisplay(), recipe.ingredientDisplay(), recipe.outputDisplays()));
        }
        displays.add(chemistry(
                "standard_immunoblocker",
                potion(class_1847.field_8999),
                new class_1799(class_1802.field_8463),
                List.of(new class_1799(ModItems.STANDARD_GRADE_IMMUNOBLOCKER))
        ));
        displays.add(chemistry(
                "military_immunoblocker",
                new class_1799(ModItems.STANDARD_GRADE_IMMUNOBLOCKER),
                new class_1799(class_1802.field_8367),
                List.of(new class_1799(ModItems.MILITARY_GRADE_IMMUNOBLOCKER))
        ));
        addSyringe(displays, "compound_v", ModItems.COMPOUND_V, ModItems.COMPOUND_V_SYRINGE);
        addSyringe(displays, "compound_v24", ModItems.COMPOUND_V24, ModItems.COMPOUND_V24_SYRINGE);
        addSyringe(displays, "v_one", ModItems.V_ONE, ModItems.V_ONE_SYRINGE);
        addSyringe(displays, "ruined_v", ModItems.RUINED_V_SAMPLE, ModItems.RUINED_V_SYRINGE);
        addSyringe(displays, "anti_v", ModItems.ANTI_V, ModItems.ANTI_V_SYRINGE);
        return List.copyOf(displays);
    }

    /**
     * Prefixes the id with mixer/, so "awkward" becomes TheBoysMod.id("mixer/awkward").
     */
    private static MixerRecipeDisplay chemistry(String id, class_1799 liquid, class_1799 ingredient, List<class_1799> outputs) {
        return new MixerRecipeDisplay(TheBoysMod.id("mixer/" + id), liquid, ingredient, outputs);
    }

    /**
     * Syringe entries use the prefix mixer/syringe_, so "anti_v" becomes mixer/syringe_anti_v. The
     * ingredient is always ModItems.EMPTY_SYRINGE, and there is exactly one output.
     */
    private static void addSyringe(List<MixerRecipeDisplay> displays, String id, class_1792 liquid, class_1792 syringe) {
        displays.add(new MixerRecipeDisplay(
                TheBoysMod.id("mixer/syringe_" + id),
                new class_1799(liquid),
                new class_1799(ModItems.EMPTY_SYRINGE),
                List.of(new class_1799(syringe))
        ));
    }

    /**
     * Builds a class_1802.field_8574 stack carrying the given potion through
     * class_1844.method_8061; MixerRecipes has an identical helper.
     */
    private static class_1799 potion(class_1842 potion) {
        return class_1844.method_8061(new class_1799(class_1802.field_8574), potion);
    }
}
