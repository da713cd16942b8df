package lorvalin.compoundv.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3940;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link class_3940}'s protected {@code scale} so particles can be resized after creation.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_3940.class)
public interface BillboardParticleAccessor {

	/**
	 * The string must match the field name in class_3940. The setter changes size on already
	 * spawned particles.
	 */
	@Accessor("scale")
	float compoundv$getScale();

	@Accessor("scale")
	void compoundv$setScale(float scale);
}
