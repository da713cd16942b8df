/*
 * Extends the brewing screen's potion slot so COMPOUND_V24 and V_BASE stacks are accepted. The
 * same item test is applied to both the static matches check and the per-slot canInsert check,
 * which keeps the two in agreement. Every other stack falls through to the vanilla result.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.item.ModItems;

import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.screen.BrewingStandScreenHandler$PotionSlot")
public abstract class BrewingStandPotionSlotMixin {
    @Inject(method = "matches", at = @At("HEAD"), cancellable = true)
    private static void compoundv$matches(class_1799 stack, CallbackInfoReturnable<Boolean> cir) {
        if (stack.method_31574(ModItems.COMPOUND_V24) || stack.method_31574(ModItems.V_BASE)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "canInsert", at = @At("HEAD"), cancellable = true)
    private void compoundv$canInsert(class_1799 stack, CallbackInfoReturnable<Boolean> cir) {
        if (stack.method_31574(ModItems.COMPOUND_V24) || stack.method_31574(ModItems.V_BASE)) {
            cir.setReturnValue(true);
        }
    }
}
