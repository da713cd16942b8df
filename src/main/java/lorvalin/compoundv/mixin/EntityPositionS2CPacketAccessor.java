/*
 * Exposes setters for the final fields of class_2777, so an instance already built can have its
 * id, position and rotation changed; @Mutable removes the final modifier that would otherwise make
 * the setters fail.
 */
package lorvalin.compoundv.mixin;

import net.minecraft.class_2777;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2777.class)
public interface EntityPositionS2CPacketAccessor {
    @Mutable @Accessor("id") void setId(int id);
    @Mutable @Accessor("x") void setX(double x);
    @Mutable @Accessor("y") void setY(double y);
    @Mutable @Accessor("z") void setZ(double z);
    /**
     * Yaw and pitch are stored as bytes, so callers must pass values already packed into that
     * range.
     */
    @Mutable @Accessor("yaw") void setYaw(byte yaw);
    @Mutable @Accessor("pitch") void setPitch(byte pitch);
}
