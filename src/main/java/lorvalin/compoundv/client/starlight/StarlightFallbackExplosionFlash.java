/*
 * Fallback explosion flash that fills the whole HUD with a fixed colour whose alpha follows a wave
 * spreading from a center. trigger records the center, radius and timing. The HUD callback from
 * init recomputes intensity every frame from the camera's distance to that center. The flash ends
 * on reset, on timeout, or when the player or world is missing, and triggerPoint does nothing.
 */
package lorvalin.compoundv.client.starlight;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_156;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;

@Environment(EnvType.CLIENT)
final class StarlightFallbackExplosionFlash implements StarlightExplosionFlashEffect {
    private class_243 center = class_243.field_1353;
    private float radius;
    private long startedAtMillis;
    private long expansionMillis;
    private boolean active;

    @Override
    public void init() {
        HudRenderCallback.EVENT.register((context, tickDelta) -> {
            float intensity = explosionIntensity();
            if (intensity <= 0.001f) return;

            // Alpha is round(145 × intensity) bounded by 0 and 190 and placed in the top byte
            // above the fixed low 24 bits, so intensity 0.5 gives 73.
            int alpha = class_3532.method_15340(Math.round(145.0f * intensity), 0, 190);
            int color = (alpha << 24) | 0xFFD54A;
            context.method_25294(0, 0, context.method_51421(), context.method_51443(), color);
        });
    }

    @Override
    public void trigger(class_243 center, float radius, int expansionTicks) {
        this.center = center;
        // A minimum radius of 0.1 keeps distance/radius finite, and expansion time is 50 per tick
        // with a floor of 50, so 20 ticks give 1000.
        this.radius = Math.max(0.1f, radius);
        this.expansionMillis = Math.max(50L, expansionTicks * 50L);
        this.startedAtMillis = class_156.method_658();
        this.active = true;
    }

    @Override
    public void triggerPoint(class_243 worldPosition) {
        // The fallback has no point flash.
    }

    @Override
    public void reset() {
        this.active = false;
    }

    /**
     * Example: radius 10, expansion 1000, camera 5 away, so the wave arrives at 500. At elapsed
     * 440, sinceArrival is -60, giving 0.22 × 0.5 = 0.11. At 830 it is 330, giving e^-1 ≈ 0.37.
     * Past 1650 the flash ends.
     */
    private float explosionIntensity() {
        if (!this.active) return 0.0f;

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) {
            this.active = false;
            return 0.0f;
        }

        long elapsed = class_156.method_658() - this.startedAtMillis;
        class_4184 camera = client.field_1773.method_19418();
        double distance = camera.method_19326().method_1022(this.center);
        // Full strength within the radius, fading linearly to zero 32 beyond it.
        float distanceFade = class_3532.method_15363(1.0f - (float) Math.max(0.0, distance - this.radius) / 32.0f, 0.0f, 1.0f);
        if (distanceFade <= 0.0f) return 0.0f;

        float arrivalProgress = class_3532.method_15363((float) (distance / this.radius), 0.0f, 1.0f);
        long arrivalMillis = Math.round(arrivalProgress * this.expansionMillis);
        long sinceArrival = elapsed - arrivalMillis;

        if (elapsed > this.expansionMillis + 650L) {
            this.active = false;
            return 0.0f;
        }

        if (sinceArrival < -120L) return 0.0f;
        if (sinceArrival < 0L) {
            float buildup = 1.0f + (sinceArrival / 120.0f);
            return 0.22f * buildup * distanceFade;
        }
        return (float) Math.exp(-sinceArrival / 330.0) * distanceFade;
    }
}
