/*
 * Overrides the player's hitbox size and eye height on the client while the player is held by a
 * grab or is in any of four flight modes. Both injections use the same branch order, held first,
 * then the flight checks, so they must change together or the camera will sit outside the box.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.jetstreak.JetstreakClient;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.client.stormfront.StormfrontClient;
import lorvalin.compoundv.client.strength.GrabPositionClient;
import lorvalin.compoundv.flight.FlightManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_4048;
import net.minecraft.class_4050;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1657.class)
public abstract class StormfrontFlightDimensionsMixin {
    @Inject(method = "getDimensions", at = @At("HEAD"), cancellable = true)
    private void compoundv$stormfrontClientFlightDimensions(class_4050 pose, CallbackInfoReturnable<class_4048> callbackInfo) {
        class_1657 player = (class_1657) (Object) this;
        // Held status is keyed by the player's method_5628 value. It is checked first, so a
        // grabbed player that is also flying gets the held size.
        if (GrabPositionClient.isHeld(player.method_5628())) {
            // Uses the fixed default dimensions of entity type field_6097 and ignores the
            // requested pose.
            callbackInfo.setReturnValue(class_1299.field_6097.method_18386());
        } else if (StormfrontClient.isLightningSprinting(player)
                || LaserVisionClient.isLaserFlying(player)
                || StarlightClient.isStarlightFlying(player)
                || JetstreakClient.isJetstreakFlying(player)) {
            // Any one flight mode is enough; all four share the size from FlightManager. When none
            // applies, the original size calculation runs.
            callbackInfo.setReturnValue(FlightManager.flightDimensions());
        }
    }

    @Inject(method = "getActiveEyeHeight", at = @At("HEAD"), cancellable = true)
    private void compoundv$stormfrontClientFlightEyeHeight(class_4050 pose, class_4048 dimensions, CallbackInfoReturnable<Float> callbackInfo) {
        class_1657 player = (class_1657) (Object) this;
        if (GrabPositionClient.isHeld(player.method_5628())) {
            // A fixed eye height for the held state, regardless of pose or of the dimensions
            // passed in.
            callbackInfo.setReturnValue(1.62F);
        } else if (StormfrontClient.isLightningSprinting(player)
                || LaserVisionClient.isLaserFlying(player)
                || StarlightClient.isStarlightFlying(player)
                || JetstreakClient.isJetstreakFlying(player)) {
            // Keeps the camera consistent with the flight box set by the method above.
            callbackInfo.setReturnValue(FlightManager.flightEyeHeight());
        }
    }
}
