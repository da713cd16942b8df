/*
 * Lets super-speed entities stand on fluid: when the shape context has an entity and
 * SuperSpeedPower.canSolidifyWaterFor accepts both fluid states, canWalkOnFluid returns true;
 * otherwise vanilla decides.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.power.type.SuperSpeedPower;

import net.minecraft.class_1297;
import net.minecraft.class_3610;
import net.minecraft.class_3727;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3727.class)
public abstract class EntityShapeContextMixin {
    @Inject(method = "canWalkOnFluid", at = @At("HEAD"), cancellable = true)
    private void compoundv$walkOnWater(class_3610 fluidAbove, class_3610 waterState,
                                       CallbackInfoReturnable<Boolean> callbackInfo) {
        // A context without an entity yields null, which leaves the decision to vanilla.
        class_1297 entity = ((class_3727) (Object) this).method_32480();
        if (entity != null && SuperSpeedPower.canSolidifyWaterFor(
                entity, fluidAbove, waterState)) {
            callbackInfo.setReturnValue(true);
        }
    }
}
