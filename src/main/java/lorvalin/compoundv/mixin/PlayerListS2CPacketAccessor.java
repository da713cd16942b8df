/*
 * Generated getter for the entries list of a class_2703, whose class_2705 elements
 * PlayerListS2CPacketEntryAccessor can then rewrite.
 */
package lorvalin.compoundv.mixin;

import java.util.List;

import net.minecraft.class_2703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2703.class)
public interface PlayerListS2CPacketAccessor {
    @Accessor("entries")
    List<class_2703.class_2705> getEntries();
}
