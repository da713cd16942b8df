/*
 * Accessor for the private sides array of a cuboid inside a model part. It returns the field
 * itself, so changes to the array's elements affect that cuboid.
 */
package lorvalin.compoundv.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_630.class_628.class)
public interface ModelPartCuboidAccessor {
    @Accessor("sides")
    class_630.class_593[] compoundv$getSides();
}
