/*
 * Client-side driver for the blood explosion effect: two network receivers record per-caster
 * target visuals and warning sources, an end-of-tick handler ages and eases them, and world and
 * HUD render hooks draw from the eased values. All state sits in static maps keyed by caster id
 * plus three static warning fields, and receivers defer their changes through client.execute so
 * the maps are updated on the same thread as tick and rendering. Visuals expire about eight scaled
 * ticks after their last packet and warnings after seven ticks, so an effect lasts only while
 * packets keep arriving. A disconnect clears everything through reset.
 */
package lorvalin.compoundv.client.blood;

import lorvalin.compoundv.blood.BloodExplosionAbilityState;
import lorvalin.compoundv.blood.BloodManipulationNetworking;
import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.client.speed.SandevistanClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class BloodExplosionClient {
    /**
     * Keyed by caster id, so each caster drives at most one visual; a later packet from the same
     * caster replaces its target.
     */
    private static final Map<Integer, TargetVisual> VISUALS = new HashMap<>();
    private static final Map<Integer, WarningSource> WARNING_SOURCES = new HashMap<>();
    /**
     * Recomputed every tick as the highest intensity among live warning sources, or 0 when none
     * remain.
     */
    private static float warningTarget;
    /**
     * Eased toward warningTarget by 28% of the gap per tick; drives the heartbeat rate and volume
     * and the HUD border.
     */
    private static float warningDisplayed;
    /**
     * Countdown to the next heartbeat; held at 0 while no warning shows, so the first beat plays
     * as soon as one appears.
     */
    private static int heartbeatTicks;

    private BloodExplosionClient() {
    }

    /**
     * Each call adds another set of handlers, so calling it twice would run tick twice per client
     * tick and age everything at double speed.
     */
    public static void register() {
        // Reads must match the sender's write order: var-int caster id, int target id, float
        // progress, unsigned byte phase ordinal.
        ClientPlayNetworking.registerGlobalReceiver(BloodManipulationNetworking.EXPLOSION_VISUAL_PACKET, (client, handler, buf, responseSender) -> {
            int casterId = buf.method_10816();
            int targetId = buf.readInt();
            float progress = buf.readFloat();
            int phaseOrdinal = buf.readUnsignedByte();
            client.execute(() -> acceptVisual(client, casterId, targetId, progress, phaseOrdinal));
        });
        ClientPlayNetworking.registerGlobalReceiver(BloodManipulationNetworking.EXPLOSION_WARNING_PACKET, (client, handler, buf, responseSender) -> {
            int casterId = buf.method_10816();
            boolean active = buf.readBoolean();
            float intensity = buf.readFloat();
            client.execute(() -> {
                // Packets whose caster is not a class_1309 in the current world are ignored,
                // leaving any existing entry to time out.
                if (client.field_1687 == null || !(client.field_1687.method_8469(casterId) instanceof class_1309)) {
                    return;
                }
                if (active) {
                    // Intensity is clamped to 0..1; each active packet replaces the entry and so
                    // restarts the seven-tick countdown.
                    WARNING_SOURCES.put(casterId, new WarningSource(class_3532.method_15363(intensity, 0.0F, 1.0F), 7));
                } else {
                    WARNING_SOURCES.remove(casterId);
                }
            });
        });
        ClientTickEvents.END_CLIENT_TICK.register(BloodExplosionClient::tick);
        WorldRenderEvents.LAST.register(context -> renderWorld(
            context.tickDelta(),
            context.camera().method_19326(),
            context.matrixStack().method_23760().method_23761(),
            context.consumers()
        ));
        HudRenderCallback.EVENT.register((drawContext, tickDelta) -> renderWarning(drawContext));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    /**
     * Checks the caster and phase, then creates or refreshes the caster's visual.
     */
    private static void acceptVisual(class_310 client, int casterId, int targetId, float progress, int phaseOrdinal) {
        if (client.field_1687 == null || !(client.field_1687.method_8469(casterId) instanceof class_1309)) {
            VISUALS.remove(casterId);
            return;
        }
        BloodExplosionAbilityState[] states = BloodExplosionAbilityState.values();
        // Out-of-range ordinals clamp to the first or last enum constant instead of throwing, e.g.
        // 250 picks the last state.
        BloodExplosionAbilityState phase = states[Math.max(0, Math.min(states.length - 1, phaseOrdinal))];
        // A negative target id or an idle, cancelling or cooldown phase removes the visual at
        // once, so it vanishes without fading.
        if (targetId < 0 || phase == BloodExplosionAbilityState.IDLE
            || phase == BloodExplosionAbilityState.CANCELLING
            || phase == BloodExplosionAbilityState.COOLDOWN) {
            VISUALS.remove(casterId);
            return;
        }
        TargetVisual visual = VISUALS.computeIfAbsent(casterId, ignored -> new TargetVisual());
        visual.targetId = targetId;
        visual.targetProgress = class_3532.method_15363(progress, 0.0F, 1.0F);
        visual.phase = phase;
        // tick subtracts the target's time scale from this, so at scale 1 the visual disappears
        // eight ticks after the last packet.
        visual.timeout = 8.0F;
        // A new visual starts at the received progress rather than growing from zero; later
        // packets only move targetProgress, which tick eases toward.
        if (visual.displayedProgress <= 0.0F) {
            visual.displayedProgress = visual.targetProgress;
        }
    }

    private static void tick(class_310 client) {
        Iterator<TargetVisual> visualIterator = VISUALS.values().iterator();
        while (visualIterator.hasNext()) {
            TargetVisual visual = visualIterator.next();
            class_1297 target = client.field_1687 == null ? null : client.field_1687.method_8469(visual.targetId);
            // With no target found the visual ages at rate 1; otherwise SandevistanClient's time
            // scale at the target speeds or slows both expiry and easing.
            float scale = target == null ? 1.0F : SandevistanClient.timeScaleAt(target);
            visual.timeout -= scale;
            if (visual.timeout <= 0.0F) {
                visualIterator.remove();
                continue;
            }
            // Each unit of scale keeps 62% of the remaining gap: at scale 1, progress 0.2 heading
            // to 1.0 becomes 0.2 + 0.8 × 0.38 = 0.504; at scale 0 nothing moves.
            visual.displayedProgress += (visual.targetProgress - visual.displayedProgress) * (float) (1.0 - Math.pow(0.62, scale));
        }

        warningTarget = 0.0F;
        Iterator<Map.Entry<Integer, WarningSource>> warningIterator = WARNING_SOURCES.entrySet().iterator();
        while (warningIterator.hasNext()) {
            Map.Entry<Integer, WarningSource> entry = warningIterator.next();
            WarningSource source = entry.getValue();
            // Decremented before the test, so a fresh source with timeout 7 contributes for six
            // ticks and is removed on the seventh unless refreshed.
            source.timeout--;
            if (source.timeout <= 0) {
                warningIterator.remove();
            } else {
                warningTarget = Math.max(warningTarget, source.intensity);
            }
        }
        warningDisplayed += (warningTarget - warningDisplayed) * 0.28F;
        // Snaps tiny values to 0 so easing actually ends instead of approaching zero forever.
        if (warningDisplayed < 0.002F) {
            warningDisplayed = 0.0F;
        }
        if (client.field_1724 == null || warningDisplayed <= 0.01F) {
            heartbeatTicks = 0;
            return;
        }
        // Post-decrement fires a beat when the counter was already 0 or below; with blood effects
        // off the counter freezes but warnings still ease.
        if (VisualEffectsConfig.get().blood && heartbeatTicks-- <= 0) {
            float curved = (float) Math.sqrt(warningDisplayed);
            // Square root shortens the interval quickly at low intensity: at 0.25 the curve is 0.5
            // giving 18 ticks, at 1.0 it gives 6 ticks.
            heartbeatTicks = Math.max(5, Math.round(30.0F - curved * 24.0F));
            // Volume rises from 0.22 to 0.84 and pitch from 0.72 to 0.96 as warningDisplayed goes
            // from 0 to 1.
            client.field_1724.method_5783(class_3417.field_38068, 0.22F + warningDisplayed * 0.62F, 0.72F + warningDisplayed * 0.24F);
        }
    }

    private static void renderWorld(float tickDelta, class_243 cameraPos, Matrix4f matrix, class_4597 consumers) {
        class_310 client = class_310.method_1551();
        // Everything goes into one lightning-layer buffer.
        if (!VisualEffectsConfig.get().blood || client.field_1687 == null || consumers == null || VISUALS.isEmpty()) {
            return;
        }
        class_4588 vertices = consumers.getBuffer(AbilityRenderLayers.lightning());
        for (Map.Entry<Integer, TargetVisual> entry : VISUALS.entrySet()) {
            TargetVisual visual = entry.getValue();
            class_1297 entity = client.field_1687.method_8469(visual.targetId);
            // Targets that are missing, not class_1309 or fail method_5805 are skipped, but their
            // visual stays until its timeout.
            if (!(entity instanceof class_1309 target) || !target.method_5805()) {
                continue;
            }
            float renderTime = (float) SandevistanClient.visualTimeAt(target, tickDelta);
            float strength = class_3532.method_15363(visual.displayedProgress, 0.0F, 1.0F);
            if (strength <= 0.002F) {
                continue;
            }
            // Interpolates between the stored previous position fields and the current position by
            // tickDelta so the effect follows the target between ticks.
            class_243 base = new class_243(
                class_3532.method_16436(tickDelta, target.field_6014, target.method_23317()),
                class_3532.method_16436(tickDelta, target.field_6036, target.method_23318()),
                class_3532.method_16436(tickDelta, target.field_5969, target.method_23321())
            );
            // The caster id doubles as a seed, so different casters produce different strand and
            // droplet layouts on the same target.
            drawVeins(matrix, vertices, cameraPos, base, target, renderTime, strength, entry.getKey());
            drawDroplets(matrix, vertices, cameraPos, base, target, renderTime, strength, entry.getKey());
        }
    }

    private static void drawVeins(
        Matrix4f matrix,
        class_4588 vertices,
        class_243 cameraPos,
        class_243 base,
        class_1309 target,
        float time,
        float strength,
        int seed
    ) {
        // Strands run from 6 at strength 0 to 14 at strength 1; each strand is 8 ribbons joining 9
        // points climbing the target.
        int strands = 6 + Math.round(strength * 8.0F);
        int segments = 8;
        double pulse = 1.0 + Math.sin(time * (0.10 + strength * 0.12)) * 0.035 * strength;
        // Two thirds of method_17681 with a 0.22 floor, swelling and shrinking by up to 3.5% of
        // strength.
        double radius = Math.max(0.22, target.method_17681() * 0.66) * pulse;
        double height = Math.max(0.45, target.method_17682());
        // Alpha runs from 72 at strength 0 to 252 at full strength.
        int alpha = class_3532.method_15340(Math.round(72.0F + strength * 180.0F), 0, 255);
        for (int strand = 0; strand < strands; strand++) {
            double baseAngle = Math.PI * 2.0 * strand / strands + seed * 0.173;
            class_243 previous = null;
            for (int segment = 0; segment <= segments; segment++) {
                double fraction = segment / (double) segments;
                // Each strand twists as it rises, the amount varying by strand % 3, plus a small
                // time-driven wobble.
                double angle = baseAngle + fraction * (1.05 + (strand % 3) * 0.22)
                    + Math.sin(time * 0.075 + strand * 1.7 + segment) * 0.11;
                // Radius multiplier between 0.68 and 0.96, varied by seed, strand and segment so
                // strands look irregular.
                double uneven = 0.82 + Math.sin(seed + strand * 3.1 + segment * 2.3) * 0.14;
                class_243 point = base.method_1031(
                    Math.sin(angle) * radius * uneven,
                    height * (0.06 + fraction * 0.90),
                    Math.cos(angle) * radius * uneven
                );
                if (previous != null) {
                    drawRibbon(matrix, vertices, cameraPos, previous, point, 0.011F + strength * 0.025F, 92, 2, 18, alpha);
                }
                previous = point;
            }
        }
    }

    private static void drawDroplets(
        Matrix4f matrix,
        class_4588 vertices,
        class_243 cameraPos,
        class_243 base,
        class_1309 target,
        float time,
        float strength,
        int seed
    ) {
        // 5 droplets at strength 0, up to 22 at strength 1.
        int count = 5 + Math.round(strength * 17.0F);
        double bodyRadius = Math.max(0.25, target.method_17681() * 0.75);
        double height = Math.max(0.5, target.method_17682());
        float speed = 0.055F + strength * 0.18F;
        for (int index = 0; index < count; index++) {
            // Fractional part of a time ramp, offset 0.618 per droplet so droplets are out of
            // phase; it wraps from 1 to 0, snapping each droplet back outward.
            double cycle = fractional(time * speed + index * 0.618 + seed * 0.037);
            // At full strength a droplet moves from the full body radius in to 16% of it over one
            // cycle.
            double inward = 1.0 - cycle * (0.42 + strength * 0.42);
            // Even-indexed droplets orbit forward, odd ones backward at 80% speed.
            double angle = index * 2.399963 + time * speed * (index % 2 == 0 ? 1.0 : -0.8);
            // Height stays between 16% and 92% of the target height.
            double y = height * (0.16 + fractional(index * 0.381966 + cycle * 0.42) * 0.76);
            class_243 center = base.method_1031(
                Math.cos(angle) * bodyRadius * inward,
                y,
                Math.sin(angle) * bodyRadius * inward
            );
            float size = 0.021F + strength * 0.047F;
            int alpha = class_3532.method_15340(Math.round(105.0F + strength * 145.0F), 0, 255);
            drawBillboard(matrix, vertices, cameraPos, center, size, 225, 18, 46, alpha);
        }
    }

    /**
     * Builds a flat strip along start to end, turned toward the camera.
     */
    private static void drawRibbon(
        Matrix4f matrix,
        class_4588 vertices,
        class_243 cameraPos,
        class_243 start,
        class_243 end,
        float width,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        class_243 segment = end.method_1020(start);
        class_243 midpoint = start.method_1019(end).method_1021(0.5);
        class_243 toCamera = cameraPos.method_1020(midpoint);
        // The cross product of the segment and the direction to the camera is perpendicular to
        // both, so the strip faces the viewer.
        class_243 side = segment.method_1036(toCamera);
        if (side.method_1027() < 1.0E-8) {
            // When the segment points at the camera that product vanishes, so world up is tried;
            // if it still vanishes the ribbon is skipped.
            side = segment.method_1036(new class_243(0.0, 1.0, 0.0));
        }
        if (side.method_1027() < 1.0E-8) {
            return;
        }
        // side is offset both ways from the centre line, so the strip's full width is twice width.
        side = side.method_1029().method_1021(width);
        // Corners are shifted by the camera position so vertices are written camera-relative.
        quad(matrix, vertices,
            start.method_1019(side).method_1020(cameraPos),
            end.method_1019(side).method_1020(cameraPos),
            end.method_1020(side).method_1020(cameraPos),
            start.method_1020(side).method_1020(cameraPos),
            red, green, blue, alpha
        );
    }

    /**
     * Draws a camera-facing rectangle centred on center, 1.45 times as tall as it is wide.
     */
    private static void drawBillboard(
        Matrix4f matrix,
        class_4588 vertices,
        class_243 cameraPos,
        class_243 center,
        float size,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        class_243 view = cameraPos.method_1020(center);
        if (view.method_1027() < 1.0E-8) {
            return;
        }
        // Perpendicular to world up and the view; looking straight up or down it vanishes, so the
        // world x axis is used instead.
        class_243 right = new class_243(0.0, 1.0, 0.0).method_1036(view);
        if (right.method_1027() < 1.0E-8) {
            right = new class_243(1.0, 0.0, 0.0);
        } else {
            right = right.method_1029();
        }
        class_243 up = view.method_1029().method_1036(right).method_1029();
        right = right.method_1021(size);
        up = up.method_1021(size * 1.45F);
        class_243 relative = center.method_1020(cameraPos);
        quad(matrix, vertices,
            relative.method_1019(right).method_1019(up),
            relative.method_1020(right).method_1019(up),
            relative.method_1020(right).method_1020(up),
            relative.method_1019(right).method_1020(up),
            red, green, blue, alpha
        );
    }

    /**
     * Emits each quad in both winding orders so it shows from both sides even if the layer culls
     * back faces.
     */
    private static void quad(
        Matrix4f matrix,
        class_4588 vertices,
        class_243 a,
        class_243 b,
        class_243 c,
        class_243 d,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        vertex(matrix, vertices, a, red, green, blue, alpha);
        vertex(matrix, vertices, b, red, green, blue, alpha);
        vertex(matrix, vertices, c, red, green, blue, alpha);
        vertex(matrix, vertices, d, red, green, blue, alpha);
        vertex(matrix, vertices, d, red, green, blue, alpha);
        vertex(matrix, vertices, c, red, green, blue, alpha);
        vertex(matrix, vertices, b, red, green, blue, alpha);
        vertex(matrix, vertices, a, red, green, blue, alpha);
    }

    private static void vertex(Matrix4f matrix, class_4588 vertices, class_243 point, int red, int green, int blue, int alpha) {
        vertices.method_22918(matrix, (float) point.field_1352, (float) point.field_1351, (float) point.field_1350)
            .method_1336(red, green, blue, alpha)
            .method_1344();
    }

    /**
     * Draws a pulsing dark red frame inset from the screen edges, thicker and more opaque as
     * warningDisplayed grows.
     */
    private static void renderWarning(class_332 drawContext) {
        if (warningDisplayed <= 0.01F) {
            return;
        }
        class_310 client = class_310.method_1551();
        // Combines method_8510 with method_1488; with field_1687 null the time stays 0 and the
        // pulse freezes.
        float time = client.field_1687 == null ? 0.0F : client.field_1687.method_8510() + client.method_1488();
        // The factor swings between 0.36 and 1.0 and oscillates faster at higher intensity.
        float pulse = 0.68F + 0.32F * (float) Math.sin(time * (0.16F + warningDisplayed * 0.34F));
        // At warning 0.5 and peak pulse the alpha is 20 + 46 = 66.
        int alpha = class_3532.method_15340(Math.round((20.0F + warningDisplayed * 92.0F) * pulse), 0, 122);
        int width = drawContext.method_51421();
        int height = drawContext.method_51443();
        // 4 rings at low intensity, up to 14 at full.
        int depth = 4 + Math.round(warningDisplayed * 10.0F);
        for (int layer = 0; layer < depth; layer++) {
            float fade = 1.0F - layer / (float) depth;
            // Squared fade drops opacity quickly inward: with depth 10, layer 5 gets a quarter of
            // the outer alpha.
            int layerAlpha = Math.round(alpha * fade * fade);
            int color = (layerAlpha << 24) | 0x72000E;
            // Four one-pixel strips form each inset ring: top, bottom, left, right; corners
            // overlap.
            drawContext.method_25294(layer, layer, width - layer, layer + 1, color);
            drawContext.method_25294(layer, height - layer - 1, width - layer, height - layer, color);
            drawContext.method_25294(layer, layer, layer + 1, height - layer, color);
            drawContext.method_25294(width - layer - 1, layer, width - layer, height - layer, color);
        }
    }

    /**
     * Result lies in [0,1) for negatives too, e.g. -0.25 gives 0.75.
     */
    private static double fractional(double value) {
        return value - Math.floor(value);
    }

    /**
     * Run on disconnect so visuals and warnings from one connection never carry into the next.
     */
    private static void reset() {
        VISUALS.clear();
        WARNING_SOURCES.clear();
        warningTarget = 0.0F;
        warningDisplayed = 0.0F;
        heartbeatTicks = 0;
    }

    /**
     * Per-caster state; phase is stored, but drawing here reads only targetId and
     * displayedProgress.
     */
    @Environment(EnvType.CLIENT)
    private static final class TargetVisual {
        private int targetId = -1;
        private float targetProgress;
        private float displayedProgress;
        /**
         * Counted in time-scaled ticks, hence a float.
         */
        private float timeout;
        private BloodExplosionAbilityState phase = BloodExplosionAbilityState.IDLE;
    }

    @Environment(EnvType.CLIENT)
    private static final class WarningSource {
        private final float intensity;
        private int timeout;

        private WarningSource(float intensity, int timeout) {
            this.intensity = intensity;
            this.timeout = timeout;
        }
    }
}
