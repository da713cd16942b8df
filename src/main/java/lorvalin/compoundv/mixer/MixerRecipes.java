/*
 * Decides what the mixer accepts and produces: which stacks count as ingredients or liquids,
 * whether a liquid and ingredient item form a recipe, and what that pair yields. matches and craft
 * test the same four fixed pairs in the same order and then defer to ModBrewing. A new fixed
 * recipe therefore has to be added to both, and also to MixerRecipeDisplay if it should be listed.
 * The remaining helpers map liquids to syringe results and to the container handed back when a
 * liquid is deposited, and they decide which liquids may share one basin.
 */
package lorvalin.compoundv.mixer;

import lorvalin.compoundv.brewing.ModBrewing;
import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.potion.ModPotions;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1842;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_1937;

public final class MixerRecipes {
    private MixerRecipes() {
    }

    /**
     * Only the item is tested here, with no potion check. A stack can therefore count as an
     * ingredient while matches still rejects it for the current liquid.
     */
    public static boolean isIngredient(class_1799 stack) {
        return stack.method_31574(class_1802.field_8790)
                || stack.method_31574(class_1802.field_8463)
                || stack.method_31574(class_1802.field_8367)
                || ModBrewing.isCustomIngredient(stack);
    }

    /**
     * Each fixed pair needs both the exact ingredient item and the right liquid. For example,
     * field_8463 with a field_8999 potion matches, but field_8463 with a field_8991 potion falls
     * through to ModBrewing.matchesCustomRecipe.
     */
    public static boolean matches(class_1799 liquid, class_1792 ingredient) {
        if (ingredient == class_1802.field_8790 && isPotion(liquid, class_1847.field_8991)) {
            return true;
        }
        if (ingredient == ModItems.HORRIBLE_LOOKING_MIXTURE && isPotion(liquid, class_1847.field_8999)) {
            return true;
        }
        if (ingredient == class_1802.field_8463 && isPotion(liquid, class_1847.field_8999)) {
            return true;
        }
        if (ingredient == class_1802.field_8367 && liquid.method_31574(ModItems.STANDARD_GRADE_IMMUNOBLOCKER)) {
            return true;
        }
        return ModBrewing.matchesCustomRecipe(liquid, ingredient);
    }

    /**
     * Uses default chances of 0.4 for compoundVSuccessChance and 0.0 for vOneReplacementChance;
     * these values are only passed along on the ModBrewing path.
     */
    public static class_1799 craft(class_1799 liquid, class_1792 ingredient, class_1937 world) {
        return craft(liquid, ingredient, world, 0.4F, 0.0D);
    }

    /**
     * Fixed pairs return new stacks and never read world or either chance. Any other pair goes to
     * ModBrewing.craftCustomRecipe, and its result is returned unchanged.
     */
    public static class_1799 craft(class_1799 liquid, class_1792 ingredient, class_1937 world, double compoundVSuccessChance, double vOneReplacementChance) {
        if (ingredient == class_1802.field_8790 && isPotion(liquid, class_1847.field_8991)) {
            return potion(class_1847.field_8999);
        }
        if (ingredient == ModItems.HORRIBLE_LOOKING_MIXTURE && isPotion(liquid, class_1847.field_8999)) {
            return potion(ModPotions.GODOLKIN_VIRUS);
        }
        if (ingredient == class_1802.field_8463 && isPotion(liquid, class_1847.field_8999)) {
            return new class_1799(ModItems.STANDARD_GRADE_IMMUNOBLOCKER);
        }
        if (ingredient == class_1802.field_8367 && liquid.method_31574(ModItems.STANDARD_GRADE_IMMUNOBLOCKER)) {
            return new class_1799(ModItems.MILITARY_GRADE_IMMUNOBLOCKER);
        }
        return ModBrewing.craftCustomRecipe(liquid, ingredient, world, compoundVSuccessChance, vOneReplacementChance);
    }

