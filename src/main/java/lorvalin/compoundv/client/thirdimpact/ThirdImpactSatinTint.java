/*
 * Drives a Satin post-processing shader that tints the screen, passing the stored intensity into
 * its Intensity uniform on each frame it renders. setIntensity and reset only change the stored
 * value, and the render callback registered by init reads it from there.
 */
package lorvalin.compoundv.client.thirdimpact;

import lorvalin.compoundv.TheBoysMod;

import ladysnake.satin.api.event.ShaderEffectRenderCallback;
import ladysnake.satin.api.managed.ManagedShaderEffect;
import ladysnake.satin.api.managed.ShaderEffectManager;
import ladysnake.satin.api.managed.uniform.Uniform1f;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
final class ThirdImpactSatinTint implements ThirdImpactTintEffect {
    private final ManagedShaderEffect shader = ShaderEffectManager.getInstance()
            .manage(TheBoysMod.id("shaders/post/third_impact_tint.json"));
    private final Uniform1f intensityUniform = shader.findUniform1f("Intensity");
    private float intensity;
    /**
     * Becomes true once the shader reports an error or throws, and nothing here clears it, so the
     * tint stays off from then on; reset does not touch it.
     */
    private boolean disabled;

    @Override
    public void init() {
        ShaderEffectRenderCallback.EVENT.register(tickDelta -> {
            // Skipping at near-zero intensity avoids a full-screen shader pass that would have no
            // visible effect.
            if (disabled || intensity <= 0.001F) {
                return;
            }

            try {
                intensityUniform.set(class_3532.method_15363(intensity, 0.0F, 1.0F));
                shader.render(tickDelta);
                if (shader.isErrored()) {
                    disabled = true;
                }
            } catch (RuntimeException exception) {
                disabled = true;
            }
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
