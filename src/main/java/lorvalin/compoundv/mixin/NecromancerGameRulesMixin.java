/*
 * Overrides the boolean game rule lookup for the single rule field_19388. It reads false whenever
 * NecromancerManager says the current summon should not grief; all other rules and cases return
 * the stored value.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.necromancer.NecromancerManager;

import net.minecraft.class_1928;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1928.class)
public abstract class NecromancerGameRulesMixin {
    @Inject(method = "getBoolean", at = @At("HEAD"), cancellable = true)
    private void compoundv$disableSafeModeSummonGriefing(
            class_1928.class_4313<class_1928.class_4310> rule,
            CallbackInfoReturnable<Boolean> callback) {
        // The rule is matched by identity. The answer depends on which summon NecromancerManager
        // currently tracks, which the server world tick hooks set.
        if (rule == class_1928.field_19388
                && !NecromancerManager.shouldCurrentSummonGrief()) {
            callback.setReturnValue(false);
        }
    }
}
