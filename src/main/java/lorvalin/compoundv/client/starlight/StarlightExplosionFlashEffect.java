/*
 * Common contract for the Starlight explosion flash, implemented here by both a Satin post-shader
 * effect and a HUD-overlay fallback.
 */
package lorvalin.compoundv.client.starlight;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
interface StarlightExplosionFlashEffect {
    void init();

    void trigger(class_243 center, float radius, int expansionTicks);

    void triggerPoint(class_243 worldPosition);

    void reset();
}
