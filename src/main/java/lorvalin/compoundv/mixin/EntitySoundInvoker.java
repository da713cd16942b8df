/*
 * Exposes the entity's sound methods for direct calls; EntityMixin's step-sound redirect uses
 * compoundv$invokePlayStepSound to reach the original playStepSound when a presented form does not
 * handle the step.
 */
package lorvalin.compoundv.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3414;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1297.class)
public interface EntitySoundInvoker {
    @Invoker("getSwimSound") class_3414 compoundv$invokeGetSwimSound();
    @Invoker("getSplashSound") class_3414 compoundv$invokeGetSplashSound();
    @Invoker("getHighSpeedSplashSound") class_3414 compoundv$invokeGetHighSpeedSplashSound();

    @Invoker("playStepSound")
    void compoundv$invokePlayStepSound(class_2338 pos, class_2680 state);
}
