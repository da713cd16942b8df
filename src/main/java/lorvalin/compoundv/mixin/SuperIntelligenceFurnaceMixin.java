/*
 * Speeds up furnaces near a super-intelligence source by adding extra progress to field_11989 at
 * the start of each server tick. The step runs only when field_11981 and field_11988 are both
 * positive.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.sistersage.SisterSageConfig;
import lorvalin.compoundv.sistersage.SuperIntelligenceManager;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2609;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2609.class)
public abstract class SuperIntelligenceFurnaceMixin {
	@Shadow
	private int field_11981;
	@Shadow
	private int field_11989;
	@Shadow
	private int field_11988;

	@Inject(method = "tick", at = @At("HEAD"))
	private static void compoundv$accelerate(class_1937 world, class_2338 pos, class_2680 state, class_2609 furnace, CallbackInfo callback) {
		SuperIntelligenceFurnaceMixin self = (SuperIntelligenceFurnaceMixin) (Object) furnace;
		// Both counters must be positive, so no progress is added when field_11981 or field_11988
		// is zero or less.
		if (!world.field_9236 && self.field_11981 > 0 && self.field_11988 > 0 && SuperIntelligenceManager.accelerates(world, pos)) {
			int bonus = SisterSageConfig.current().machineSpeedMultiplier - 1;
			// Capping at field_11988 - 1 leaves the last step to the furnace's own tick; with
			// multiplier 4, bonus 3, progress 5 and total 200 gives 8, and progress 198 is capped
			// at 199.
			self.field_11989 = Math.min(self.field_11988 - 1, self.field_11989 + bonus);
		}
	}
}
