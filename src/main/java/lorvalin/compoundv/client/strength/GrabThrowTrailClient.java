/*
 * Draws a short-lived trail behind entities the server reports as thrown. A START packet gives an
 * entity id and a duration in world ticks; each client tick drops finished or missing entries and
 * feeds the entity's centre and direction of travel into the trail's visual state, and the last
 * world render pass draws every remaining trail through LegacyReentryRenderer. All entries are
 * tied to one world object and are cleared when the world changes, when there is no world, or on
 * disconnect.
 */
package lorvalin.compoundv.client.strength;

import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.flight.LegacyReentryRenderer;
import lorvalin.compoundv.client.render.AbilityBloom;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.strength.GrabThrowTrailNetworking;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class GrabThrowTrailClient {
    private static final Map<Integer, Trail> TRAILS = new HashMap<>();
    /**
     * The world the current trails belong to, compared by reference; any different world clears
     * TRAILS first.
     */
    private static Object stateWorld;

    private GrabThrowTrailClient() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(GrabThrowTrailNetworking.START,
                (client, handler, buffer, sender) -> {
                    int entityId = buffer.method_10816();
                    int duration = buffer.method_10816();
                    client.execute(() -> start(client, entityId, duration));
                });
        ClientTickEvents.END_CLIENT_TICK.register(GrabThrowTrailClient::tick);
        WorldRenderEvents.LAST.register(GrabThrowTrailClient::render);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
    }

    public static boolean isActive(class_1297 entity) {
        return entity != null && TRAILS.containsKey(entity.method_5628());
    }

    private static void start(class_310 client, int entityId, int duration) {
        if (client.field_1687 == null) return;
        if (stateWorld != client.field_1687) clearFor(client.field_1687);
        // The expiry is world time plus at least one tick: at time 1000 a duration of 0 expires at
        // 1001 and a duration of 20 at 1020. Since removal needs now > expiresAt, the trail still
        // ticks at 1020.
        TRAILS.put(entityId, new Trail(client.field_1687.method_8510() + Math.max(1, duration)));
    }

    private static void tick(class_310 client) {
        // With no world the trails and the stored world are dropped together.
        if (client.field_1687 == null) {
            clear();
            return;
        }
        if (stateWorld != client.field_1687) clearFor(client.field_1687);
        long now = client.field_1687.method_8510();
        Iterator<Map.Entry<Integer, Trail>> iterator = TRAILS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            class_1297 entity = client.field_1687.method_8469(entry.getKey());
            Trail trail = entry.getValue();
            // An entry ends when its entity is missing, removed, no longer alive, or past its
            // expiry.
            if (entity == null || entity.method_31481() || !entity.method_5805() || now > trail.expiresAt) {
                iterator.remove();
                continue;
            }

            class_243 velocity = entity.method_18798();
            // Direction is updated only when squared speed exceeds 1.0e-6 (speed above 0.001), so
            // a stalled entity keeps its last heading; a trail that has never moved keeps the zero
            // start value and is not updated.
            if (velocity.method_1027() > 1.0e-6) trail.direction = velocity.method_1029();
            if (trail.direction.method_1027() > 1.0e-6) {
                trail.visual.update(now, entity.method_5829().method_1005(),
                        trail.direction, 1f, true);
            }
        }
    }

    private static void render(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || TRAILS.isEmpty()) return;
        VisualEffectsConfig.Level level = VisualEffectsConfig.get().aerodynamicVfx;
        // The aerodynamic effects level controls the trail: OFF skips drawing, and a missing
        // consumer source also stops it.
        if (level == VisualEffectsConfig.Level.OFF || context.consumers() == null) return;
        class_4588 consumer = AbilityBloom.luminous(
                context.consumers(), AbilityRenderLayers.lightning());
        Matrix4f matrix = context.matrixStack().method_23760().method_23761();
        class_243 camera = context.camera().method_19326();
        // REDUCED draws at half density; any other level that reaches here uses full density.
        float density = level == VisualEffectsConfig.Level.REDUCED ? 0.5f : 1f;
        for (var entry : TRAILS.entrySet()) {
            class_1297 entity = client.field_1687.method_8469(entry.getKey());
            // Entities farther than 16384 (128 squared) from the local player by method_5858 are
            // skipped, as are ids that no longer resolve.
            if (entity == null || entity.method_5858(client.field_1724) > 16384.0) continue;
            LegacyReentryRenderer.drawGrabTrail(matrix, consumer, camera, entry.getValue().visual,
                    Math.max(0.28f, entity.method_17681() * 0.55f), density);
        }
    }

    /**
     * Used when a new world is seen; unlike clear, it records that world as the owner of later
     * trails.
     */
    private static void clearFor(Object world) {
        TRAILS.clear();
        stateWorld = world;
    }

    private static void clear() {
        TRAILS.clear();
        stateWorld = null;
    }

    @Environment(EnvType.CLIENT)
    private static final class Trail {
        private final long expiresAt;
        private final LegacyReentryRenderer.State visual =
                new LegacyReentryRenderer.State();
        /**
         * Starts at zero, and tick replaces it with a normalized velocity once the entity moves.
         */
        private class_243 direction = class_243.field_1353;

        private Trail(long expiresAt) {
            this.expiresAt = expiresAt;
        }
    }
}
