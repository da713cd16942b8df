/*
 * Static accessor pair for the blend-state class's static active state, letting client code read
 * the current blend state and set it. Mixin supplies the real bodies, so the AssertionError lines
 * are placeholders that are not meant to run.
 */
package lorvalin.compoundv.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_277;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_277.class)
public interface NaqibBlendStateAccessor {
    @Accessor("activeBlendState")
    static class_277 compoundv$getActiveBlendState() {
        throw new AssertionError();
    }

    @Accessor("activeBlendState")
    static void compoundv$setActiveBlendState(class_277 state) {
        throw new AssertionError();
    }
}
