/*
 * For entities that DeepManager.isControlled reports as controlled, the returned warmup time is
 * scaled by guardianWarmupMultiplier from the current DeepConfig. All other elder guardians keep
 * the vanilla value.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.deep.DeepConfig;
import lorvalin.compoundv.deep.DeepManager;

import net.minecraft.class_1297;
import net.minecraft.class_1550;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1550.class)
public abstract class ElderGuardianEntityMixin {
    @Inject(method = "getWarmupTime", at = @At("RETURN"), cancellable = true)
    private void compoundv$deepElderGuardianWarmup(CallbackInfoReturnable<Integer> callbackInfo) {
        if (!DeepManager.isControlled((class_1297) (Object) this)) {
            return;
        }
        int base = callbackInfo.getReturnValueI();
        // The result is rounded and never below 1. For example, base 10 with multiplier 0.04 gives
        // 0.4, which rounds to 0 and is raised to 1.
        callbackInfo.setReturnValue(Math.max(1, Math.round(base * (float) DeepConfig.current().guardianWarmupMultiplier)));
    }
}
