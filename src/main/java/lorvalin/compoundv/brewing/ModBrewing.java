/*
 * Defines the mod's brewing transformations. One is registered with the game in register, while
 * four custom recipes sit in a fixed list that matchesCustomRecipe and craftCustomRecipe both walk
 * through matches. CustomRecipe holds display stacks and a RecipeKind, but matching and output
 * selection switch on the kind alone, not on the stored stacks. Only the COMPOUND_V kind is
 * random: it rolls against the world's random source and yields RUINED_V_SAMPLE, V_ONE or
 * COMPOUND_V.
 */
package lorvalin.compoundv.brewing;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.potion.ModPotions;

import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1842;
import net.minecraft.class_1844;
import net.minecraft.class_1845;
import net.minecraft.class_1847;
import net.minecraft.class_1937;

public final class ModBrewing {
    /**
     * This is the default success chance for the COMPOUND_V recipe, used by the three-argument
     * craftCustomRecipe. A first roll below 0.40 counts as success.
     */
    public static final float V_BASE_SUCCESS_CHANCE = 0.40f;

    public record CustomRecipe(
        String id,
        class_1799 inputDisplay,
        class_1799 ingredientDisplay,
        List<class_1799> outputDisplays,
        RecipeKind kind
    ) {
        /**
         * The compact constructor and the three accessor overrides all route stacks through
         * method_7972, both when storing and again on every read.
         */
        public CustomRecipe {
            inputDisplay = inputDisplay.method_7972();
            ingredientDisplay = ingredientDisplay.method_7972();
            outputDisplays = outputDisplays.stream().map(class_1799::method_7972).toList();
        }

        public class_1799 inputDisplay() {
            return inputDisplay.method_7972();
        }

        public class_1799 ingredientDisplay() {
            return ingredientDisplay.method_7972();
        }

        public List<class_1799> outputDisplays() {
            return outputDisplays.stream().map(class_1799::method_7972).toList();
        }
    }

    /**
     * Each constant has its own branch in matches and in craftCustomRecipe. Both are exhaustive
     * switch expressions with no default, so adding a kind fails to compile until both are
     * extended.
     */
    public enum RecipeKind {
        COMPOUND_V24,
        ANTI_V,
        V_BASE,
        COMPOUND_V
    }

    /**
     * Recipes are tried in this order, and the first match decides the output.
     */
    private static final List<CustomRecipe> CUSTOM_RECIPES = List.of(
        new CustomRecipe(
            "compound_v24",
            potion(class_1847.field_8999),
            new class_1799(ModItems.COMPOUND_CATALYST),
            List.of(new class_1799(ModItems.COMPOUND_V24)),
            RecipeKind.COMPOUND_V24
        ),
        new CustomRecipe(
            "anti_v",
            potion(class_1847.field_8999),
            new class_1799(class_1802.field_17515),
            List.of(new class_1799(ModItems.ANTI_V)),
            RecipeKind.ANTI_V
        ),
        new CustomRecipe(
            "v_base",
            new class_1799(ModItems.COMPOUND_V24),
            new class_1799(class_1802.field_8137),
            List.of(new class_1799(ModItems.V_BASE)),
            RecipeKind.V_BASE
        ),
        new CustomRecipe(
            "compound_v",
            new class_1799(ModItems.V_BASE),
            new class_1799(ModItems.PRIME_GENETIC_FORMULA),
            List.of(new class_1799(ModItems.COMPOUND_V), new class_1799(ModItems.RUINED_V_SAMPLE)),
            RecipeKind.COMPOUND_V
        )
    );

    private ModBrewing() {
    }

    /**
     * Only the mixture recipe is registered with the game, through class_1845.method_8074. The
     * four CUSTOM_RECIPES entries are not registered here and work through this class's matching
     * methods instead.
     */
    public static void register() {
        class_1845.method_8074(
            class_1847.field_8999,
            ModItems.HORRIBLE_LOOKING_MIXTURE,
            ModPotions.GODOLKIN_VIRUS
        );

        TheBoysMod.LOGGER.info(
            "Registering Compound V brewing rules for {}.",
            "compoundv"
        );
    }

    public static List<CustomRecipe> customRecipes() {
        return CUSTOM_RECIPES;
    }

