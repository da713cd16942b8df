/*
 * Carries a firework size scale from construction into each spark the emitter creates. The
 * constructor hook copies whatever ScaledFireworkContext holds at that moment into a per-instance
 * field. Every addExplosionParticle call is then bracketed by begin at HEAD and end at RETURN with
 * that stored value. Inside that bracket, other hooks that read the context, such as the explosion
 * spark's constructor, see the emitter's scale. The same stored value multiplies the call's
 * velocity arguments.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.size.ScaledFireworkContext;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_677;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the {@link ScaledFireworkContext} scale once at construction, re-arms it for every
 * {@code addExplosionParticle} call and scales all three velocity arguments of that call.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_677.class_681.class)
public abstract class FireworkParticleSizeMixin {
    /**
     * Starts at 1.0f so the velocity hooks multiply by one if nothing overwrites it. The
     * constructor hook replaces it at RETURN, after this initializer has run.
     */
    @Unique
    private float compoundv$effectScale = 1.0f;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void compoundv$captureScale(CallbackInfo ci) {
        // Reads the context only once. A scale armed later has no effect on this instance, and one
        // that has ended before construction is not seen either.
        this.compoundv$effectScale = ScaledFireworkContext.current();
    }

    @Inject(method = "addExplosionParticle", at = @At("HEAD"))
    private void compoundv$beginExplosionParticle(CallbackInfo ci) {
        // Re-arms the stored scale because the construction-time bracket has usually closed by the
        // time the emitter adds particles on later ticks.
        ScaledFireworkContext.begin(this.compoundv$effectScale);
    }

    /**
     * Pairs with the HEAD begin so the scale is active only for the duration of this call.
     */
    @Inject(method = "addExplosionParticle", at = @At("RETURN"))
    private void compoundv$endExplosionParticle(CallbackInfo ci) {
        ScaledFireworkContext.end();
    }

    // Double ordinals 3..5 are the velocity arguments following the x/y/z position.
    @ModifyVariable(method = "addExplosionParticle", at = @At("HEAD"), argsOnly = true, ordinal = 3)
    private double compoundv$scaleExplosionVelocityX(double velocityX) {
        // For example, with a stored scale of 0.5 a velocity of 0.2 becomes 0.1, so the sparks of
        // a half-size rocket spread half as far.
        return velocityX * this.compoundv$effectScale;
    }

    @ModifyVariable(method = "addExplosionParticle", at = @At("HEAD"), argsOnly = true, ordinal = 4)
    private double compoundv$scaleExplosionVelocityY(double velocityY) {
        return velocityY * this.compoundv$effectScale;
    }

    @ModifyVariable(method = "addExplosionParticle", at = @At("HEAD"), argsOnly = true, ordinal = 5)
    private double compoundv$scaleExplosionVelocityZ(double velocityZ) {
        return velocityZ * this.compoundv$effectScale;
    }
}
