/*
 * Makes client-side stealth decoy entities report themselves as not collidable, so they don't
 * physically block or push the local player. Every other entity keeps its normal result.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.stealth.StealthDecoyClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1297.class)
public abstract class StealthDecoyEntityMixin {
    /**
     * Both the named and the intermediary method name are listed with remap off and require 0, so
     * whichever exists is hooked and a missing one does not fail loading.
     */
    @Inject(method = {"isCollidable()Z", "method_30948()Z"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void compoundv$syntheticDecoysAreNotCollidable(CallbackInfoReturnable<Boolean> callbackInfo) {
        // Non-decoys fall through to the original method.
        if (StealthDecoyClient.isDecoy((class_1297) (Object) this)) {
            callbackInfo.setReturnValue(false);
        }
    }
}
