package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.ohfather.OhFatherParticlePressure;
import lorvalin.compoundv.client.speed.SandevistanClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies Oh Father particle pressure to each ticked particle, then skips the
 * tick when Sandevistan does not let the particle advance at its position.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_702.class)
public abstract class SandevistanParticleManagerMixin {
    /**
     * Pressure is applied before the Sandevistan check. It still acts on particles whose tick is
     * skipped.
     */
    @Inject(method = "tickParticle", at = @At("HEAD"), cancellable = true)
    private void compoundv$tickDilatedParticle(class_703 particle, CallbackInfo ci) {
        ParticleAccessor accessor = (ParticleAccessor) particle;
        OhFatherParticlePressure.apply(particle, accessor);
        // Only X and Z decide this. When it returns false, the whole tickParticle call for that
        // particle is cancelled.
        if (!SandevistanClient.shouldAdvanceAt(
                accessor.compoundv$getX(),
                accessor.compoundv$getZ())) {
            ci.cancel();
        }
    }
}
