/*
 * For the three mixed-in entity classes, a presented shifter form decides water damage by whether
 * the form has the "water_sensitive" trait.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.shifter.ShifterFormMechanics;

import net.minecraft.class_1309;
import net.minecraft.class_1473;
import net.minecraft.class_1545;
import net.minecraft.class_1560;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({class_1560.class, class_1545.class, class_1473.class})
public abstract class ShifterWaterSensitiveEntityMixin {
	@Inject(method = "hurtByWater", at = @At("HEAD"), cancellable = true)
	private void compoundv$usePresentedWaterSensitivity(CallbackInfoReturnable<Boolean> callbackInfo) {
		class_1309 entity = (class_1309) (Object) this;
		// With no presented form, the original hurtByWater result stands.
		if (ShifterFormMechanics.hasPresentedForm(entity)) {
			callbackInfo.setReturnValue(ShifterFormMechanics.hasTrait(entity, "water_sensitive"));
		}
	}
}
