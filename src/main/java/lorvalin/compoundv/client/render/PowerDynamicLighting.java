/*
 * Keeps named line-shaped dynamic lights in step with effects through the dynamic lights API's
 * behavior manager, which is captured at initialization. Callers update a light by id with a
 * growth value; the first update creates and registers it, later ones move and brighten it, and a
 * near-zero growth or a missing manager removes it. All lights share one static map keyed by id.
 */
package lorvalin.compoundv.client.render;

import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;
import dev.lambdaurora.lambdynlights.api.behavior.LineLightBehavior;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_3532;

import org.joml.Vector3d;

@Environment(EnvType.CLIENT)
public final class PowerDynamicLighting implements DynamicLightsInitializer {
    private static final Map<String, LineLightBehavior> LIGHTS = new HashMap<>();
    private static DynamicLightBehaviorManager manager;

    @Override
    public void onInitializeDynamicLights(DynamicLightsContext context) {
        manager = context.dynamicLightBehaviorManager();
    }

    public void onInitializeDynamicLights() {
    }

    public static void point(String id, class_243 pos, float growth) {
        line(id, pos, pos.method_1031(0.0, 0.08, 0.0), growth);
    }

    public static void line(String id, class_243 start, class_243 end, float growth) {
        // Growth at or below 0.01 counts as off, so a fading effect drops its light instead of
        // leaving a dim one behind.
        if (manager == null || growth <= 0.01f) {
            remove(id);
            return;
        }

        LineLightBehavior light = LIGHTS.computeIfAbsent(id, ignored -> create(start, end));
        float lightGrowth = class_3532.method_15363(growth, 0.0f, 1.0f);
        // Brightness grows with the square of growth, from 2 to 15; growth 0.5 gives round(5.25),
        // which is 5.
        int luminance = class_3532.method_15340(Math.round(2.0f + 13.0f * lightGrowth * lightGrowth), 2, 15);
        light.setStartPoint(start.field_1352, start.field_1351, start.field_1350);
        light.setEndPoint(end.field_1352, end.field_1351, end.field_1350);
        light.setLuminance(luminance);
    }

    public static void remove(String id) {
        LineLightBehavior light = LIGHTS.remove(id);
        if (light != null && manager != null) {
            manager.remove(light);
        }
    }

    public static void clearPrefix(String prefix) {
        // Matching keys are copied to a list first, since remove() changes the map being filtered.
        for (String id : LIGHTS.keySet().stream().filter(key -> key.startsWith(prefix)).toList()) {
            remove(id);
        }
    }

    private static LineLightBehavior create(class_243 start, class_243 end) {
        LineLightBehavior light = new LineLightBehavior(vector(start), vector(end), 2);
        manager.add(light);
        return light;
    }

    private static Vector3d vector(class_243 pos) {
        return new Vector3d(pos.field_1352, pos.field_1351, pos.field_1350);
    }
}
