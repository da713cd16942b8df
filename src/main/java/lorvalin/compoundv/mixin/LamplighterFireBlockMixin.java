/*
 * Intercepts scheduledTick on the mixed-in block. At positions where LamplighterManager reports
 * active draining, the vanilla tick is cancelled and the position is handed back to the world with
 * a delay of 5, so the check runs again later.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.lamplighter.LamplighterManager;

import net.minecraft.class_2338;
import net.minecraft.class_2358;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2358.class)
public abstract class LamplighterFireBlockMixin {
    @Inject(method = "scheduledTick", at = @At("HEAD"), cancellable = true)
    private void compoundv$preventDrainedFireSpread(class_2680 state, class_3218 world,
                                                    class_2338 pos, class_5819 random, CallbackInfo callback) {
        if (LamplighterManager.isActivelyDraining(world, pos)) {
            // This runs before cancel so another tick call reaches this position after the delay,
            // letting the check repeat for as long as draining lasts.
            world.method_39279(pos, state.method_26204(), 5);
            callback.cancel();
        }
    }
}
