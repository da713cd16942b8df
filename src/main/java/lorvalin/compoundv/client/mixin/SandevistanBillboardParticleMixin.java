package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.speed.SandevistanClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3940;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Replaces each billboard particle's render tick delta with the Sandevistan
 * tick delta at the particle's position before geometry is emitted.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = class_3940.class, priority = 900)
public abstract class SandevistanBillboardParticleMixin {
    /**
     * Priority 900 is below the Mixin default of 1000. Ordinal 0 picks the first float parameter
     * of buildGeometry.
     */
    @ModifyVariable(
        method = "buildGeometry",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private float compoundv$useSpatialParticleDelta(float tickDelta) {
        // Only X and Z are passed, so a particle's height never changes its delta.
        ParticleAccessor particle = (ParticleAccessor) this;
        return SandevistanClient.tickDeltaAt(
            particle.compoundv$getX(),
            particle.compoundv$getZ(),
            tickDelta);
    }
}
