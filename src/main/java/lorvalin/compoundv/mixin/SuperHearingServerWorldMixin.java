/*
 * Forwards every game event emitted in a server world, with its position and emitter, to
 * SuperHearingManager.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.hearing.SuperHearingManager;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5712;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
public abstract class SuperHearingServerWorldMixin {
    /**
     * Every game event of this world passes here, so super-hearing listeners hear each one.
     */
    @Inject(method = "emitGameEvent", at = @At("HEAD"))
    private void compoundv$echoSuperHearing(class_5712 event, class_243 emitterPos, class_5712.class_7397 emitter, CallbackInfo callback) {
        // Injected at HEAD without cancelling, so the manager sees the event first and vanilla
        // listeners still receive it afterwards.
        SuperHearingManager.onGameEvent((class_3218) (Object) this, event, emitterPos, emitter);
    }
}
