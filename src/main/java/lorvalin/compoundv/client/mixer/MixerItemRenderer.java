/*
 * Serves as the mixer's dynamic item renderer, passing every draw unchanged to
 * MixerBlockEntityRenderer.renderAsItem, which draws the full static mesh without animation,
 * liquids or ingredient.
 */
package lorvalin.compoundv.client.mixer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;

@Environment(EnvType.CLIENT)
public final class MixerItemRenderer implements BuiltinItemRendererRegistry.DynamicItemRenderer {
	@Override
	public void render(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
		MixerBlockEntityRenderer.renderAsItem(stack, mode, matrices, vertexConsumers, light, overlay);
	}
}
