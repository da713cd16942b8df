/*
 * After each grantCriterion call, passes the player's method_5682 result and the advancement's
 * method_688 value to MobPowerProgressionState. This happens only when the grant returned true and
 * field_13391 holds a player.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.power.mob.MobPowerProgressionState;

import net.minecraft.class_161;
import net.minecraft.class_2985;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2985.class)
public abstract class PlayerAdvancementTrackerMixin {
    @Shadow
    private class_3222 field_13391;

    @Inject(method = "grantCriterion", at = @At("RETURN"))
    private void compoundv$recordMobPowerMilestone(class_161 advancement, String criterionName,
                                                   CallbackInfoReturnable<Boolean> callback) {
        // A false return from grantCriterion skips recording, and the null check covers a tracker
        // with no player set.
        if (callback.getReturnValue() && field_13391 != null) {
            MobPowerProgressionState.recordAdvancement(field_13391.method_5682(), advancement.method_688());
        }
    }
}
