/*
 * Keeps a client-side copy of a server-driven event and draws it in the world. Snapshot packets
 * set the event id, seed, center, elapsed and duration, and the cross list is rebuilt from the
 * seed whenever the id or seed changes. Each client tick advances the elapsed time by one, pushes
 * a pulsing intensity to the tint effect, and resets once the duration is reached. Each world
 * render past tick 60 draws three sphere shells, a terrain-following ring and the crosses into one
 * buffer, with every position made relative to the camera. A STOP packet, a disconnect or the end
 * of the duration all go through reset, which clears the state and the tint.
 */
package lorvalin.compoundv.client.thirdimpact;

import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.thirdimpact.ThirdImpactCrossPattern;
import lorvalin.compoundv.thirdimpact.ThirdImpactNetworking;
import lorvalin.compoundv.thirdimpact.ThirdImpactTimeline;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1109;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class ThirdImpactClient {
    /**
     * Built when the class loads; register calls its init before any tick or packet can use it.
     */
    private static final ThirdImpactTintEffect TINT = createTintEffect();
    /**
     * Filled by buildCrosses, read by renderCrosses and emptied by reset; the packet handlers hand
     * their work to client.execute, so the list is only touched from the client thread.
     */
    private static final List<CrossVisual> CROSSES = new ArrayList<>();

    private static boolean active;
    private static UUID eventId;
    private static long visualSeed;
    /**
     * Center of every effect; a snapshot replaces this default with the received position.
     */
    private static class_2338 spawn = class_2338.field_10980;
    /**
     * Float so the timeline helpers get a continuous value; it rises by 1 per tick and is capped
     * at durationTicks.
     */
    private static float elapsedTicks;
    /**
     * Default of 1200 ticks, used only until a snapshot arrives with its own duration.
     */
    private static int durationTicks = 20 * 60;
    /**
     * World whose ground heights are stored in the crosses; a different world forces those heights
     * to be read again.
     */
    private static class_1937 cachedWorld;

    private ThirdImpactClient() {}

    public static void register() {
        TINT.init();

        // The fields must be read in the same order the sender writes them; the values are copied
        // into locals so the deferred task does not touch the buffer.
        ClientPlayNetworking.registerGlobalReceiver(ThirdImpactNetworking.SNAPSHOT, (client, handler, buffer, sender) -> {
            UUID receivedEventId = buffer.method_10790();
            long receivedSeed = buffer.readLong();
            class_2338 receivedSpawn = buffer.method_10811();
            int receivedElapsed = buffer.method_10816();
            int receivedDuration = buffer.method_10816();
            client.execute(() -> applySnapshot(receivedEventId, receivedSeed, receivedSpawn, receivedElapsed, receivedDuration));
        });
        ClientPlayNetworking.registerGlobalReceiver(ThirdImpactNetworking.STOP, (client, handler, buffer, sender) -> client.execute(ThirdImpactClient::reset));
        // A count followed by that many floats; one sound is played per pitch. A negative count
        // makes the array allocation throw.
        ClientPlayNetworking.registerGlobalReceiver(ThirdImpactNetworking.CROSS_SOUNDS, (client, handler, buffer, sender) -> {
            int count = buffer.method_10816();
            float[] pitches = new float[count];
            for (int index = 0; index < count; index++) pitches[index] = buffer.readFloat();
            client.execute(() -> {
                for (float pitch : pitches) client.method_1483().method_4873(class_1109.method_4757(class_3417.field_14865, pitch, 0.50F));
            });
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
        WorldRenderEvents.LAST.register(ThirdImpactClient::renderWorld);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    private static void applySnapshot(UUID receivedEventId, long receivedSeed, class_2338 receivedSpawn, int receivedElapsed, int receivedDuration) {
        // An event counts as new when either the id or the seed differs; after reset eventId is
        // null, so the next snapshot is always treated as new.
        boolean changedEvent = !receivedEventId.equals(eventId) || receivedSeed != visualSeed;
        active = true;
        eventId = receivedEventId;
        visualSeed = receivedSeed;
        spawn = receivedSpawn.method_10062();
        // Within the same event time never runs backwards: local 130.0 with received 120 stays
        // 130.0, while received 140 jumps to 140. A new event starts from the received value, with
        // negatives raised to 0.
        elapsedTicks = changedEvent ? Math.max(0, receivedElapsed) : Math.max(elapsedTicks, receivedElapsed);
        // A duration of 0 or less becomes 1, so the next tick reaches the end and resets.
        durationTicks = Math.max(1, receivedDuration);
        if (changedEvent) {
            buildCrosses(receivedSeed);
            // Clearing the cached world makes the next render reset every ground height for the
            // new crosses.
            cachedWorld = null;
        }
    }

    private static void tick() {
        if (!active) {
            // Keeps forcing the intensity to 0 on every tick while no event runs.
            TINT.setIntensity(0.0F);
            return;
        }
        // Example: with duration 1200 and elapsed 1199.5, this gives 1200 and the reset below runs
        // on the same tick.
        elapsedTicks = Math.min(durationTicks, elapsedTicks + 1.0F);
        float baseTint = ThirdImpactTimeline.tintStrength(elapsedTicks);
        // Scales the timeline tint by a factor of 1 ± 0.035 that repeats every 2π/0.115, about 55
        // ticks; the product is then bounded to 0 and 1.
        float pulse = 1.0F + 0.035F * class_3532.method_15374(elapsedTicks * 0.115F);
        TINT.setIntensity(class_3532.method_15363(baseTint * pulse, 0.0F, 1.0F));
        // The reset comes after the intensity is set, so the final tick still sends a value; the
        // next tick sends 0.
        if (elapsedTicks >= durationTicks) reset();
    }

    private static void renderWorld(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        // Nothing is drawn for the first 60 ticks, without a world, or when the world's key
        // differs from field_25179.
        if (!active || elapsedTicks < 60.0F || client.field_1687 == null || !class_1937.field_25179.equals(client.field_1687.method_27983())) return;
        class_4597 consumers = context.consumers();
        if (consumers == null) return;
        // Cached ground heights belong to the previous world
        if (cachedWorld != client.field_1687) {
            cachedWorld = client.field_1687;
            // The integer minimum is the marker that renderCrosses uses to read the height again.
            for (CrossVisual cross : CROSSES) cross.groundY = Integer.MIN_VALUE;
        }

        // Every position below has the camera position subtracted, so this matrix only has to
        // apply the view.
        Matrix4f matrix = context.matrixStack().method_23760().method_23761();
        class_4588 vertices = consumers.getBuffer(AbilityRenderLayers.lightning());
        class_243 camera = context.camera().method_19326();
        // One fade value scales the alpha of the sphere, the ring and the crosses.
        float fade = ThirdImpactTimeline.eventFade(elapsedTicks);
        renderSphere(matrix, vertices, camera, fade);
        renderWaveFront(client, matrix, vertices, camera, fade);
        renderCrosses(client, matrix, vertices, camera, fade);
    }

    private static void renderSphere(Matrix4f matrix, class_4588 vertices, class_243 camera, float fade) {
        // A ±4.5% size pulse, slightly faster than the tint pulse.
        float pulse = 1.0F + 0.045F * class_3532.method_15374(elapsedTicks * 0.12F);
        // Fixed at height 200 above the block center of the spawn column, whatever the spawn
        // height is.
        class_243 center = new class_243(spawn.method_10263() + 0.5D, 200.0D, spawn.method_10260() + 0.5D);
        // Three shells drawn outer to inner; at fade 1 their alphas are 38, 150 and 72, and their
        // base radii are 23.6, 20 and 14.4.
        drawSphereShell(matrix, vertices, center.method_1020(camera), 23.599998F * pulse, 20, 12, 255, 20, 28, Math.round(38.0F * fade));
        drawSphereShell(matrix, vertices, center.method_1020(camera), 20.0F * pulse, 24, 14, 255, 46, 52, Math.round(150.0F * fade));
        drawSphereShell(matrix, vertices, center.method_1020(camera), 14.400001F * pulse, 18, 10, 255, 154, 138, Math.round(72.0F * fade));
    }

    private static void renderWaveFront(class_310 client, Matrix4f matrix, class_4588 vertices, class_243 camera, float fade) {
        float radius = ThirdImpactTimeline.waveRadius(elapsedTicks);
        // A ring smaller than one block is skipped.
        if (radius < 1.0F) return;
        int segments = 128;
        // The band reaches 1.35 blocks on each side of the radius, 2.7 in all.
        float halfWidth = 1.35F;
        for (int index = 0; index < segments; index++) {
            double firstAngle = Math.PI * 2.0D * index / segments;
            double secondAngle = Math.PI * 2.0D * (index + 1) / segments;
            class_243 firstOuter = terrainRingPoint(client, firstAngle, radius + halfWidth).method_1020(camera);
            class_243 secondOuter = terrainRingPoint(client, secondAngle, radius + halfWidth).method_1020(camera);
            // The inner edge is kept at 0.1 or more: at radius 1.0 it would otherwise be -0.35 and
            // fold the band across the center.
            class_243 secondInner = terrainRingPoint(client, secondAngle, Math.max(0.1F, radius - halfWidth)).method_1020(camera);
            class_243 firstInner = terrainRingPoint(client, firstAngle, Math.max(0.1F, radius - halfWidth)).method_1020(camera);
            quad(matrix, vertices, firstOuter, secondOuter, secondInner, firstInner, 255, 42, 12, Math.round(98.0F * fade));
        }
    }

    /**
     * Returns a point on a circle around the spawn block center; its height follows the world's
     * height query only where that chunk is available.
     */
    private static class_243 terrainRingPoint(class_310 client, double angle, float radius) {
        double x = spawn.method_10263() + 0.5D + Math.cos(angle) * radius;
        double z = spawn.method_10260() + 0.5D + Math.sin(angle) * radius;
        int blockX = class_3532.method_15357(x);
        int blockZ = class_3532.method_15357(z);
        // Fallback height used when no world exists or the chunk check fails.
        double y = spawn.method_10264() + 0.35D;
        // Shifting right by 4 turns block coordinates into chunk coordinates, rounding down for
        // negatives (-1 >> 4 is -1).
        if (client.field_1687 != null && client.field_1687.method_8393(blockX >> 4, blockZ >> 4)) {
            y = client.field_1687.method_8624(class_2902.class_2903.field_13202, blockX, blockZ) + 0.18D;
        }
        return new class_243(x, y, z);
    }

    private static void renderCrosses(class_310 client, Matrix4f matrix, class_4588 vertices, class_243 camera, float fade) {
        for (CrossVisual cross : CROSSES) {
            float growth = ThirdImpactTimeline.crossGrowth(elapsedTicks, cross.activationTick);
            // Crosses whose activation time has not yet come give a growth near 0 and are skipped.
            if (growth <= 0.001F) continue;
            double x = spawn.method_10263() + 0.5D + cross.offsetX;
            double z = spawn.method_10260() + 0.5D + cross.offsetZ;
            // The camera's own height is used for the cross, so the test is horizontal; crosses
            // farther than 340 blocks are skipped.
            if (camera.method_1028(x, camera.field_1351, z) > 340.0D * 340.0D) continue;
            int blockX = class_3532.method_15357(x);
            int blockZ = class_3532.method_15357(z);
            // renderWorld has already checked that the world exists; if the chunk is unavailable,
            // groundY stays unset and is tried again next frame.
            if (!client.field_1687.method_8393(blockX >> 4, blockZ >> 4)) continue;
            if (cross.groundY == Integer.MIN_VALUE) {
                // Read once per cross and world, then reused by later frames.
                cross.groundY = client.field_1687.method_8624(class_2902.class_2903.field_13202, blockX, blockZ);
            }

            float height = cross.height * growth;
            if (height < 0.05F) continue;
            float brightness = cross.brightness * fade;
            class_243 base = new class_243(x - camera.field_1352, cross.groundY + 0.04D - camera.field_1351, z - camera.field_1350);
            // The arm sits at 68% of the full height, and never higher than 68% of the current
            // height: with height 20 and growth 0.5 it is at 6.8, with growth 1 at 13.6.
            float armCenter = Math.min(height * 0.68F, cross.height * 0.68F);
            // Arm thickness grows with the cross but never drops below 0.30.
            float armHeight = Math.max(0.30F, cross.thickness * 1.25F * growth);
            // Six boxes in three layers: a wide faint glow post and arm (alpha 30), a solid core
            // post and arm (184, 205), and a thin bright inner post and arm (235, 242). Each arm's
            // lowering by k × armHeight and box height of 2k × armHeight centers it on armCenter.
            drawOrientedBox(matrix, vertices, base, cross.angle, cross.thickness * 1.9F, height, cross.thickness * 1.9F, 72, 255, 126, Math.round(30.0F * brightness));
            drawOrientedBox(matrix, vertices, base.method_1031(0.0D, armCenter - armHeight * 0.75F, 0.0D), cross.angle, cross.armSpan * 1.22F * growth, armHeight * 1.5F, cross.thickness * 1.9F, 72, 255, 126, Math.round(30.0F * brightness));
            drawOrientedBox(matrix, vertices, base, cross.angle, cross.thickness, height, cross.thickness, 104, 255, 142, Math.round(184.0F * brightness));
            drawOrientedBox(matrix, vertices, base.method_1031(0.0D, armCenter - armHeight * 0.5F, 0.0D), cross.angle, cross.armSpan * growth, armHeight, cross.thickness, 112, 255, 158, Math.round(205.0F * brightness));
            drawOrientedBox(matrix, vertices, base.method_1031(0.0D, 0.0D, 0.0D), cross.angle, cross.thickness * 0.34F, height, cross.thickness * 0.34F, 236, 255, 238, Math.round(235.0F * brightness));
            drawOrientedBox(matrix, vertices, base.method_1031(0.0D, armCenter - armHeight * 0.34F, 0.0D), cross.angle, cross.armSpan * 0.96F * growth, armHeight * 0.68F, cross.thickness * 0.34F, 236, 255, 238, Math.round(242.0F * brightness));
        }
    }

    private static void drawSphereShell(Matrix4f matrix, class_4588 vertices, class_243 center, float radius, int longitudeSegments, int latitudeSegments, int r, int g, int b, int a) {
        for (int latitude = 0; latitude < latitudeSegments; latitude++) {
            // Latitude runs from -π/2 to π/2, so the bands cover the whole shell from bottom to
            // top.
            double firstLatitude = -Math.PI / 2.0D + Math.PI * latitude / latitudeSegments;
            double secondLatitude = -Math.PI / 2.0D + Math.PI * (latitude + 1) / latitudeSegments;
            for (int longitude = 0; longitude < longitudeSegments; longitude++) {
                double firstLongitude = Math.PI * 2.0D * longitude / longitudeSegments;
                double secondLongitude = Math.PI * 2.0D * (longitude + 1) / longitudeSegments;
                class_243 first = spherePoint(center, radius, firstLatitude, firstLongitude);
                class_243 second = spherePoint(center, radius, firstLatitude, secondLongitude);
                class_243 third = spherePoint(center, radius, secondLatitude, secondLongitude);
                class_243 fourth = spherePoint(center, radius, secondLatitude, firstLongitude);
                quad(matrix, vertices, first, second, third, fourth, r, g, b, a);
                // The same quad again with its corners in reverse order, so both windings of the
                // shell are submitted.
                quad(matrix, vertices, fourth, third, second, first, r, g, b, a);
            }
        }
    }

    private static class_243 spherePoint(class_243 center, float radius, double latitude, double longitude) {
        // Radius of the horizontal circle at this latitude: the full radius at the equator, 0 at
        // the poles.
        double horizontal = Math.cos(latitude) * radius;
        return center.method_1031(Math.cos(longitude) * horizontal, Math.sin(latitude) * radius, Math.sin(longitude) * horizontal);
    }

    private static void drawOrientedBox(Matrix4f matrix, class_4588 vertices, class_243 base, float angle, float width, float height, float depth, int r, int g, int b, int a) {
        // Empty or fully transparent boxes emit nothing.
        if (width <= 0.0F || height <= 0.0F || depth <= 0.0F || a <= 0) return;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // The width and depth axes are rotated in the horizontal plane by angle and hold
        // half-extents, so base is the bottom center and the box rises by the full height.
        class_243 right = new class_243(cos, 0.0D, sin).method_1021(width * 0.5D);
        class_243 forward = new class_243(-sin, 0.0D, cos).method_1021(depth * 0.5D);
        class_243 up = new class_243(0.0D, height, 0.0D);
        class_243 a0 = base.method_1020(right).method_1020(forward);
        class_243 a1 = base.method_1019(right).method_1020(forward);
        class_243 a2 = base.method_1019(right).method_1019(forward);
        class_243 a3 = base.method_1020(right).method_1019(forward);
        class_243 b0 = a0.method_1019(up);
        class_243 b1 = a1.method_1019(up);
        class_243 b2 = a2.method_1019(up);
        class_243 b3 = a3.method_1019(up);
        // Bottom, top and four sides, each sent in both windings through quadBoth.
        quadBoth(matrix, vertices, a0, a1, a2, a3, r, g, b, a);
        quadBoth(matrix, vertices, b0, b3, b2, b1, r, g, b, a);
        quadBoth(matrix, vertices, a0, b0, b1, a1, r, g, b, a);
        quadBoth(matrix, vertices, a1, b1, b2, a2, r, g, b, a);
        quadBoth(matrix, vertices, a2, b2, b3, a3, r, g, b, a);
        quadBoth(matrix, vertices, a3, b3, b0, a0, r, g, b, a);
    }

    /**
     * Sends the quad once in each winding.
     */
    private static void quadBoth(Matrix4f matrix, class_4588 vertices, class_243 a, class_243 b, class_243 c, class_243 d, int red, int green, int blue, int alpha) {
        quad(matrix, vertices, a, b, c, d, red, green, blue, alpha);
        quad(matrix, vertices, d, c, b, a, red, green, blue, alpha);
    }

    private static void quad(Matrix4f matrix, class_4588 vertices, class_243 a, class_243 b, class_243 c, class_243 d, int red, int green, int blue, int alpha) {
        vertex(matrix, vertices, a, red, green, blue, alpha);
        vertex(matrix, vertices, b, red, green, blue, alpha);
        vertex(matrix, vertices, c, red, green, blue, alpha);
        vertex(matrix, vertices, d, red, green, blue, alpha);
    }

    private static void vertex(Matrix4f matrix, class_4588 vertices, class_243 point, int r, int g, int b, int alpha) {
        // The alpha is passed with bounds 0 and 255 before it is written, since callers compute it
        // from fade and brightness products.
        vertices.method_22918(matrix, (float) point.field_1352, (float) point.field_1351, (float) point.field_1350).method_1336(r, g, b, class_3532.method_15340(alpha, 0, 255)).method_1344();
    }

    /**
     * Replaces the whole list with one visual per pattern entry generated from the seed.
     */
    private static void buildCrosses(long seed) {
        CROSSES.clear();
        for (ThirdImpactCrossPattern.Cross cross : ThirdImpactCrossPattern.generate(seed)) {
            CROSSES.add(new CrossVisual(cross));
        }
    }

    /**
     * The spawn, seed and duration are left as they are, and the cleared eventId makes the next
     * snapshot count as a new event.
     */
    private static void reset() {
        active = false;
        eventId = null;
        elapsedTicks = 0.0F;
        CROSSES.clear();
        cachedWorld = null;
        TINT.reset();
    }

    /**
     * The post-processing tint behind the interface.
     */
    private static ThirdImpactTintEffect createTintEffect() {
        return new ThirdImpactPostTint();
    }

    @Environment(EnvType.CLIENT)
    private static final class CrossVisual {
        private final double offsetX;
        private final double offsetZ;
        private final float height;
        private final float armSpan;
        private final float thickness;
        private final float angle;
        private final float brightness;
        private final float activationTick;
        /**
         * The integer minimum means the ground height has not yet been read for the current world.
         */
        private int groundY = Integer.MIN_VALUE;

        private CrossVisual(ThirdImpactCrossPattern.Cross cross) {
            this.offsetX = cross.offsetX();
            this.offsetZ = cross.offsetZ();
            this.height = cross.height();
            this.armSpan = cross.armSpan();
            this.thickness = cross.thickness();
            this.angle = cross.angle();
            this.brightness = cross.brightness();
            this.activationTick = cross.activationTick();
        }
    }
}
