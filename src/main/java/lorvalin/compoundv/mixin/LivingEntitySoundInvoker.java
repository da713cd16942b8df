/*
 * Exposes getHurtSound, getDeathSound, playHurtSound and getSoundVolume of class_1309 as interface
 * methods. Callers cast the entity to this interface to call them, as MobEntityMixin does for the
 * volume.
 */
package lorvalin.compoundv.mixin;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_3414;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1309.class)
public interface LivingEntitySoundInvoker {
    @Invoker("getHurtSound")
    class_3414 compoundv$invokeGetHurtSound(class_1282 source);

    @Invoker("getDeathSound")
    class_3414 compoundv$invokeGetDeathSound();

    @Invoker("playHurtSound")
    void compoundv$invokePlayHurtSound(class_1282 source);

    @Invoker("getSoundVolume")
    float compoundv$invokeGetSoundVolume();
}
