/*
 * Client-side entry point for the sonic effect that passes registration, triggers and resets on to
 * WorldVfxCompositor; the one-argument trigger uses a scale of 1.0.
 */
package lorvalin.compoundv.client.sonic;

import lorvalin.compoundv.client.render.WorldVfxCompositor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public final class SonicWhistleShader {
    private SonicWhistleShader() {
    }

    public static void register() {
        WorldVfxCompositor.register();
    }

    public static void trigger(class_243 originPosition) {
        trigger(originPosition, 1.0F);
    }

    public static void trigger(class_243 originPosition, float scale) {
        WorldVfxCompositor.triggerSonic(originPosition, scale);
    }

    /**
     * Runs from the disconnect hook so that no pulse carries over into the next session.
     */
    public static void reset() {
        WorldVfxCompositor.resetSonic();
    }
}
