/*
 * Alters getInWallBlockState in two ways. The HEAD hook can end the call early with a null state,
 * and when it does not, the constant hook scales the vertical probe.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.intangibility.IntangibilityClient;
import lorvalin.compoundv.size.EntitySizeManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_2680;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Suppresses the full-screen solid-block overlay while the local player is intangible. The vertical probe is also
 * scaled down with the player's size.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4603.class)
public abstract class IntangibilityOverlayMixin {
    /**
     * The player parameter is appended to the handler because the target method is static and
     * takes that player. The handler reads the player's scale from it.
     */
    @ModifyConstant(method = "getInWallBlockState", constant = @Constant(floatValue = 0.1F))
    private static float compoundv$scaleInWallVerticalProbe(float vanillaProbeHeight, class_1657 player) {
        float scale = EntitySizeManager.scale(player);
        // For example, a scale of 0.5 gives 0.05. A scale of 0.1 gives 0.01, and a scale of 0.001
        // clamps to 0.002. Any scale of 1 or more keeps 0.1.
        return vanillaProbeHeight * Math.max(0.02F, Math.min(1.0F, scale));
    }

    @Inject(method = "getInWallBlockState", at = @At("HEAD"), cancellable = true)
    private static void compoundv$hideInWallOverlayWhileIntangible(class_1657 player,
            CallbackInfoReturnable<class_2680> cir) {
        if (IntangibilityClient.isIntangible(player)) {
            // Setting a return value at HEAD skips the rest of the method, so the probe, including
            // the scaled constant above, never runs for an intangible player.
            cir.setReturnValue(null);
        }
    }
}
