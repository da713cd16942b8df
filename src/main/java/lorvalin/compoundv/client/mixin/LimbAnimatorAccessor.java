/*
 * Generates a getter and setter for each of three private float fields of class_8080: prevSpeed,
 * speed and pos. Callers can read and overwrite that animation state directly.
 */
package lorvalin.compoundv.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_8080;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_8080.class)
public interface LimbAnimatorAccessor {
    @Accessor("prevSpeed")
    float compoundv$getPreviousSpeed();

    @Accessor("prevSpeed")
    void compoundv$setPreviousSpeed(float speed);

    @Accessor("speed")
    float compoundv$getSpeed();

    @Accessor("speed")
    void compoundv$setSpeed(float speed);

    @Accessor("pos")
    float compoundv$getPosition();

    @Accessor("pos")
    void compoundv$setPosition(float position);
}
