/*
 * Draws the soul orb item with the same model, centered in the item's unit space and scaled up,
 * with one display mode getting a larger size.
 */
package lorvalin.compoundv.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;

@Environment(EnvType.CLIENT)
public final class SoulOrbItemRenderer implements BuiltinItemRendererRegistry.DynamicItemRenderer {
    private final SoulOrbRenderModel model = new SoulOrbRenderModel();

    @Override
    public void render(class_1799 stack, class_811 mode, class_4587 matrices,
                       class_4597 vertexConsumers, int light, int overlay) {
        matrices.method_22903();
        matrices.method_46416(0.5f, 0.5f, 0.5f);
        float scale = mode == class_811.field_4317 ? 1.7f : 1.35f;
        matrices.method_22905(scale, scale, scale);
        // Animation time comes from the wall clock at 20 steps per second and wraps every 20
        // seconds.
        model.render(matrices, vertexConsumers, (System.currentTimeMillis() % 20_000L) / 50.0f);
        matrices.method_22909();
    }
}
