/*
 * Changes wardens summoned by a necromancer and makes wardens usable as jumping mounts. Each
 * mobTick, a summoned warden moves a pending roar target straight to the attack memory and counts
 * two memories down twice as fast. A newly set sonic cooldown is reset to 60 ticks, and the
 * darkness spread is skipped. The jump methods keep a per-warden jump strength that the jump-start
 * call turns into an upward velocity.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.necromancer.NecromancerManager;
import lorvalin.compoundv.necromancer.NecromancerSummonUtilityManager;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1316;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_4050;
import net.minecraft.class_4140;
import net.minecraft.class_7260;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_7260.class)
public abstract class WardenEntityMixin implements class_1316 {
	/**
	 * Jump charge clamped to 0..100 by method_6154 and reset to 0 by method_6156.
	 */
	@Unique
	private int compoundv$jumpStrength;
	/**
	 * Cooldown presence seen at the previous mobTick, used to spot the tick when the cooldown
	 * first appears.
	 */
	@Unique
	private boolean compoundv$sonicCooldownActive;

	@Inject(method = "isValidTarget", at = @At("RETURN"), cancellable = true)
	private void compoundv$wardenTargetOverride(class_1297 target, CallbackInfoReturnable<Boolean> callbackInfo) {
		if (target instanceof class_1309 livingTarget) {
			// Runs before the original result is read, so a necromancer ban overrides a true from
			// the base check.
			if (NecromancerManager.cannotTarget((class_1297) (Object) this, livingTarget)) {
				callbackInfo.setReturnValue(false);
				return;
			}
			if (callbackInfo.getReturnValue()) return;
			// Adds targets of the class_1299.field_38095 type for summoned wardens only, when they
			// are alive and not method_5655.
			if (NecromancerManager.getSummonData((class_1297) (Object) this) != null && target.method_5864() == class_1299.field_38095 && livingTarget.method_5805() && !livingTarget.method_5655()) {
				callbackInfo.setReturnValue(true);
			}
		}
	}

	@Inject(method = "mobTick", at = @At("HEAD"))
	private void compoundv$skipSummonedWardenRoar(CallbackInfo callbackInfo) {
		class_7260 warden = (class_7260) (Object) this;
		if (NecromancerManager.getSummonData(warden) == null) return;

		// Summoned wardens skip the roar and go straight to attacking the pending target.
		warden.method_18868().method_18904(class_4140.field_38108).ifPresent(target -> {
			warden.method_18868().method_18878(class_4140.field_22355, target);
			warden.method_18868().method_18875(class_4140.field_38108);
		});
		// Leaves the field_38097 pose at once for field_18076, so the roar is skipped rather than
		// finished.
		if (warden.method_41328(class_4050.field_38097)) warden.method_18380(class_4050.field_18076);
	}

	@Inject(method = "mobTick", at = @At("TAIL"))
	private void compoundv$accelerateSummonedWardenAbilities(CallbackInfo callbackInfo) {
		class_7260 warden = (class_7260) (Object) this;
		// Summoned status and a class_3218 world are both required, so these steps run only on the
		// server.
		if (NecromancerManager.getSummonData(warden) == null || !(warden.method_37908() instanceof class_3218)) return;
		compoundv$accelerateMemory(warden, class_4140.field_38857);
		compoundv$accelerateMemory(warden, class_4140.field_38858);
		boolean cooldownActive = warden.method_18868().method_18904(class_4140.field_38856).isPresent();
		if (cooldownActive && !compoundv$sonicCooldownActive) {
			Object value = warden.method_18868().method_18904(class_4140.field_38856).orElse(null);
			// Rewrites the cooldown only on the tick it first appears, to 60 ticks; re-remembering
			// it every tick would keep the cooldown from ever running out.
			if (value != null) compoundv$rememberRaw(warden, class_4140.field_38856, value, 60L);
		}
		compoundv$sonicCooldownActive = cooldownActive;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Unique
	private static void compoundv$accelerateMemory(class_7260 warden, class_4140<?> type) {
		Object value = warden.method_18868().method_18904(type).orElse(null);
		if (value == null) return;
		long expiry = warden.method_18868().method_36978(type);
		// An expiry of 1 or less is removed instead, so the count never reaches zero or below.
		if (expiry <= 1L) warden.method_18868().method_18875(type);
		else warden.method_18868().method_24525((class_4140) type, value, expiry - 1L);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Unique
	private static void compoundv$rememberRaw(class_7260 warden, class_4140<?> type, Object value, long expiry) {
		warden.method_18868().method_24525((class_4140) type, value, expiry);
	}

	@Inject(method = "addDarknessToClosePlayers", at = @At("HEAD"), cancellable = true)
	private static void compoundv$summonedWardenDoesNotSpreadDarkness(class_3218 world, class_243 pos, class_1297 source, int range, CallbackInfo callbackInfo) {
		if (source instanceof class_7260 && NecromancerManager.getSummonData(source) != null) {
			callbackInfo.cancel();
		}
	}

	@Override
	public void method_6154(int strength) {
		// Clamps to 0..100, so 150 is stored as 100 and -5 as 0.
		compoundv$jumpStrength = Math.max(0, Math.min(100, strength));
	}

	@Override
	public boolean method_6153() {
		class_7260 warden = (class_7260) (Object) this;
		// A warden counts as jump-capable when it is a ground mount, or on the client when its
		// method_31483 is a player.
		return NecromancerSummonUtilityManager.isWardenGroundMount(warden) || warden.method_37908().method_8608() && warden.method_31483() instanceof class_1657;
	}

	@Override
	public void method_6155(int strength) {
		class_7260 warden = (class_7260) (Object) this;
		// Refuses the jump when it is not allowed, or when the warden is off the ground with
		// field_6017 above 1.0.
		if (!method_6153() || !warden.method_24828() && warden.field_6017 > 1.0f) return;
		method_6154(strength);
		// Charge is full at 90 or more, otherwise 0.4 to 0.8; strength 45 gives 0.6, so jump
		// velocity 1.1412 and sound pitch 0.9.
		float charge = compoundv$jumpStrength >= 90 ? 1.0f : 0.4f + 0.4f * compoundv$jumpStrength / 90.0f;
		double jumpVelocity = 1.902d * charge;
		class_243 velocity = warden.method_18798();
		warden.method_18800(velocity.field_1352, jumpVelocity, velocity.field_1350);
		warden.field_6037 = true;
		warden.field_6017 = 0.0f;
		warden.method_5783(class_3417.field_38077, 1.0f, 0.75f + charge * 0.25f);
	}

	@Override
	public void method_6156() {
		// Resets the stored charge so the next jump starts from zero.
		compoundv$jumpStrength = 0;
	}
}
