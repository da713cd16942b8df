/*
 * Accessor for a model part's private children map, keyed by child name, so client code can reach
 * child parts by name.
 */
package lorvalin.compoundv.client.mixin;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_630.class)
public interface ModelPartAccessor {
    @Accessor("children")
    Map<String, class_630> compoundv$getChildren();
}
