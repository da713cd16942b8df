/*
 * Tilts the whole rendered player while any of the three flight checks is true, appending a
 * rotation after the target's setupTransforms has built its transforms. The tilt angle follows the
 * player's pitch, so the body lines up with the look direction.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.client.stormfront.StormfrontClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_7833;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rotates the player for prone-style flight (Stormfront, laser vision flight, Starlight flight).
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class StormfrontFlightRenderMixin {
   
   /**
    * Height of the rotation pivot; the translate, rotate and translate-back steps below turn the
    * model about this point instead of the matrix origin.
    */
   private static final double FLIGHT_RENDER_PIVOT_Y = 0.3;
   
   @Inject(method = "setupTransforms(Lnet/minecraft/client/network/AbstractClientPlayerEntity;Lnet/minecraft/client/util/math/MatrixStack;FFF)V", at = @At("TAIL"))
   private void compoundv$rotateStormfrontFlight(class_742 player, class_4587 matrices, float animationProgress, float bodyYaw, float tickDelta, CallbackInfo callbackInfo) {
      if (!StormfrontClient.isLightningSprinting(player) && !LaserVisionClient.isLaserFlying(player) && !StarlightClient.isStarlightFlying(player)) {
         return;
      }
      
      // Pitch is taken with tickDelta so the tilt can change smoothly between ticks.
      float pitch = player.method_5695(tickDelta);
      matrices.method_22904(0.0, FLIGHT_RENDER_PIVOT_Y, 0.0);
      // At pitch 0 the rotation is -90 degrees; pitch 30 gives -120, and pitch -30 gives -60.
      matrices.method_22907(class_7833.field_40714.rotationDegrees(-90.0F - pitch));
      matrices.method_22904(0.0, -FLIGHT_RENDER_PIVOT_Y, 0.0);
   }
}
