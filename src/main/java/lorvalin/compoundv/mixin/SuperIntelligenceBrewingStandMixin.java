/*
 * Speeds up brewing stands near a super-intelligence source by taking extra units off the stand's
 * field_11878 counter at the start of each server tick.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.sistersage.SisterSageConfig;
import lorvalin.compoundv.sistersage.SuperIntelligenceManager;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2589;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2589.class)
public abstract class SuperIntelligenceBrewingStandMixin {
	@Shadow
	private int field_11878;

	@Inject(method = "tick", at = @At("HEAD"))
	private static void compoundv$accelerate(class_1937 world, class_2338 pos, class_2680 state, class_2589 stand, CallbackInfo callback) {
		SuperIntelligenceBrewingStandMixin self = (SuperIntelligenceBrewingStandMixin) (Object) stand;
		// The counter must be above 1 so the step never pushes it to or past the value the stand's
		// own tick handles.
		if (!world.field_9236 && self.field_11878 > 1 && SuperIntelligenceManager.accelerates(world, pos)) {
			// Takes off multiplier minus 1 extra, floored at 1; with multiplier 3 and counter 10,
			// the counter becomes 8, and with counter 2 it becomes 1.
			self.field_11878 = Math.max(1, self.field_11878 - (SisterSageConfig.current().machineSpeedMultiplier - 1));
		}
	}
}
