/*
 * Maps one class_1921 layer to another; TintedVertexConsumerProvider falls back to the unmapped
 * layer when map throws IllegalArgumentException.
 */
package lorvalin.compoundv.client.speed;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;

@FunctionalInterface
@Environment(EnvType.CLIENT)
public interface SandevistanAfterimageTarget {
    class_1921 map(class_1921 layer);
}
