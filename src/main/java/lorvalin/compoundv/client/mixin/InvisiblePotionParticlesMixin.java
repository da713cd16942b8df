/*
 * Wraps each addParticle call that class_1309 makes in tickStatusEffects. Those particles are
 * dropped for entities that BlackNoirClient reports as quiet or TranslucentClient reports as
 * invisible. For all other entities the original call runs with the same arguments.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.blacknoir.BlackNoirClient;
import lorvalin.compoundv.client.translucent.TranslucentClient;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2394;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Environment(EnvType.CLIENT)
@Mixin(class_1309.class)
public abstract class InvisiblePotionParticlesMixin {
    @WrapOperation(
            method = "tickStatusEffects",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/World;addParticle(Lnet/minecraft/particle/ParticleEffect;DDDDDD)V"
            )
    )
    private void compoundv$hideInvisiblePotionParticlesNamed(
            class_1937 world,
            class_2394 particle,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ,
            Operation<Void> original
    ) {
        class_1309 entity = (class_1309) (Object) this;
        if (!BlackNoirClient.isQuiet(entity) && !TranslucentClient.isInvisible(entity)) {
            // Both checks must fail for the particle to spawn. If either one is true, the wrapped
            // call is skipped and nothing is added.
            original.call(world, particle, x, y, z, velocityX, velocityY, velocityZ);
        }
    }
}
