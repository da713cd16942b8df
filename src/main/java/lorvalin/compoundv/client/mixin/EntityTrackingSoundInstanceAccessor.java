/*
 * Exposes the private entity field of class_1106 as a class_1297 through a generated Mixin
 * accessor, so client code can read it without reflection.
 */
package lorvalin.compoundv.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1106;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_1106.class)
public interface EntityTrackingSoundInstanceAccessor {
    @Accessor("entity")
    class_1297 compoundv$getEntity();
}
