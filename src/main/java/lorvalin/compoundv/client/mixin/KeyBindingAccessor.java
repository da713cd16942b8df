/*
 * Exposes the private boundKey field of class_304 as a class_3675.class_306 through a generated
 * Mixin accessor.
 */
package lorvalin.compoundv.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_304.class)
public interface KeyBindingAccessor {
    @Accessor("boundKey")
    class_3675.class_306 compoundv$getBoundKey();
}
