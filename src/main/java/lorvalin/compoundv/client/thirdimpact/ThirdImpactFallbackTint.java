/*
 * Draws a translucent red rectangle over the HUD whenever the stored intensity is above zero, with
 * opacity scaled by that intensity; it needs no shader, and each init call registers another HUD
 * callback.
 */
package lorvalin.compoundv.client.thirdimpact;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
final class ThirdImpactFallbackTint implements ThirdImpactTintEffect {
    private float intensity;

    @Override
    public void init() {
        HudRenderCallback.EVENT.register((context, tickDelta) -> {
            // Near-zero intensity skips drawing entirely.
            if (intensity <= 0.001F) {
                return;
            }

            int alpha = class_3532.method_15340(Math.round(112.0F * intensity), 0, 112);
            // Alpha goes in the top byte over a fixed red RGB, so intensity 0.5 gives alpha 56 and
            // colour 0x38C01818.
            int color = (alpha << 24) | 0xC01818;
            context.method_25294(0, 0, context.method_51421(), context.method_51443(), color);
        });
    }

    @Override
    public void setIntensity(float intensity) {
        this.intensity = class_3532.method_15363(intensity, 0.0F, 1.0F);
    }

    @Override
    public void reset() {
        this.intensity = 0.0F;
    }
}
