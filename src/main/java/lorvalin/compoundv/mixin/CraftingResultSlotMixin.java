/*
 * At the end of onTakeItem, after vanilla has finished handling the taken stack, the player and
 * the crafted stack go to BrewingGuidebookFactory.giveAfterCraft. Only players of the class_3222
 * type pass the check, and other player instances are ignored.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.brewing.BrewingGuidebookFactory;

import net.minecraft.class_1657;
import net.minecraft.class_1734;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1734.class)
public abstract class CraftingResultSlotMixin {
    @Inject(
            method = "onTakeItem",
            at = @At("TAIL")
    )
    private void compoundv$giveBrewingManual(class_1657 player, class_1799 stack, CallbackInfo ci) {
        if (player instanceof class_3222 serverPlayer) {
            BrewingGuidebookFactory.giveAfterCraft(serverPlayer, stack);
        }
    }
}
