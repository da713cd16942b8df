/*
 * Lets a presented shifter form decide whether this mob class climbs, using the form's "climbing"
 * trait.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.shifter.ShifterFormMechanics;

import net.minecraft.class_1309;
import net.minecraft.class_1628;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1628.class)
public abstract class ShifterSpiderTraitMixin {
	@Inject(method = "isClimbing", at = @At("HEAD"), cancellable = true)
	private void compoundv$usePresentedClimbing(CallbackInfoReturnable<Boolean> callbackInfo) {
		class_1309 entity = (class_1309) (Object) this;
		// Forms without the trait stop climbing even on mobs that normally climb.
		if (ShifterFormMechanics.hasPresentedForm(entity)) {
			callbackInfo.setReturnValue(ShifterFormMechanics.hasTrait(entity, "climbing"));
		}
	}
}
