package lorvalin.compoundv.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_7094;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for the private {@code AnimationState} timestamps, so an animation state's elapsed
 * time can be rewritten in place.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_7094.class)
public interface AnimationStateAccessor {

	/**
	 * updatedAt and timeRunning must be rewritten together to shift elapsed time consistently. The
	 * strings must name the target's fields exactly.
	 */
	@Accessor("updatedAt")
	long compoundv$getUpdatedAt();

	@Accessor("updatedAt")
	void compoundv$setUpdatedAt(long value);

	@Accessor("timeRunning")
	long compoundv$getTimeRunning();

	@Accessor("timeRunning")
	void compoundv$setTimeRunning(long value);
}
