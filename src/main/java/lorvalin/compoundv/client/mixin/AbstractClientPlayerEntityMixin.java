/*
 * Adds flight and speed field-of-view effects and shifter disguise looks to the client player
 * class. Each tick, onTick eases compoundv$speedFov toward a target and counts flightSprintTicks.
 * Later, modifyFov adjusts the value returned by getFovMultiplier. With the FLIGHT passive it adds
 * the eased compoundv$speedFov. Without it, it adds the tick ramp, or pins the result to 1.0 when
 * dynamicFov is off. The other injections replace the model and the skin, cape and elytra textures
 * with ShifterClient's disguise values, leaving AfterimagePlayerEntity instances untouched.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.jetstreak.JetstreakClient;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.passive.CompoundPassivesData;
import lorvalin.compoundv.client.shifter.ShifterClient;
import lorvalin.compoundv.client.speed.AfterimagePlayerEntity;
import lorvalin.compoundv.client.speed.SuperSpeedClient;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.client.stormfront.StormfrontClient;
import lorvalin.compoundv.jetstreak.JetstreakNetworking;
import lorvalin.compoundv.laser.LaserVisionNetworking;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.shifter.ShifterDisguise;
import lorvalin.compoundv.starlight.StarlightNetworking;
import lorvalin.compoundv.stormfront.StormfrontNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_742.class)
public abstract class AbstractClientPlayerEntityMixin {
	/**
	 * Counts consecutive ticks of laser, lightning or starlight sprint flight, up to 100, and
	 * drops to 0 on the first tick without any of them; modifyFov turns it into a linear ramp.
	 */
	@Unique private int flightSprintTicks = 0;
	/**
	 * Eased extra FOV, used only on the FLIGHT-passive path; it starts at 0.
	 */
	@Unique private float compoundv$speedFov;

	@Inject(method = "tick", at = @At("HEAD"))
	private void onTick(CallbackInfo ci) {
		class_742 player = (class_742)(Object)this;

		// True only for the instance equal to class_310.method_1551().field_1724 while the FLIGHT
		// passive is held, so every other instance targets 0.
		boolean ordinary = player == class_310.method_1551().field_1724
			&& CompoundPassivesData.has(PassiveRegistry.FLIGHT.id());
		boolean boosted = LaserVisionNetworking.isSprintFlight(LaserVisionClient.getFlightVisualMode(player))
				|| StarlightNetworking.isSprintFlight(StarlightClient.getFlightVisualMode(player))
				|| JetstreakNetworking.isSprintFlight(JetstreakClient.getFlightVisualMode(player))
				|| StormfrontNetworking.isSprintFlight(StormfrontClient.getFlightVisualMode(player));
		// The target grows linearly with the length of method_18798 and caps at 1.25: length 2
		// gives 1.25 * 0.4 = 0.5, and length 5 or more gives 1.25.
		float targetFov = ordinary && boosted
			? (float)(1.25 * Math.min(1.0, player.method_18798().method_1033() / 5.0))
			: 0f;
		// Moves 18% of the remaining gap each tick: toward 0.5 from 0 it adds 0.09, then about
		// 0.074; it decays back to 0 the same way.
		compoundv$speedFov += (targetFov - compoundv$speedFov) * 0.18f;

		// Separate from boosted; this check feeds only the non-FLIGHT path of modifyFov.
		boolean isSprintFlying = LaserVisionClient.isLaserFlying(player)
			|| StormfrontClient.isLightningSprinting(player)
			|| StarlightClient.isStarlightFlying(player);
		if (isSprintFlying) {
			if (flightSprintTicks < 100) flightSprintTicks++;
		} else {
			flightSprintTicks = 0;
		}
	}

	/**
	 * Injected at RETURN so the vanilla multiplier is computed first and then adjusted.
	 */
	@Inject(method = "getFovMultiplier", at = @At("RETURN"), cancellable = true)
	private void modifyFov(CallbackInfoReturnable<Float> cir) {
		// With the passive, the tick ramp never applies, and when dynamicFov is off nothing
		// changes.
		if (CompoundPassivesData.has(PassiveRegistry.FLIGHT.id())) {
			if (VisualEffectsConfig.get().dynamicFov) {
				cir.setReturnValue(cir.getReturnValue() + compoundv$speedFov);
			}
			return;
		}
		// Without dynamic FOV, the computed value is discarded and replaced by exactly 1.0 while
		// sprint flight or super speed is active.
		if (!VisualEffectsConfig.get().dynamicFov) {
			class_742 player = (class_742)(Object)this;
			if (flightSprintTicks > 0 || SuperSpeedClient.isSpeedActive(player.method_5628())) {
				cir.setReturnValue(1.0f);
			}
			return;
		}
		if (flightSprintTicks > 0) {
			// At 50 ticks this adds 1.25 * 0.5 = 0.625; at the cap of 100 it adds 1.25.
			float fovIncrease = 1.25f * ((float)flightSprintTicks / 100f);
			cir.setReturnValue(cir.getReturnValue() + fovIncrease);
		}
	}

	// Disguised shifters report the disguise's model; afterimage copies keep their own.
	@Inject(method = "getModel", at = @At("HEAD"), cancellable = true)
	private void compoundv$shifterSkinModel(CallbackInfoReturnable<String> callbackInfo) {
		class_742 player = (class_742)(Object)this;
		if (player instanceof AfterimagePlayerEntity) {
			return;
		}
		// A null disguise leaves the vanilla model value in place.
		ShifterDisguise disguise = ShifterClient.playerDisguise(player.method_5667());
		if (disguise != null) {
			callbackInfo.setReturnValue(disguise.slim() ? "slim" : "default");
		}
	}

	// Skin, cape and elytra textures are swapped for the disguise's ones.
	@Inject(method = "getSkinTexture", at = @At("HEAD"), cancellable = true)
	private void compoundv$shifterSkinTexture(CallbackInfoReturnable<class_2960> callbackInfo) {
		class_742 player = (class_742)(Object)this;
		if (player instanceof AfterimagePlayerEntity) {
			return;
		}
		// A null result means no override, so the vanilla texture is used.
		class_2960 texture = ShifterClient.skinTexture(player);
		if (texture != null) {
			callbackInfo.setReturnValue(texture);
		}
	}

	@Inject(method = "getCapeTexture", at = @At("HEAD"), cancellable = true)
	private void compoundv$shifterCapeTexture(CallbackInfoReturnable<class_2960> callbackInfo) {
		class_742 player = (class_742)(Object)this;
		if (player instanceof AfterimagePlayerEntity) {
			return;
		}
		// Unlike the skin, the override is gated on a disguise existing, and whatever capeTexture
		// returns then replaces the vanilla value.
		if (ShifterClient.playerDisguise(player.method_5667()) == null) {
			return;
		}
		callbackInfo.setReturnValue(ShifterClient.capeTexture(player));
	}

	@Inject(method = "getElytraTexture", at = @At("HEAD"), cancellable = true)
	private void compoundv$shifterElytraTexture(CallbackInfoReturnable<class_2960> callbackInfo) {
		class_742 player = (class_742)(Object)this;
		if (player instanceof AfterimagePlayerEntity) {
			return;
		}
		// Same gate as the cape: with a disguise, elytraTexture's result always replaces the
		// vanilla value.
		if (ShifterClient.playerDisguise(player.method_5667()) == null) {
			return;
		}
		callbackInfo.setReturnValue(ShifterClient.elytraTexture(player));
	}
}
