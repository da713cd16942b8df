/*
 * Generated setters for seven fields of a class_2613 packet: id, uuid, x, y, z, and byte-sized yaw
 * and pitch. @Mutable lets Mixin write these final fields, so mod code can alter a built packet in
 * place.
 */
package lorvalin.compoundv.mixin;

import java.util.UUID;

import net.minecraft.class_2613;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2613.class)
public interface PlayerSpawnS2CPacketAccessor {
    @Mutable
    @Accessor("id")
    void setId(int id);

    @Mutable
    @Accessor("uuid")
    void setUuid(UUID uuid);

    @Mutable
    @Accessor("x")
    void setX(double x);

    @Mutable
    @Accessor("y")
    void setY(double y);

    @Mutable
    @Accessor("z")
    void setZ(double z);

    @Mutable
    @Accessor("yaw")
    void setYaw(byte yaw);

    @Mutable
    @Accessor("pitch")
    void setPitch(byte pitch);
}
