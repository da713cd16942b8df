/*
 * Lowers the pitch that getAdjustedPitch returns for sounds that play inside a dilated region. The
 * handler runs after the vanilla computation and multiplies that result, so the vanilla clamping
 * is already applied when the scaling happens.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.speed.SandevistanClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1106;
import net.minecraft.class_1113;
import net.minecraft.class_1140;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1140.class)
public abstract class SandevistanSoundSystemMixin {
    /**
     * Runs at RETURN, so callbackInfo already holds the vanilla pitch; replacing it with
     * setReturnValue is the only change made.
     */
    @Inject(method = "getAdjustedPitch", at = @At("RETURN"), cancellable = true)
    private void compoundv$lowerDilatedWorldSound(class_1113 sound, CallbackInfoReturnable<Float> callbackInfo) {
        // Three cases keep the vanilla pitch: transition sounds, sounds for which method_4787 is
        // true, and sounds whose coordinates are not dilated according to isDilatedAt.
        if (SandevistanClient.isTransitionSound(sound) || sound.method_4787()
                || !SandevistanClient.isDilatedAt(sound.method_4784(), sound.method_4778())) {
            return;
        }
        // A sound tied to an entity keeps its pitch when isImmune reports that entity as immune.
        if (sound instanceof class_1106 tracking
                && SandevistanClient.isImmune(((EntityTrackingSoundInstanceAccessor) tracking).compoundv$getEntity())) {
            return;
        }

        // Pitch drops with the local time scale, never below 35% of the original.
        float scale = SandevistanClient.timeScaleAt(sound.method_4784(), sound.method_4778());
        // For example, a vanilla pitch of 1.0 at a scale of 0.5 becomes 1.0 * (0.35 + 0.325) =
        // 0.675.
        callbackInfo.setReturnValue(callbackInfo.getReturnValue() * (0.35F + scale * 0.65F));
    }
}
