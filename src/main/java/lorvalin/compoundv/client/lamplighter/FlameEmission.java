/*
 * Spawns one flamethrower particle through the client's particle manager at the origin, then
 * overrides its lifetime, alpha and scale through accessor casts.
 */
package lorvalin.compoundv.client.lamplighter;

import lorvalin.compoundv.client.mixin.BillboardParticleAccessor;
import lorvalin.compoundv.client.mixin.ParticleAccessor;
import lorvalin.compoundv.particle.ModParticles;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_703;

/**
 * Creates one flame particle with the given velocity, lifetime, alpha and scale.
 * Returns null when the particle manager does not produce a particle.
 */
@Environment(EnvType.CLIENT)
public final class FlameEmission {
    private FlameEmission() {
    }

    /**
     * The velocity goes to the particle manager as the spawn motion and is set on the particle
     * again after creation, so callers pass it once.
     */
    public static class_703 create(class_310 client, class_243 origin, class_243 velocity, int maxAge, float alpha,
            float scale) {
        class_703 particle = client.field_1713.method_3056(ModParticles.FLAMETHROWER, origin.field_1352,
                origin.field_1351, origin.field_1350, velocity.field_1352, velocity.field_1351, velocity.field_1350);
        // Nothing is configured when no particle comes back, and callers must handle the null
        // result.
        if (particle == null) {
            return null;
        }
        // All three components are set to 1.0 before the accessor overrides.
        particle.method_3084(1.0F, 1.0F, 1.0F);
        particle.method_34753(velocity.field_1352, velocity.field_1351, velocity.field_1350);
        ((ParticleAccessor) particle).compoundv$setMaxAge(maxAge);
        ((ParticleAccessor) particle).compoundv$setAlpha(alpha);
        ((BillboardParticleAccessor) particle).compoundv$setScale(scale);
        return particle;
    }
}
