/*
 * Exposes getAmbientSound of class_1308 as an interface method that callers reach by casting a mob
 * to this interface.
 */
package lorvalin.compoundv.mixin;

import net.minecraft.class_1308;
import net.minecraft.class_3414;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1308.class)
public interface MobEntitySoundInvoker {
    @Invoker("getAmbientSound")
    class_3414 compoundv$invokeGetAmbientSound();
}
