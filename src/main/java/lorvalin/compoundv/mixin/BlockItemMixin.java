/*
 * Runs at the end of the block-placing "place" method and passes the player, the context position
 * and this item's block to SeaReputationManager.onConduitBlockPlaced. No block type is checked
 * here, so every placement that meets both guards reaches the manager.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.deep.SeaReputationManager;

import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1747.class)
public abstract class BlockItemMixin {
    @Inject(method = "place", at = @At("RETURN"))
    private void compoundv$trackConduitActivation(class_1750 context, CallbackInfoReturnable<class_1269> callbackInfo) {
        // Placements whose returned result fails this check stop here, so only completed
        // placements are reported.
        if (!callbackInfo.getReturnValue().method_23665()) {
            return;
        }
        if (!(context.method_8036() instanceof class_3222 player)) {
            return;
        }

        SeaReputationManager.onConduitBlockPlaced(player, context.method_8037(), ((class_1747) (Object) this).method_7711());
    }
}
