/*
 * Exposes the static SPELL tracked-data key of the spellcasting illager class, so client code can
 * read its synced spell byte.
 */
package lorvalin.compoundv.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1617;
import net.minecraft.class_2940;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_1617.class)
public interface SpellcastingIllagerRenderStateAccessor {
    @Accessor("SPELL")
    static class_2940<Byte> compoundv$getSpellTrackedData() {
        // Mixin replaces this body at runtime with the field read.
        throw new AssertionError();
    }
}
