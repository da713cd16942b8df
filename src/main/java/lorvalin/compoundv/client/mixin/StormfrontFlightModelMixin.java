/*
 * Overwrites limb angles on class_742 entities after the target's setAngles has run, using state
 * read from StormfrontClient, LaserVisionClient, StarlightClient, BlackNoirClient and
 * GraniteBlastClient. If any of the three flight checks is true, a fixed pose is applied.
 * Otherwise the other states are tried in a fixed order: blocking, stream, Absorb, Flash Charge,
 * then Granite charge. The first active state applies its pose and returns, so earlier states take
 * priority over later ones. Progress-based poses blend from the angles the target already computed
 * toward a goal pose, so zero progress leaves the pose unchanged.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.blacknoir.BlackNoirClient;
import lorvalin.compoundv.client.granite.GraniteBlastClient;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.client.stormfront.StormfrontClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_3532;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reposes biped limbs for flight, blocking, lightning stream, Absorb, Flash Charge and charged Granite Blast.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_572.class)
public abstract class StormfrontFlightModelMixin<T extends class_1309> {
   
   /**
    * Shadowed parts of the target model; the injection writes their angle fields directly,
    * replacing whatever the target's own setAngles left there.
    */
   @Shadow public class_630 field_3401;
   
   @Shadow public class_630 field_27433;
   
   @Shadow public class_630 field_3392;
   
   @Shadow public class_630 field_3397;
   
   @Shadow public class_630 field_3391;
   
   /**
    * Injected at TAIL so these writes come after the target's pose calculation within the same
    * call and are not overwritten by it.
    */
   @Inject(method = "setAngles(Lnet/minecraft/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
   private void compoundv$poseStormfrontFlight(T livingEntity, float limbSwing, float limbSwingAmount, float ageInTicks,
         float netHeadYaw, float headPitch, CallbackInfo callbackInfo) {
      // Any other entity type keeps the pose the target computed.
      if (!(livingEntity instanceof class_742 player)) {
         return;
      }
      
      if (!StormfrontClient.isLightningSprinting(player) && !LaserVisionClient.isLaserFlying(player) && !StarlightClient.isStarlightFlying(player)) {
         if (BlackNoirClient.isBlocking(player)) {
            // Blocking sets fixed angles with no blending and returns before the stream, Absorb
            // and charge poses are checked.
            field_3401.field_3654 = -0.78F;
            field_3401.field_3675 = -0.68F;
            field_3401.field_3674 = 0.08F;
            field_27433.field_3654 = -0.12F;
            field_27433.field_3675 = 0.12F;
            field_27433.field_3674 = -0.05F;
            return;
         }
         float stormfrontStream = StormfrontClient.streamPoseProgress(player, ageInTicks);
         if (stormfrontStream > 0.0F) {
            // Quadratic ease-out of the progress: 0.5 gives 1 - 0.25 = 0.75, so most of the motion
            // happens early, while 0 stays 0 and 1 stays 1.
            float ease = 1.0F - (1.0F - stormfrontStream) * (1.0F - stormfrontStream);
            // Small sine sway of up to ±0.035 added to the goal pitch while the stream pose is
            // active.
            float pulse = class_3532.method_15374(ageInTicks * 0.45F) * 0.035F;
            field_3401.field_3654 = class_3532.method_16439(ease, field_3401.field_3654, -1.52F + pulse);
            field_3401.field_3675 = class_3532.method_16439(ease, field_3401.field_3675, -0.16F);
            field_3401.field_3674 = class_3532.method_16439(ease, field_3401.field_3674, 0.08F);
            // Scaled by 0.35, so at full ease field_27433 moves only 35% of the way toward -0.25.
            field_27433.field_3654 = class_3532.method_16439(ease * 0.35F, field_27433.field_3654, -0.25F);
            return;
         }
         
         if (StarlightClient.isAbsorbing(player)) {
            float pulse = class_3532.method_15374(ageInTicks * 0.3F) * 0.025F;
            field_3401.field_3654 = -0.12F + pulse;
            field_3401.field_3675 = 0.0F;
            // Absorb is not progress-based: both parts snap to mirrored angles (±2.18) that share
            // one pulse.
            field_3401.field_3674 = 2.18F;
            field_27433.field_3654 = -0.12F + pulse;
            field_27433.field_3675 = 0.0F;
            field_27433.field_3674 = -2.18F;
            return;
         }
         
         float starlightCharge = StarlightClient.flashChargePoseProgress(player, ageInTicks);
         if (starlightCharge > 0.0F) {
            float ease = 1.0F - (1.0F - starlightCharge) * (1.0F - starlightCharge);
            float pulse = class_3532.method_15374(ageInTicks * 0.35F) * 0.025F;
            field_3401.field_3654 = class_3532.method_16439(ease, field_3401.field_3654, -0.82F + pulse);
            field_3401.field_3675 = class_3532.method_16439(ease, field_3401.field_3675, 0.0F);
            field_3401.field_3674 = class_3532.method_16439(ease, field_3401.field_3674, 0.58F);
            
            // Mirrors the field_3401 goals with the opposite field_3674 sign, so both parts move
            // symmetrically.
            field_27433.field_3654 = class_3532.method_16439(ease, field_27433.field_3654, -0.82F + pulse);
            field_27433.field_3675 = class_3532.method_16439(ease, field_27433.field_3675, 0.0F);
            field_27433.field_3674 = class_3532.method_16439(ease, field_27433.field_3674, -0.58F);
            return;
         }
         
         float graniteCharge = GraniteBlastClient.chargedPoseStrength(player);
         if (graniteCharge > 0.0F) {
            float ease = 1.0F - (1.0F - graniteCharge) * (1.0F - graniteCharge);
            float bracePulse = class_3532.method_15374(ageInTicks * 0.32F) * 0.025F;
            // Head angles arrive in degrees; multiplying by pi/180 converts them to radians, so
            // the aimed part follows the head.
            float aimPitch = headPitch * 0.017453292F;
            float aimYaw = netHeadYaw * 0.017453292F;
            
            field_3401.field_3654 = class_3532.method_16439(ease, field_3401.field_3654, -1.55F + aimPitch + bracePulse);
            field_3401.field_3675 = class_3532.method_16439(ease, field_3401.field_3675, aimYaw - 0.08F);
            field_3401.field_3674 = class_3532.method_16439(ease, field_3401.field_3674, 0.04F);
            
            // The 0.45, 0.35 and 0.75 scales move these parts only part way; at ease 1,
            // field_27433.field_3654 closes 45% of the gap to 0.12.
            field_27433.field_3654 = class_3532.method_16439(ease * 0.45F, field_27433.field_3654, 0.12F);
            field_27433.field_3675 = class_3532.method_16439(ease * 0.45F, field_27433.field_3675, 0.18F);
            
            field_3391.field_3654 = class_3532.method_16439(ease * 0.35F, field_3391.field_3654, 0.08F);
            // Braced stance: one leg steps forward, the other back
            field_3397.field_3654 = class_3532.method_16439(ease, field_3397.field_3654, 0.34F);
            // Additive rather than blended: at ease 1 this adds 0.9 and field_3392 loses 0.2, and
            // at ease 0.5 the changes are 0.45 and -0.1.
            field_3397.field_3655 += 0.9F * ease;
            field_3392.field_3654 = class_3532.method_16439(ease * 0.75F, field_3392.field_3654, -0.14F);
            field_3392.field_3655 -= 0.2F * ease;
         }
         
         // Reached when no non-flight state is active, or after the Granite pose, which is the
         // only progress branch without its own return.
         return;
      }
      
      // Flight pose: fixed angles, mirrored by sign between field_3401 and field_27433 and never
      // blended, so it snaps in on the first frame a flight check is true.
      field_3401.field_3654 = 0.72F;
      field_27433.field_3654 = 0.72F;
      field_3401.field_3675 = -0.14F;
      field_27433.field_3675 = 0.14F;
      field_3401.field_3674 = 0.2F;
      field_27433.field_3674 = -0.2F;
      field_3392.field_3654 = 0.25F;
      field_3397.field_3654 = 0.25F;
      field_3392.field_3675 = 0.0F;
      field_3397.field_3675 = 0.0F;
   }
}
