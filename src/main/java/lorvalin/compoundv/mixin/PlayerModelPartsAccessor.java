/*
 * Reads the static PLAYER_MODEL_PARTS key of class_1657; the AssertionError body never runs
 * because Mixin replaces it with the field access.
 */
package lorvalin.compoundv.mixin;

import net.minecraft.class_1657;
import net.minecraft.class_2940;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1657.class)
public interface PlayerModelPartsAccessor {
    @Accessor("PLAYER_MODEL_PARTS")
    static class_2940<Byte> compoundv$getPlayerModelParts() {
        throw new AssertionError();
    }
}
