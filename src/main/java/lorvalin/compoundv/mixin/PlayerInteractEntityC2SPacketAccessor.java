/*
 * Generated getter for the entityId field of class_2824, letting mod code read which entity the
 * packet names.
 */
package lorvalin.compoundv.mixin;

import net.minecraft.class_2824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2824.class)
public interface PlayerInteractEntityC2SPacketAccessor {
    @Accessor("entityId")
    int compoundv$getEntityId();
}
