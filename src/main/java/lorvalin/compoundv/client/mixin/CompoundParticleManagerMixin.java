/*
 * Thins out particles whose type is registered under the "compoundv" namespace, following
 * VisualEffectsConfig. Particles from other namespaces are never affected.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.config.VisualEffectsConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2394;
import net.minecraft.class_2960;
import net.minecraft.class_702;
import net.minecraft.class_703;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_702.class)
public abstract class CompoundParticleManagerMixin {
	/**
	 * Counts only "compoundv" particles and feeds the count to allowParticle; as a long it won't
	 * wrap in practice.
	 */
	@Unique
	private long compoundv$particleSequence;

	@Inject(method = "addParticle(Lnet/minecraft/particle/ParticleEffect;DDDDDD)Lnet/minecraft/client/particle/Particle;", at = @At("HEAD"), cancellable = true)
	private void compoundv$applyParticlePreference(class_2394 effect, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfoReturnable<class_703> cir) {
		// The particle type's registry id decides whether the preference applies.
		class_2960 id = class_7923.field_41180.method_10221(effect.method_10295());
		if (id != null && "compoundv".equals(id.method_12836())) {
			if (!VisualEffectsConfig.get().allowParticle(++compoundv$particleSequence)) {
				// Returning null makes addParticle produce no particle for this call.
				cir.setReturnValue(null);
			}
			return;
		}
	}
}
