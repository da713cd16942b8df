/*
 * Wraps each tickEntity call in the server world with begin and end calls to NecromancerManager,
 * so code running during that tick knows which entity is ticking. Any entity passed to spawnEntity
 * in the meantime is first handed to inheritCurrentSummonOwner.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.necromancer.NecromancerManager;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3218.class)
public abstract class NecromancerServerWorldMixin {
    @Inject(method = "tickEntity", at = @At("HEAD"))
    private void compoundv$beginNecromancerSummonTick(class_1297 entity, CallbackInfo callback) {
        NecromancerManager.beginSummonTick(entity);
    }

    @Inject(method = "tickEntity", at = @At("RETURN"))
    private void compoundv$endNecromancerSummonTick(class_1297 entity, CallbackInfo callback) {
        // Pairs with the HEAD hook, so the state set by beginSummonTick covers only this entity's
        // tick.
        NecromancerManager.endSummonTick();
    }

    @Inject(method = "spawnEntity", at = @At("HEAD"))
    private void compoundv$inheritNecromancerSummonOwner(
            class_1297 entity, CallbackInfoReturnable<Boolean> callback) {
        // Runs at HEAD so the owner is passed on before the rest of spawnEntity runs.
        NecromancerManager.inheritCurrentSummonOwner(entity);
    }
}
