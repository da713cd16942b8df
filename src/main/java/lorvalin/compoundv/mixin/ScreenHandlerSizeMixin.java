/*
 * Hooks every return from onSlotClick in any class_1703, including early ones.
 * EntitySizeManager.rejectForbiddenArmor checks the clicking player after each click, so armor
 * that EntitySizeManager rejects is handled right after the click.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.size.EntitySizeManager;

import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1713;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1703.class)
public abstract class ScreenHandlerSizeMixin {
    @Inject(method = "onSlotClick", at = @At("RETURN"))
    private void compoundv$rejectTinyTermiteArmorAfterClick(int slotIndex, int button, class_1713 actionType, class_1657 player, CallbackInfo ci) {
        EntitySizeManager.rejectForbiddenArmor(player);
    }
}
