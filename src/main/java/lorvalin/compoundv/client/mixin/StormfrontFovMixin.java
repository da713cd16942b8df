/*
 * Shrinks the final field of view for the lightning charge zoom and the two rip effects by
 * multiplying their scales into the vanilla result. The scale can only narrow the view, never
 * widen it.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.blood.BloodManipulationClient;
import lorvalin.compoundv.client.butcher.ButcherClient;
import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.stormfront.StormfrontClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class StormfrontFovMixin {
    /**
     * The game client instance, used to reach the local player.
     */
    @Shadow @Final private class_310 field_4015;

    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void compoundv$applyStormfrontChargeZoom(class_4184 camera, float tickDelta, boolean changingFov, CallbackInfoReturnable<Double> callbackInfo) {
        // Bails out when dynamic FOV is off, when changingFov is false, when there is no player,
        // or when the camera is following another entity.
        if (!VisualEffectsConfig.get().dynamicFov || !changingFov || field_4015.field_1724 == null || camera.method_19331() != field_4015.field_1724) {
            return;
        }

        float zoom = StormfrontClient.lightningChargeFov(field_4015.field_1724, tickDelta);
        // Rip scales from the two effects multiply, so both active at 0.9 give 0.81.
        double scale = ButcherClient.ripFovScale();
        scale *= BloodManipulationClient.tendrilRipFovScale();
        // Only a negative charge value narrows the view, and the factor is clamped at 0.1. For
        // example, zoom -0.3 gives 0.7, while zoom -1.5 gives max(0.1, -0.5) = 0.1.
        if (zoom < 0.0F) {
            scale *= Math.max(0.1, 1.0 + zoom);
        }
        // Scales at or near 1 leave the vanilla value untouched. Otherwise a scale of 0.7 turns 70
        // into 49.
        if (scale < 0.9999) {
            callbackInfo.setReturnValue(callbackInfo.getReturnValue() * scale);
        }
    }
}
