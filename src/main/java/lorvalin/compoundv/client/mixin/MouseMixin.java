/*
 * Intercepts mouse scrolling and cursor-delta updates on the client. A scroll is swallowed
 * outright while an animation item is locked; otherwise a chain of item and ability handlers is
 * tried, and the first to report handling it cancels vanilla scrolling. Each mouse update can be
 * blocked by the syringe or laser-clash locks, which zero the accumulated cursor deltas. Otherwise
 * the deltas are scaled by Sandevistan and then by up to three more multipliers, and a final
 * Granite check can still zero them and block the update.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.animation.CompoundVPlayerAnimations;
import lorvalin.compoundv.client.blood.BloodManipulationClient;
import lorvalin.compoundv.client.butcher.ButcherClient;
import lorvalin.compoundv.client.granite.GraniteBlastClient;
import lorvalin.compoundv.client.item.SizeManipulatorClient;
import lorvalin.compoundv.client.item.TestingClockClient;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.soldierboy.SoldierBoyClient;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.client.termite.TermiteClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public abstract class MouseMixin {
    /**
     * Shadowed cursor deltas, one per axis, accumulated before the vanilla update; scaling or
     * zeroing them here changes how far the camera turns.
     */
    @Shadow private double field_1789;
    @Shadow private double field_1787;

    @Inject(method = "onMouseScroll", at = @At("HEAD"), cancellable = true)
    private void compoundv$adjustLaserIntensity(long window, double horizontal, double vertical, CallbackInfo ci) {
        if (CompoundVPlayerAnimations.isAnimationItemLocked()) {
            ci.cancel();
            return;
        }
        // The testing clock, size manipulator, termite, butcher and laser vision handlers are
        // tried in that order, and the first to return true stops the rest.
        if (TestingClockClient.handleMouseScroll(vertical)) {
            ci.cancel();
            return;
        }
        if (SizeManipulatorClient.handleMouseScroll(vertical)) {
            ci.cancel();
            return;
        }
        if (TermiteClient.handleMouseScroll(vertical)) {
            ci.cancel();
            return;
        }
        if (ButcherClient.handleMouseScroll(vertical)) {
            ci.cancel();
            return;
        }
        if (LaserVisionClient.handleMouseScroll(vertical)) {
            ci.cancel();
        }
    }

    @Inject(method = "updateMouse", at = @At("HEAD"), cancellable = true)
    private void compoundv$lockGraniteChargedShotCamera(CallbackInfo ci) {
        if (CompoundVPlayerAnimations.isLocalSyringeInteractionLocked()) {
            // The deltas are zeroed as well as the update cancelled, so motion gathered during the
            // lock is thrown away rather than applied in one jump once the lock lifts.
            field_1789 = 0.0D;
            field_1787 = 0.0D;
            ci.cancel();
            return;
        }
        if (LaserVisionClient.isClashCameraLocked()) {
            field_1789 = 0.0D;
            field_1787 = 0.0D;
            ci.cancel();
            return;
        }
        // The Sandevistan scale is applied first; the other multipliers stack on top of it.
        final double sandevistanMouseScale = SandevistanClient.mouseScale();
        field_1789 *= sandevistanMouseScale;
        field_1787 *= sandevistanMouseScale;
        final double multiplier = BloodManipulationClient.getPiercingMouseMultiplier();
        // Multipliers of 1 or more are ignored, so these three can only slow turning. For example,
        // a Sandevistan scale of 0.5 followed by a piercing multiplier of 0.4 leaves 0.2 of the
        // original delta.
        if (multiplier < 1.0D) {
            field_1789 *= multiplier;
            field_1787 *= multiplier;
        }
        final double graniteMultiplier = GraniteBlastClient.getStandardMouseMultiplier();
        if (graniteMultiplier < 1.0D) {
            field_1789 *= graniteMultiplier;
            field_1787 *= graniteMultiplier;
        }
        final double chestBlastMultiplier = SoldierBoyClient.getMouseTurnMultiplier();
        if (chestBlastMultiplier < 1.0D) {
            field_1789 *= chestBlastMultiplier;
            field_1787 *= chestBlastMultiplier;
        }
        // This is checked after all scaling, so the Granite rotation lock overrides every
        // multiplier and discards the scaled deltas.
        if (GraniteBlastClient.shouldLockCameraRotation()) {
            field_1789 = 0.0D;
            field_1787 = 0.0D;
            ci.cancel();
        }
    }
}
