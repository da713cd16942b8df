/*
 * Wraps each scheduled-tick call made from the server world's tick, so SandevistanTickContext
 * records the world and scheduler for exactly as long as that call runs.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.speed.SandevistanTickContext;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.BiConsumer;

import net.minecraft.class_3218;
import net.minecraft.class_6757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_3218.class)
public abstract class SandevistanServerWorldMixin {
    /**
     * Wraps the block and fluid scheduler ticks, so SandevistanWorldTickSchedulerMixin knows the
     * world whose scheduled ticks it is gating.
     */
    @WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/tick/WorldTickScheduler;tick(JILjava/util/function/BiConsumer;)V"))
    private void compoundv$enterSandevistanTick(class_6757<?> scheduler, long time, int maxTicks, BiConsumer<?, ?> ticker, Operation<Void> original) {
        // The block and the fluid scheduler calls both match this target, so each is wrapped
        // separately with its own scheduler recorded.
        SandevistanTickContext.enter((class_3218) (Object) this, scheduler);
        try {
            original.call(scheduler, time, maxTicks, ticker);
        } finally {
            // exit runs in finally so a throwing tick cannot leave this world's context active for
            // later code.
            SandevistanTickContext.exit();
        }
    }
}
