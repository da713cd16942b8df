/*
 * Brackets the game renderer's first-person hand pass. The bloom and fire effects begin capture at
 * its start and finish at its return. The first-person laser beam is drawn only after both have
 * finished, so it lands over the hands.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.goldenboy.GoldenBoyFire;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.naqib.NaqibBloom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class NaqibHandCompositeMixin {
    @Inject(method = "renderHand", at = @At("HEAD"))
    private void compoundv$beginNaqibHands(CallbackInfo ci) {
        NaqibBloom.beginHands();
        GoldenBoyFire.beginHands();
    }

    @Inject(method = "renderHand", at = @At("RETURN"))
    private void compoundv$finishNaqibHands(CallbackInfo ci) {
        // Finishing runs in the same order as beginning, bloom before fire.
        NaqibBloom.finishHands();
        GoldenBoyFire.finishHands();
        LaserVisionClient.renderFirstPersonBeamOverHands();
    }
}
