package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.size.ScaledFireworkContext;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Scales firework explosion sparks by the scale active in {@link ScaledFireworkContext} when the spark is created,
 * and keeps that scale armed while the spark ticks so the trails it spawns inherit it.
 */
@Environment(EnvType.CLIENT)
@Mixin(targets = "net.minecraft.client.particle.FireworksSparkParticle$Explosion")
public abstract class FireworkExplosionSizeMixin {
    /**
     * Defaults to 1, so a spark built without an armed context keeps its vanilla size and passes 1
     * to its trails.
     */
    @Unique
    private float compoundv$effectScale = 1.0f;

    /**
     * Runs after the constructor has set the base size, so the multiply applies to the final
     * value. For example, a context scale of 2 turns a size of 0.1 into 0.2.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void compoundv$captureScale(CallbackInfo ci) {
        this.compoundv$effectScale = ScaledFireworkContext.current();
        BillboardParticleAccessor particle = (BillboardParticleAccessor) this;
        particle.compoundv$setScale(particle.compoundv$getScale() * this.compoundv$effectScale);
    }

    /**
     * Each begin here is matched by the end at tick's RETURN. Trails spawned during this tick read
     * this spark's captured scale rather than whatever was current before.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void compoundv$beginScaledTrails(CallbackInfo ci) {
        ScaledFireworkContext.begin(this.compoundv$effectScale);
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void compoundv$endScaledTrails(CallbackInfo ci) {
        ScaledFireworkContext.end();
    }
}
