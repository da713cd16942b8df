/*
 * For the three mixed-in entity classes, a presented shifter form overrides the water-breathing
 * answer with whether that form has the "aquatic" trait.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.shifter.ShifterFormMechanics;

import net.minecraft.class_1309;
import net.minecraft.class_1433;
import net.minecraft.class_1480;
import net.minecraft.class_1577;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({class_1480.class, class_1433.class, class_1577.class})
public abstract class ShifterAquaticEntityMixin {
	@Inject(method = "canBreatheInWater", at = @At("HEAD"), cancellable = true)
	private void compoundv$usePresentedWaterBreathing(CallbackInfoReturnable<Boolean> callbackInfo) {
		class_1309 entity = (class_1309) (Object) this;
		// Without a presented form the original method runs unchanged.
		if (ShifterFormMechanics.hasPresentedForm(entity)) {
			callbackInfo.setReturnValue(ShifterFormMechanics.hasTrait(entity, "aquatic"));
		}
	}
}
