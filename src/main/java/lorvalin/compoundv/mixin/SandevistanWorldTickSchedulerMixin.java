/*
 * Adds a time-dilation gate to chunk tick scheduling by redirecting the LongPredicate test inside
 * collectTickableChunkTickSchedulers. A chunk position passes only if the original test passes and
 * SandevistanManager.shouldAdvanceChunk agrees. When SandevistanTickContext holds no world, the
 * original test alone decides.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.speed.SandevistanTickContext;

import java.util.function.LongPredicate;

import net.minecraft.class_3218;
import net.minecraft.class_6757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_6757.class)
public abstract class SandevistanWorldTickSchedulerMixin<T> {
    @Redirect(
        method = "collectTickableChunkTickSchedulers",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/function/LongPredicate;test(J)Z"
        )
    )
    private boolean compoundv$gateDilatedScheduledChunk(LongPredicate original, long pos) {
        class_3218 world = SandevistanTickContext.currentWorld();
        return original.test(pos) && (world == null || SandevistanManager.shouldAdvanceChunk(world, pos));
    }
}
