/*
 * Bridges Starlight effects to LambDynamicLights as line lights, one per integer light id. The
 * behavior manager arrives through the initializer callback. Until then updatePoint does nothing,
 * and remove and clear only drop local entries.
 */
package lorvalin.compoundv.client.starlight;

import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;
import dev.lambdaurora.lambdynlights.api.behavior.LineLightBehavior;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

import org.joml.Vector3d;

@Environment(EnvType.CLIENT)
public final class StarlightDynamicLighting implements DynamicLightsInitializer {
    /**
     * A light is added to the manager once when created and afterwards moved in place; it leaves
     * the manager only through remove or clear.
     */
    private static final Map<Integer, LineLightBehavior> LIGHTS = new HashMap<>();
    private static DynamicLightBehaviorManager manager;

    public void onInitializeDynamicLights(DynamicLightsContext context) {
        manager = context.dynamicLightBehaviorManager();
    }

    // No-argument entrypoint; nothing to set up here.
    public void onInitializeDynamicLights() {
    }

    public static void updatePoint(int lightId, class_243 position, float intensity) {
        if (manager == null) {
            return;
        }

        LineLightBehavior light = LIGHTS.computeIfAbsent(lightId, ignored -> createLine(position, position.method_1031(0.0, 0.08, 0.0)));
        // Intensity is clamped to 0..1, scaled by 15 and rounded, with a floor of 1. For example,
        // 0.5 gives 7.5, which rounds to 8, while 0 or a negative value gives 1, so a tracked
        // light never goes fully dark.
        int luminance = Math.min(15, Math.max(1, Math.round(15.0F * Math.max(0.0F, Math.min(1.0F, intensity)))));
        light.setStartPoint(position.field_1352, position.field_1351, position.field_1350);
        light.setEndPoint(position.field_1352, position.field_1351 + 0.08, position.field_1350);
        light.setLuminance(luminance);
    }

    public static void remove(int lightId) {
        LineLightBehavior light = LIGHTS.remove(lightId);
        if (light != null && manager != null) {
            manager.remove(light);
        }
    }

    public static void clear() {
        if (manager != null) {
            for (LineLightBehavior light : LIGHTS.values()) {
                manager.remove(light);
            }
        }
        LIGHTS.clear();
    }

    private static LineLightBehavior createLine(class_243 start, class_243 end) {
        LineLightBehavior light = new LineLightBehavior(toVector(start), toVector(end), 15);
        manager.add(light);
        return light;
    }

    private static Vector3d toVector(class_243 vector) {
        return new Vector3d(vector.field_1352, vector.field_1351, vector.field_1350);
    }
}
