/*
 * Hooks the local player's movement tick and a few related queries. Just before the superclass
 * tickMovement call, input is cleared while a boss summon, a strength-ability movement lock, being
 * grabbed or a syringe interaction is active. After Input.tick, input goes through super-jump
 * filtering, and a rising-edge detector on the forward key turns a double tap during powered
 * flight into method_5728(true). Other handlers expose a warden mount's jump bar, skip push-out
 * for intangible players, and stop item use of the sonic whistle from counting in tickMovement's
 * isUsingItem check.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.animation.CompoundVPlayerAnimations;
import lorvalin.compoundv.client.blood.BloodManipulationClient;
import lorvalin.compoundv.client.homelander.HomelanderClient;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.intangibility.IntangibilityClient;
import lorvalin.compoundv.client.necromancer.NecromancerClient;
import lorvalin.compoundv.client.passive.CompoundPassivesData;
import lorvalin.compoundv.client.soldierboy.SoldierBoyAbilityClient;
import lorvalin.compoundv.client.speed.ATrainAbilityClient;
import lorvalin.compoundv.client.speed.SuperSpeedClient;
import lorvalin.compoundv.client.strength.GrabPositionClient;
import lorvalin.compoundv.client.strength.QueenMaeveAbilityClient;
import lorvalin.compoundv.client.superjump.SuperJumpClient;
import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.passive.PassiveRegistry;

import com.mojang.authlib.GameProfile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1316;
import net.minecraft.class_243;
import net.minecraft.class_638;
import net.minecraft.class_7260;
import net.minecraft.class_742;
import net.minecraft.class_744;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_746.class)
public abstract class ClientPlayerEntityMixin extends class_742 {
	/**
	 * The player's input object, written directly below so the superclass tick sees the cleared
	 * values.
	 */
	@Shadow
	public class_744 field_3913;
	/**
	 * Double-tap window: set to 7 on the first forward press and read as positive on the second.
	 */
	@Shadow
	protected int field_3935;
	/**
	 * Whether forward was held on the previous powered-hover tick, so only the press edge counts.
	 */
	@Unique
	private boolean compoundv$poweredFlightForwardLastTick;

	public ClientPlayerEntityMixin(class_638 world, GameProfile profile) {
		super(world, profile);
	}

	@Inject(method = "getJumpingMount", at = @At("HEAD"), cancellable = true)
	private void compoundv$showWardenJumpBar(CallbackInfoReturnable<class_1316> callbackInfo) {
		// Returns the warden only when it is a class_1316 whose method_6153 is true; otherwise the
		// original lookup runs.
		if (method_5854() instanceof class_7260 warden && warden instanceof class_1316 jumpingMount && jumpingMount.method_6153()) {
			callbackInfo.setReturnValue(jumpingMount);
		}
	}

	@Inject(method = "pushOutOfBlocks", at = @At("HEAD"), cancellable = true)
	private void compoundv$doNotPushIntangiblePlayerOutOfBlocks(double x, double z, CallbackInfo ci) {
		if (IntangibilityClient.shouldSuppressPushOut((class_746) (Object) this)) ci.cancel();
	}

	/**
	 * Runs just before the superclass tickMovement, so the cleared input is what that tick uses.
	 */
	@Inject(method = "tickMovement", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/network/AbstractClientPlayerEntity;tickMovement()V"))
	private void compoundv$blockInputs(CallbackInfo ci) {
		boolean strengthAbilityLocked = HomelanderClient.isGroundPoundMovementLocked() || SoldierBoyAbilityClient.isMovementLocked() || QueenMaeveAbilityClient.isMovementLocked() || ATrainAbilityClient.isMovementLocked();
		boolean grabbed = GrabPositionClient.isHeld(method_5628());
		if (NecromancerClient.isSummoningBoss() || strengthAbilityLocked || grabbed || CompoundVPlayerAnimations.isLocalSyringeInteractionLocked()) {
			// Zeroes both movement axes and clears all six boolean flags.
			field_3913.field_3905 = 0.0F;
			field_3913.field_3907 = 0.0F;
			field_3913.field_3910 = false;
			field_3913.field_3909 = false;
			field_3913.field_3908 = false;
			field_3913.field_3906 = false;
			field_3913.field_3904 = false;
			field_3913.field_3903 = false;
			// Only strength locks and grabbing also reset velocity and clear two flags; summoning
			// and syringe locks block input alone.
			if (strengthAbilityLocked || grabbed) {
				method_18799(class_243.field_1353);
				method_5728(false);
				method_5660(false);
			}
		}
		// Applied on every tick the beam fires, whether or not a lock is active.
		if (BloodManipulationClient.isPiercingBeamFiring()) field_3913.field_3904 = false;
		// Calls method_5728(true) only while the forward key is pressed, field_5976 is set,
		// method_5624() is false and super speed is active for this entity.
		if (!method_5624() && field_5976 && field_3913 != null && field_3913.method_20622() && SuperSpeedClient.isSpeedActive(method_5628())) method_5728(true);
	}

	@Inject(method = "tickMovement", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/input/Input;tick(ZF)V", shift = At.Shift.AFTER))
	private void compoundv$filterSuperJumpCharge(CallbackInfo ci) {
		SuperJumpClient.filterInput((class_746) (Object) this, field_3913);
	}

	@Inject(method = "tickMovement", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/input/Input;tick(ZF)V", shift = At.Shift.AFTER))
	private void compoundv$allowPoweredFlightForwardDoubleTap(CallbackInfo ci) {
		boolean poweredHover = method_31549().field_7479 && CompoundPassivesData.has(PassiveRegistry.FLIGHT.id()) && PowerKeyBindings.isGameplayInputAllowed();
		if (poweredHover && field_3913 != null) {
			boolean forward = field_3913.method_20622();
			// Trace: press forward with the counter at 0 and it becomes 7; release and press again
			// while it is still positive and the call fires and the counter resets to 0.
			if (forward && !compoundv$poweredFlightForwardLastTick) {
				if (field_3935 > 0) {
					method_5728(true);
					field_3935 = 0;
				} else field_3935 = 7;
			}
			compoundv$poweredFlightForwardLastTick = forward;
		} else compoundv$poweredFlightForwardLastTick = false;
	}

	/**
	 * Replaces the isUsingItem call inside tickMovement only, returning false while the item in
	 * use is the sonic whistle.
	 */
	@Redirect(method = "tickMovement", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/network/ClientPlayerEntity;isUsingItem()Z"))
	private boolean compoundv$sonicWhistleDoesNotSlowMovement(class_746 player) {
		return player.method_6115() && !player.method_6030().method_31574(ModItems.SONIC_WHISTLE);
	}
}
