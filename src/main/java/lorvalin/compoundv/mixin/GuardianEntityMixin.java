/*
 * Changes the value returned by getWarmupTime for entities that DeepManager reports as controlled,
 * scaling it by the configured guardianWarmupMultiplier. Other entities keep the vanilla value.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.deep.DeepConfig;
import lorvalin.compoundv.deep.DeepManager;

import net.minecraft.class_1297;
import net.minecraft.class_1577;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1577.class)
public abstract class GuardianEntityMixin {
    @Inject(method = "getWarmupTime", at = @At("RETURN"), cancellable = true)
    private void compoundv$deepGuardianWarmup(CallbackInfoReturnable<Integer> callback) {
        if (DeepManager.isControlled((class_1297) (Object) this)) {
            // The result is rounded and floored at 1. For example, a warmup of 80 with multiplier
            // 0.5 gives 40, and a multiplier of 0 still gives 1.
            callback.setReturnValue(Math.max(1, Math.round(callback.getReturnValue()
                    * (float) DeepConfig.current().guardianWarmupMultiplier)));
        }
    }
}
