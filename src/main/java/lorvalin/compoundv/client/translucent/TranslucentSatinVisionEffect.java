/*
 * Shows a vision effect either through a Satin post shader or through a fallback overlay,
 * forwarding every init, setActive and tick call to the fallback so it holds the same state if it
 * has to take over. The shader pass runs only while active, not disabled and enabled in the
 * current config, and rendersPostShader reports that same condition. Config values are read again
 * on every frame, so changes apply at once.
 */
package lorvalin.compoundv.client.translucent;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.translucent.TranslucentConfig;

import ladysnake.satin.api.event.ShaderEffectRenderCallback;
import ladysnake.satin.api.managed.ManagedShaderEffect;
import ladysnake.satin.api.managed.ShaderEffectManager;
import ladysnake.satin.api.managed.uniform.Uniform1f;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
final class TranslucentSatinVisionEffect implements TranslucentVisionEffect {
    private final TranslucentFallbackVisionEffect fallback = new TranslucentFallbackVisionEffect();
    private final ManagedShaderEffect shader = ShaderEffectManager.getInstance()
            .manage(TheBoysMod.id("shaders/post/translucent_vision.json"));
    private final Uniform1f time = shader.findUniform1f("Time");
    private final Uniform1f intensity = shader.findUniform1f("Intensity");
    private final Uniform1f pulseStrength = shader.findUniform1f("PulseStrength");
    private final Uniform1f energyFractionUniform = shader.findUniform1f("EnergyFraction");

    private boolean active;
    private boolean initialized;
    private boolean disabled;
    /**
     * Counts tick calls; adding the frame's tickDelta gives a smooth Time uniform between ticks.
     */
    private float ticks;
    private float energyFraction = 1.0F;
    private float pulse;

    @Override
    public void init() {
        // The fallback is initialised on every call, ahead of the guard; only the shader callback
        // registration happens once.
        fallback.init();
        if (initialized) {
            return;
        }

        initialized = true;
        ShaderEffectRenderCallback.EVENT.register(tickDelta -> {
            if (!active || disabled || !TranslucentConfig.current().useVisionShader) {
                return;
            }

            try {
                time.set(ticks + tickDelta);
                intensity.set((float) TranslucentConfig.current().visionShaderIntensity);
                pulseStrength.set(pulse * (float) TranslucentConfig.current().visionPulseIntensity);
                energyFractionUniform.set(energyFraction);
                shader.render(tickDelta);
                if (shader.isErrored()) {
                    disabled = true;
                }
            } catch (RuntimeException exception) {
                // Once disabled, the shader pass stops for good and renderFallbackOverlay switches
                // to the fallback.
                disabled = true;
            }
        });
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
        fallback.setActive(active);
    }

    @Override
    public void tick(float energyFraction, boolean pulseActive) {
        ticks += 1.0F;
        // Only this copy is clamped to 0..1; the fallback receives the raw value.
        this.energyFraction = Math.max(0.0F, Math.min(1.0F, energyFraction));
        float target = pulseActive ? 1.0F : 0.0F;
        // Eases pulse 22% of the way toward 1 or 0 each tick: starting from 0 with the pulse on,
        // it reads 0.22, then 0.3916.
        pulse += (target - pulse) * 0.22F;
        fallback.tick(energyFraction, pulseActive);
    }

    @Override
    public void renderFallbackOverlay(class_332 context) {
        // The fallback draws only when the shader has failed or is turned off in config; active is
        // not checked here because the fallback was passed it through setActive.
        if (disabled || !TranslucentConfig.current().useVisionShader) {
            fallback.renderFallbackOverlay(context);
        }
    }

    @Override
    public boolean rendersPostShader() {
        return active && !disabled && TranslucentConfig.current().useVisionShader;
    }
}
