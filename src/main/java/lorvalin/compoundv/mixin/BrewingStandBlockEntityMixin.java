/*
 * Lets the brewing stand brew this mod's recipes next to the vanilla ones. canCraft and craft both
 * ask compoundv$canCraftCustom, so a stand brews a custom recipe only while the same check that
 * allowed it still holds. When it does, craft writes the custom outputs itself and cancels
 * vanilla's craft. isValid widens slot filtering so the custom bottles and ingredients can be
 * inserted. Whenever the custom check fails, vanilla logic runs unchanged.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.brewing.ModBrewing;
import lorvalin.compoundv.item.ModItems;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2589;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2589.class)
public abstract class BrewingStandBlockEntityMixin {
    @Inject(method = "canCraft", at = @At("HEAD"), cancellable = true)
    private static void compoundv$canCraft(class_2371<class_1799> slots, CallbackInfoReturnable<Boolean> cir) {
        // This only ever forces true. When no custom recipe matches, vanilla's own canCraft still
        // runs and decides.
        if (compoundv$canCraftCustom(slots)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "craft", at = @At("HEAD"), cancellable = true)
    private static void compoundv$craft(class_1937 world, class_2338 pos, class_2371<class_1799> slots, CallbackInfo ci) {
        if (!compoundv$canCraftCustom(slots)) {
            return;
        }

        class_1799 ingredient = slots.get(3);
        class_1792 ingredientItem = ingredient.method_7909();
        // The formula path overwrites all three bottle slots, since canCraftCustom already
        // required V_BASE in each. Other ingredients keep any bottle whose output is empty. For
        // example, with one matching and two unrelated bottles, only the matching slot changes.
        if (ingredientItem == ModItems.PRIME_GENETIC_FORMULA) {
            for (int slot = 0; slot < 3; ++slot) {
                slots.set(slot, ModBrewing.craftCustomRecipe(slots.get(slot), ingredientItem, world));
            }
        } else {
            for (int slot = 0; slot < 3; ++slot) {
                class_1799 input = slots.get(slot);
                class_1799 output = ModBrewing.craftCustomRecipe(input, ingredientItem, world);
                if (!output.method_7960()) {
                    slots.set(slot, output);
                }
            }
        }

        // Exactly one ingredient is used per brew. Cancelling afterwards keeps vanilla's craft
        // from running again on the slots already replaced.
        ingredient.method_7934(1);
        world.method_20290(1035, pos, 0);
        ci.cancel();
    }

    @Inject(method = "isValid", at = @At("HEAD"), cancellable = true)
    private void compoundv$isValid(int slot, class_1799 stack, CallbackInfoReturnable<Boolean> cir) {
        // Slots 0–2 accept COMPOUND_V24 or V_BASE, and slot 3 accepts custom ingredients. Any
        // other case falls through to vanilla validation instead of being rejected.
        if (slot >= 0 && slot <= 2 && (stack.method_31574(ModItems.COMPOUND_V24) || stack.method_31574(ModItems.V_BASE))) {
            cir.setReturnValue(true);
        } else if (slot == 3 && ModBrewing.isCustomIngredient(stack)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * An empty slot 3 means no custom brew. PRIME_GENETIC_FORMULA needs V_BASE in all three bottle
     * slots. Any other ingredient needs only one bottle that matchesCustomRecipe accepts.
     */
    private static boolean compoundv$canCraftCustom(class_2371<class_1799> slots) {
        class_1799 ingredient = slots.get(3);
        if (ingredient.method_7960()) {
            return false;
        }
        class_1792 ingredientItem = ingredient.method_7909();
        if (ingredientItem == ModItems.PRIME_GENETIC_FORMULA) {
            return slots.get(0).method_31574(ModItems.V_BASE)
                    && slots.get(1).method_31574(ModItems.V_BASE)
                    && slots.get(2).method_31574(ModItems.V_BASE);
        }
        for (int slot = 0; slot < 3; ++slot) {
            if (ModBrewing.matchesCustomRecipe(slots.get(slot), ingredientItem)) {
                return true;
            }
        }
        return false;
    }
}
