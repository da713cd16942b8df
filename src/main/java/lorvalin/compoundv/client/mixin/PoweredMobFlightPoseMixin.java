/*
 * Calls PoweredMobFlightPose.apply at the end of class_922's setupTransforms with the entity, the
 * partial tick and the same matrix stack, so its tilt is composed onto the transforms already
 * applied.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.flight.PoweredMobFlightPose;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tilts mobs that a flight power is carrying, on top of the base transforms.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public abstract class PoweredMobFlightPoseMixin {
    /**
     * At TAIL every base transform is already on the stack, so the added one follows them.
     */
    @Inject(method = "setupTransforms", at = @At("TAIL"))
    private void compoundv$tiltPoweredMobFlight(class_1309 entity, class_4587 matrices, float animationProgress, float bodyYaw, float tickDelta, CallbackInfo callback) {
        PoweredMobFlightPose.apply(entity, tickDelta, matrices);
    }
}
