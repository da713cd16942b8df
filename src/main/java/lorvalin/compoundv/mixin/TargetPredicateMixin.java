/*
 * Adds checks at the start of the target predicate's test. Disguised players, tentacles supporting
 * or owned by the base entity, and entities Kimiko blocks are never valid targets. A summoned
 * warden is let through to targets of the class_1299.field_38095 type that are alive, not
 * method_5655 and not barred by NecromancerManager.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.butcher.ButcherTentacleEntity;
import lorvalin.compoundv.kimiko.KimikoManager;
import lorvalin.compoundv.necromancer.NecromancerManager;
import lorvalin.compoundv.shifter.ShifterManager;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_4051;
import net.minecraft.class_7260;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4051.class)
public class TargetPredicateMixin {
	@Inject(method = "test", at = @At("HEAD"), cancellable = true)
	private void compoundv$allowWardenSummonTargeting(class_1309 baseEntity, class_1309 targetEntity, CallbackInfoReturnable<Boolean> cir) {
		// The shifter check runs first, so a disguise hides a player even from the special warden
		// rule below.
		if (ShifterManager.shouldMobIgnoreDisguisedPlayer(baseEntity, targetEntity)) {
			cir.setReturnValue(false);
			return;
		}
		// A null base entity skips the tentacle rule; otherwise a support tentacle is excluded for
		// everyone, and an owned one only for its owner.
		if (baseEntity != null && targetEntity instanceof ButcherTentacleEntity tentacle && (tentacle.isSupportTentacle() || tentacle.isOwnedBy(baseEntity))) {
			cir.setReturnValue(false);
			return;
		}

		// Keys only on the target, so it applies whatever entity is doing the targeting.
		if (KimikoManager.blocksMobTargeting(targetEntity)) {
			cir.setReturnValue(false);
			return;
		}

		// Only forces true; if any condition fails, the original test result stands.
		if ((Object) baseEntity instanceof class_7260 warden) {
			if (targetEntity.method_5864() == class_1299.field_38095 && NecromancerManager.getSummonData(warden) != null && targetEntity.method_5805() && !targetEntity.method_5655() && !NecromancerManager.cannotTarget(warden, targetEntity)) {
				cir.setReturnValue(true);
			}
		}
	}
}