    /**
     * A field_8574 stack is accepted only when it carries one of three potions, checked by
     * identity. Any other stack must be one of the seven listed mod items.
     */
    public static boolean isSupportedLiquid(class_1799 stack) {
        if (stack.method_31574(class_1802.field_8574)) {
            class_1842 potion = class_1844.method_8063(stack);
            return potion == class_1847.field_8991 || potion == class_1847.field_8999 || potion == ModPotions.GODOLKIN_VIRUS;
        }
        return stack.method_31574(ModItems.COMPOUND_V24)
                || stack.method_31574(ModItems.V_BASE)
                || stack.method_31574(ModItems.COMPOUND_V)
                || stack.method_31574(ModItems.RUINED_V_SAMPLE)
                || stack.method_31574(ModItems.ANTI_V)
                || stack.method_31574(ModItems.V_ONE)
                || stack.method_31574(ModItems.STANDARD_GRADE_IMMUNOBLOCKER);
    }

    /**
     * An empty basin accepts any stack, as does a basin whose stack method_31577 finds equal to
     * the incoming one; every other pairing depends on isCompoundOutcome.
     */
    public static boolean canShareBasin(class_1799 existing, class_1799 incoming) {
        if (existing.method_7960() || class_1799.method_31577(existing, incoming)) {
            return true;
        }

        // Different compound outcomes (Compound V, ruined V, V-One) may share one basin.
        return isCompoundOutcome(existing) && isCompoundOutcome(incoming);
    }

    /**
     * Each V liquid maps to its own syringe item, and the two immunoblocker grades map to a new
     * stack of themselves. Anything else yields the shared constant class_1799.field_8037.
     */
    public static class_1799 syringeFor(class_1799 liquid) {
        if (liquid.method_31574(ModItems.COMPOUND_V)) {
            return new class_1799(ModItems.COMPOUND_V_SYRINGE);
        }
        if (liquid.method_31574(ModItems.COMPOUND_V24)) {
            return new class_1799(ModItems.COMPOUND_V24_SYRINGE);
        }
        if (liquid.method_31574(ModItems.V_ONE)) {
            return new class_1799(ModItems.V_ONE_SYRINGE);
        }
        if (liquid.method_31574(ModItems.RUINED_V_SAMPLE)) {
            return new class_1799(ModItems.RUINED_V_SYRINGE);
        }
        if (liquid.method_31574(ModItems.ANTI_V)) {
            return new class_1799(ModItems.ANTI_V_SYRINGE);
        }
        if (liquid.method_31574(ModItems.STANDARD_GRADE_IMMUNOBLOCKER)) {
            return new class_1799(ModItems.STANDARD_GRADE_IMMUNOBLOCKER);
        }
        if (liquid.method_31574(ModItems.MILITARY_GRADE_IMMUNOBLOCKER)) {
            return new class_1799(ModItems.MILITARY_GRADE_IMMUNOBLOCKER);
        }
        return class_1799.field_8037;
    }

    /**
     * Depositing ModItems.STANDARD_GRADE_IMMUNOBLOCKER gives back ModItems.EMPTY_SYRINGE; every
     * other liquid gives back a class_1802.field_8469 stack.
     */
    public static class_1799 containerForDepositedLiquid(class_1799 liquid) {
        return liquid.method_31574(ModItems.STANDARD_GRADE_IMMUNOBLOCKER) ? new class_1799(ModItems.EMPTY_SYRINGE) : new class_1799(class_1802.field_8469);
    }

    /**
     * True only for the standard and military immunoblocker grades.
     */
    public static boolean requiresSyringe(class_1799 output) {
        return output.method_31574(ModItems.STANDARD_GRADE_IMMUNOBLOCKER) || output.method_31574(ModItems.MILITARY_GRADE_IMMUNOBLOCKER);
    }

    /**
     * Covers only COMPOUND_V, RUINED_V_SAMPLE and V_ONE, so COMPOUND_V24 and ANTI_V can share a
     * basin only with an equal stack.
     */
    private static boolean isCompoundOutcome(class_1799 stack) {
        return stack.method_31574(ModItems.COMPOUND_V) || stack.method_31574(ModItems.RUINED_V_SAMPLE) || stack.method_31574(ModItems.V_ONE);
    }

    /**
     * Needs both the field_8574 item and the exact potion instance, compared with ==.
     */
    private static boolean isPotion(class_1799 stack, class_1842 potion) {
        return stack.method_31574(class_1802.field_8574) && class_1844.method_8063(stack) == potion;
    }

    private static class_1799 potion(class_1842 potion) {
        return class_1844.method_8061(new class_1799(class_1802.field_8574), potion);
    }
}
