/*
 * Holds a per-thread scale factor that defaults to 1. begin sets it, current reads it, and end
 * restores 1.
 */
package lorvalin.compoundv.client.size;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public final class ScaledFireworkContext {
    private static final ThreadLocal<Float> SCALE = ThreadLocal.withInitial(() -> 1.0F);

    private ScaledFireworkContext() {
    }

    public static void begin(float scale) {
        // The value is clamped, so begin(0) stores 0.01 and begin(50) stores 10.
        SCALE.set(class_3532.method_15363(scale, 0.01F, 10.0F));
    }

    public static float current() {
        return SCALE.get();
    }

    public static void end() {
        SCALE.set(1.0F);
    }
}
