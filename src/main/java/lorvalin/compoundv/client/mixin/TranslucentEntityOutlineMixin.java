/*
 * Forces the outline glow on for any entity flagged by the translucent scan, super hearing or
 * x-ray vision. It can only add outlines: unflagged entities fall through to the game's own
 * outline check.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.hearing.SuperHearingClient;
import lorvalin.compoundv.client.homelander.HomelanderXrayVision;
import lorvalin.compoundv.client.translucent.TranslucentClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class TranslucentEntityOutlineMixin {
    @Inject(method = "hasOutline", at = @At("HEAD"), cancellable = true)
    private void compoundv$showTranslucentScanOutline(class_1297 entity, CallbackInfoReturnable<Boolean> callbackInfo) {
        // The checks short-circuit in this order, so a later feature is not queried once an
        // earlier one claims the entity.
        if (TranslucentClient.hasEntityScanGlow(entity)
                || SuperHearingClient.isRenderingOutline(entity)
                || HomelanderXrayVision.isRenderingOutline(entity)) {
            callbackInfo.setReturnValue(true);
        }
    }
}
