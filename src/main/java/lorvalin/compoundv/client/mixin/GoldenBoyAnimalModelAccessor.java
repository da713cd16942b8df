/*
 * Generates an invoker for getHeadParts on class_4592, returning its class_630 head parts as an
 * Iterable without reflection.
 */
package lorvalin.compoundv.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4592;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_4592.class)
public interface GoldenBoyAnimalModelAccessor {
    @Invoker("getHeadParts")
    Iterable<class_630> compoundv$goldenBoyHeadParts();
}
