/*
 * Drives LambDynamicLights line lights for Granite visuals, keyed by an integer visual id. The
 * manager is captured when LambDynamicLights calls the context initializer. Until then, update,
 * updatePoint and remove do no manager work, and clear only empties the map. The first update for
 * an id creates a line and adds it to the manager. Later updates only move its endpoints and
 * change its luminance. remove and clear take lights back out of the manager so none stay
 * registered.
 */
package lorvalin.compoundv.client.granite;

import lorvalin.compoundv.granite.GraniteBlastSnapshot;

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

/** Registers Granite's optional LambDynamicLights line lights. */
@Environment(EnvType.CLIENT)
public final class GraniteDynamicLighting implements DynamicLightsInitializer {
    /**
     * Holds one light per visual id; an entry lives from its first update until remove or clear.
     */
    private static final Map<Integer, LineLightBehavior> LIGHTS = new HashMap<>();
    /**
     * Stays null if LambDynamicLights never invokes the context initializer; every public method
     * checks it before touching the manager.
     */
    private static DynamicLightBehaviorManager manager;

    @Override
    public void onInitializeDynamicLights(DynamicLightsContext context) {
        manager = context.dynamicLightBehaviorManager();
    }

    /**
     * Does nothing; only the context variant is used, to obtain the manager.
     */
    @Override
    public void onInitializeDynamicLights() {
    }

    public static void update(int visualId, GraniteBlastSnapshot snapshot) {
        if (manager == null) {
            return;
        }
        // The snapshot is only used for creation when the id is new; an existing light keeps its
        // object and is moved by updateLine below.
        LineLightBehavior light = LIGHTS.computeIfAbsent(visualId,
                ignored -> createLine(snapshot));
        // Maps intensityFraction onto luminance 9..15 and clamps outside that range: 0.5 gives
        // round(12.0) = 12, and a fraction of 2 gives 21, clamped to 15.
        int luminance = Math.min(15, Math.max(9,
                Math.round(9.0f + snapshot.intensityFraction() * 6.0f)));
        updateLine(light, snapshot.start(), lightEnd(snapshot.start(), snapshot.end()), luminance);
    }

    /** Lights a short vertical line at a single position. */
    public static void updatePoint(int visualId, class_243 position, float intensityFraction) {
        if (manager == null) {
            return;
        }
        LineLightBehavior light = LIGHTS.computeIfAbsent(visualId,
                ignored -> createLine(position, position.method_1031(0.0, 0.08, 0.0), 10));
        // Maps the fraction onto luminance 10..15: a fraction of 0.3 gives round(11.5) = 12.
        int luminance = Math.min(15, Math.max(10,
                Math.round(10.0f + intensityFraction * 5.0f)));
        updateLine(light, position, position.method_1031(0.0, 0.08, 0.0), luminance);
    }

    public static void remove(int visualId) {
        LineLightBehavior light = LIGHTS.remove(visualId);
        // Without a manager no light was ever created, so only the map entry needs dropping.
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
        // The map is emptied even when there is no manager.
        LIGHTS.clear();
    }

    private static LineLightBehavior createLine(GraniteBlastSnapshot snapshot) {
        // The creation luminance of 12 is replaced by updateLine in the same update call.
        return createLine(snapshot.start(), lightEnd(snapshot.start(), snapshot.end()), 12);
    }

    private static LineLightBehavior createLine(
            class_243 start,
            class_243 end,
            int luminance
    ) {
        LineLightBehavior light = new LineLightBehavior(toVector(start), toVector(end), luminance);
        // Registers the light on creation; callers must already have checked that manager is
        // non-null.
        manager.add(light);
        return light;
    }

    private static void updateLine(
            LineLightBehavior line,
            class_243 start,
            class_243 end,
            int luminance
    ) {
        // Copies the x, y and z components straight into the existing light, with no new vector.
        line.setStartPoint(start.field_1352, start.field_1351, start.field_1350);
        line.setEndPoint(end.field_1352, end.field_1351, end.field_1350);
        line.setLuminance(luminance);
    }

    private static class_243 lightEnd(class_243 start, class_243 end) {
        // Treats a squared distance under 1e-6 (about 0.001 apart) as the same point and lifts the
        // end 0.01 upward, so the line keeps a nonzero length.
        if (start.method_1025(end) < 1.0e-6) {
            return start.method_1031(0.0, 0.01, 0.0);
        }
        return end;
    }

    private static Vector3d toVector(class_243 vector) {
        return new Vector3d(vector.field_1352, vector.field_1351, vector.field_1350);
    }
}
