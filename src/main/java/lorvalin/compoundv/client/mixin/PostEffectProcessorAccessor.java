/*
 * Accessor for the post-effect processor's private list of passes, so client code can reach the
 * individual passes within it.
 */
package lorvalin.compoundv.client.mixin;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_279;
import net.minecraft.class_283;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_279.class)
public interface PostEffectProcessorAccessor {
    @Accessor("passes")
    List<class_283> compoundv$getPasses();
}
