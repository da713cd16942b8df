/*
 * Generated accessor for class_1297's static FLAGS tracked-data key. Mixin supplies the body, so
 * the AssertionError is reached only if the accessor is not applied.
 */
package lorvalin.compoundv.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_2940;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1297.class)
public interface EntityAccessor {
    @Accessor("FLAGS")
    static class_2940<Byte> compoundv$getFlags() {
        throw new AssertionError();
    }
}