    /**
     * Returns {@code true} when the given stack is an ingredient of one of the
     * mod's brewing recipes.
     */
    public static boolean isCustomIngredient(class_1799 stack) {
        // This check also includes the mixture item, which has no CUSTOM_RECIPES entry and is
        // brewed through the registered recipe, so it accepts more ingredients than
        // matchesCustomRecipe does.
        return stack.method_31574(ModItems.COMPOUND_CATALYST)
            || stack.method_31574(ModItems.HORRIBLE_LOOKING_MIXTURE)
            || stack.method_31574(ModItems.PRIME_GENETIC_FORMULA)
            || stack.method_31574(class_1802.field_17515)
            || stack.method_31574(class_1802.field_8137);
    }

    public static boolean matchesCustomRecipe(class_1799 input, class_1792 ingredient) {
        // An empty input never matches, whatever the ingredient.
        if (input.method_7960()) {
            return false;
        }

        return CUSTOM_RECIPES.stream()
            .anyMatch(recipe -> matches(recipe.kind(), input, ingredient));
    }

    /**
     * Returns the product for the matched recipe, or an empty stack when no
     * Compound V recipe matches the (input, ingredient) pair.
     */
    public static class_1799 craftCustomRecipe(class_1799 input, class_1792 ingredient, class_1937 world) {
        // Uses V_BASE_SUCCESS_CHANCE and a replacement chance of 0.00. With that value the V_ONE
        // branch is taken only when a roll from method_43058 comes out below zero.
        return craftCustomRecipe(input, ingredient, world, V_BASE_SUCCESS_CHANCE, 0.00);
    }

    /**
     * Variant that takes explicit Compound V success and V-One replacement
     * probabilities.
     */
    public static class_1799 craftCustomRecipe(
        class_1799 input,
        class_1792 ingredient,
        class_1937 world,
        double compoundVSuccessChance,
        double vOneReplacementChance
    ) {
        // Empty input returns class_1799.field_8037, the same value returned when no recipe
        // matches, so callers cannot tell the two cases apart.
        if (input.method_7960()) {
            return class_1799.field_8037;
        }

        for (CustomRecipe recipe : CUSTOM_RECIPES) {
            if (!matches(recipe.kind(), input, ingredient)) {
                continue;
            }

            return switch (recipe.kind()) {
                case COMPOUND_V24 -> new class_1799(ModItems.COMPOUND_V24);
                case ANTI_V -> new class_1799(ModItems.ANTI_V);
                case V_BASE -> new class_1799(ModItems.V_BASE);
                // Two separate rolls are taken. A first roll at or above the success chance gives
                // RUINED_V_SAMPLE; otherwise a second roll below vOneReplacementChance gives
                // V_ONE, and any other second roll gives COMPOUND_V. With chances 0.40 and 0.25: a
                // first roll of 0.55 gives the ruined sample, 0.10 then 0.20 gives V_ONE, and 0.10
                // then 0.70 gives COMPOUND_V.
                case COMPOUND_V -> world.method_8409().method_43058() >= compoundVSuccessChance
                    ? new class_1799(ModItems.RUINED_V_SAMPLE)
                    : world.method_8409().method_43058() < vOneReplacementChance
                        ? new class_1799(ModItems.V_ONE)
                        : new class_1799(ModItems.COMPOUND_V);
            };
        }

        return class_1799.field_8037;
    }

    /**
     * Each kind ignores the recipe's stored display stacks. It compares the ingredient by identity
     * and checks the input's item, and the two potion-based kinds also require
     * class_1847.field_8999 through isPotion.
     */
    private static boolean matches(RecipeKind kind, class_1799 input, class_1792 ingredient) {
        return switch (kind) {
            case COMPOUND_V24 -> ingredient == ModItems.COMPOUND_CATALYST && isPotion(input, class_1847.field_8999);
            case ANTI_V -> ingredient == class_1802.field_17515 && isPotion(input, class_1847.field_8999);
            case V_BASE -> ingredient == class_1802.field_8137 && input.method_31574(ModItems.COMPOUND_V24);
            case COMPOUND_V -> ingredient == ModItems.PRIME_GENETIC_FORMULA && input.method_31574(ModItems.V_BASE);
        };
    }

    /**
     * Builds the display input for the first two recipes: a class_1802.field_8574 stack given the
     * potion through class_1844.method_8061.
     */
    private static class_1799 potion(class_1842 potion) {
        return class_1844.method_8061(new class_1799(class_1802.field_8574), potion);
    }

    /**
     * Both the item and the attached potion must match, so the right potion on another item, or
     * another potion on the right item, is rejected.
     */
    private static boolean isPotion(class_1799 stack, class_1842 potion) {
        return stack.method_31574(class_1802.field_8574) && class_1844.method_8063(stack) == potion;
    }
}
