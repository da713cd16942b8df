/*
 * Accessor for a particle's position, age and velocity, which can be read, and its maximum age and
 * alpha, which can be written. The Sandevistan particle mixins read x and z through it to choose
 * timing at each particle's location.
 */
package lorvalin.compoundv.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_703.class)
public interface ParticleAccessor {
    @Accessor("x")
    double compoundv$getX();

    @Accessor("y")
    double compoundv$getY();

    @Accessor("z")
    double compoundv$getZ();

    @Accessor("age")
    int compoundv$getAge();

    @Accessor("maxAge")
    void compoundv$setMaxAge(int maxAge);

    @Accessor("velocityX")
    double compoundv$getVelocityX();

    @Accessor("velocityY")
    double compoundv$getVelocityY();

    @Accessor("velocityZ")
    double compoundv$getVelocityZ();

    @Accessor("alpha")
    void compoundv$setAlpha(float alpha);
}
