/*
 * Creates and updates two LambDynamicLights line lights per laser entity, one for the left beam
 * and one for the right beam. The manager arrives through the context-aware initializer. Until
 * then, update and remove leave the lights alone, although clear still empties the map. Each
 * update reuses the entity's pair, so the lights are only created and registered the first time an
 * entity id is seen.
 */
package lorvalin.compoundv.client.laser;

import lorvalin.compoundv.laser.LaserSnapshot;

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

/** Maintains client-only LambDynamicLights line sources for laser entities. */
@Environment(EnvType.CLIENT)
public final class LaserDynamicLighting implements DynamicLightsInitializer {
    /** Luminance given to a newly created line light before its first update. */
    private static final int EYE_LUMINANCE = 9;

    /**
     * Maps entity id to its registered pair of lights; an entry exists only while both lights have
     * been added to the manager.
     */
    private static final Map<Integer, LightPair> LIGHTS = new HashMap<>();
    /**
     * Null until onInitializeDynamicLights(context) runs.
     */
    private static DynamicLightBehaviorManager manager;

    @Override
    public void onInitializeDynamicLights(DynamicLightsContext context) {
        manager = context.dynamicLightBehaviorManager();
    }

    @Override
    public void onInitializeDynamicLights() {
        // Required by DynamicLightsInitializer; this client initializer uses the context-aware API.
    }

    /**
     * With no manager this is a no-op, so createPair (which uses the manager) is only reached once
     * one exists.
     */
    public static void update(int entityId, LaserSnapshot snapshot) {
        if (manager == null) {
            return;
        }
        // Glow-only lasers get no line light, and any pair left from earlier snapshots is removed.
        if (snapshot.glowOnly()) {
            remove(entityId);
            return;
        }
        LightPair pair = LIGHTS.computeIfAbsent(entityId, ignored -> createPair(snapshot));
        // Luminance runs from 10 up to a cap of 15; an intensity of 0.5 gives round(2.5) = 3, so
        // 13, and 1.0 or more gives 15.
        int luminance = Math.min(15, 10 + Math.round(snapshot.intensityFraction() * 5.0F));
        updateLine(pair.left, snapshot.leftStart(), lightEnd(snapshot.leftStart(), snapshot.leftEnd()), luminance);
        updateLine(pair.right, snapshot.rightStart(), lightEnd(snapshot.rightStart(), snapshot.rightEnd()), luminance);
    }

    public static void remove(int entityId) {
        LightPair pair = LIGHTS.remove(entityId);
        if (pair != null && manager != null) {
            manager.remove(pair.left);
            manager.remove(pair.right);
        }
    }

    /**
     * The map is emptied even without a manager, so no entry is left behind.
     */
    public static void clear() {
        if (manager != null) {
            for (LightPair pair : LIGHTS.values()) {
                manager.remove(pair.left);
                manager.remove(pair.right);
            }
        }
        LIGHTS.clear();
    }

    /**
     * Adds both lines to the manager before returning the pair. The creation luminance is replaced
     * by the first updateLine call in update.
     */
    private static LightPair createPair(LaserSnapshot snapshot) {
        LineLightBehavior left = createLine(snapshot.leftStart(), lightEnd(snapshot.leftStart(), snapshot.leftEnd()));
        LineLightBehavior right = createLine(snapshot.rightStart(),
                lightEnd(snapshot.rightStart(), snapshot.rightEnd()));
        manager.add(left);
        manager.add(right);
        return new LightPair(left, right);
    }

    private static LineLightBehavior createLine(class_243 start, class_243 end) {
        return new LineLightBehavior(toVector(start), toVector(end), EYE_LUMINANCE);
    }

    private static void updateLine(LineLightBehavior line, class_243 start, class_243 end, int luminance) {
        line.setStartPoint(start.field_1352, start.field_1351, start.field_1350);
        line.setEndPoint(end.field_1352, end.field_1351, end.field_1350);
        line.setLuminance(luminance);
    }

    /**
     * When start and end nearly coincide, the end is moved 0.01 up along Y from the start.
     */
    private static class_243 lightEnd(class_243 start, class_243 end) {
        if (start.method_1025(end) < 0.000_001D) {
            // Keep the line from collapsing to zero length.
            return start.method_1031(0.0D, 0.010D, 0.0D);
        }
        return end;
    }

    private static Vector3d toVector(class_243 vector) {
        return new Vector3d(vector.field_1352, vector.field_1351, vector.field_1350);
    }

    @Environment(EnvType.CLIENT)
    private record LightPair(LineLightBehavior left, LineLightBehavior right) {
    }
}
