/*
 * Makes ButcherTentacleEntity.canHit return false on the client when the tentacle's owner entity
 * id equals the id of class_310.method_1551().field_1724; for everyone else canHit runs normally.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.butcher.ButcherTentacleEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(ButcherTentacleEntity.class)
public class ButcherTentacleEntityMixin {
	@Inject(method = "canHit", at = @At("HEAD"), cancellable = true)
	private void compoundv$preventOwnerHittingTentacle(CallbackInfoReturnable<Boolean> info) {
		ButcherTentacleEntity tentacle = (ButcherTentacleEntity)(Object)this;
		class_746 player = class_310.method_1551().field_1724;
		// The null check covers the case where field_1724 is unset; canHit is then left to its own
		// logic.
		if (player != null && tentacle.getOwnerEntityId() == player.method_5628()) {
			info.setReturnValue(false);
		}
	}
}
