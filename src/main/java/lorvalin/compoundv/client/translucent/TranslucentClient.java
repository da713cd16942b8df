/*
 * Drives the client side of two vision powers from server packets and a per-tick pass. State and
 * energy packets fill the invisibility tables and energy values. Each end-of-client-tick pass
 * prunes stale entries, reports post-vision capability when it changes, sends a toggle on a fresh
 * key press and advances scan pulses. While scan vision is active, a pulse spawns at the local
 * player's mid-height every SCAN_INTERVAL_TICKS, and its growing radius either becomes shader
 * pulses for WorldVfxCompositor or marks blocks and entities in the newly covered shell with
 * expiry times. The world render callback draws from those maps, and a disconnect resets all
 * shared static state.
 */
package lorvalin.compoundv.client.translucent;

import lorvalin.compoundv.blindspot.BlindSenseNetworking;
import lorvalin.compoundv.blindspot.BlindspotConfig;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.hearing.SuperHearingClient;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.render.WorldVfxCompositor;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.translucent.TranslucentConfig;
import lorvalin.compoundv.translucent.TranslucentNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4618;
import net.minecraft.class_5354;
import net.minecraft.class_761;
import net.minecraft.class_898;

import org.joml.Matrix4f;

/** Scan pulses, entity reveal, energy HUD and vision lifecycle for the translucent power. */
@Environment(EnvType.CLIENT) public final class TranslucentClient {
    private static boolean lastPrimary;
    private static boolean lastSecondary;
    /**
     * Entity id mapped to the UUID seen when the id was marked. The pairing lets the tick drop an
     * entry once its id resolves to nothing or to an entity with a different UUID.
     */
    private static final Map<Integer, UUID> INVISIBLE = new HashMap<>();
    /**
     * Rebuilt every tick from INVISIBLE's values, plus the local player while localInvisible.
     * Packets also add and remove entries here directly between ticks.
     */
    private static final Set<UUID> INVISIBLE_UUIDS = new HashSet<>();
    /**
     * targetEnergy is the last server value, and displayedEnergy eases toward it in
     * renderEnergyBar. After any energy packet maximumEnergy is at least 1, which keeps the
     * divisions by it finite.
     */
    private static float targetEnergy = 100F, displayedEnergy = 100F, maximumEnergy = 100F;
    private static boolean localInvisible, blindActive, blindSensing;
    private static boolean previousLocalInvisible;
    /**
     * pulseUntil is the latest time at which any spawned pulse is still alive. nextScanTick is the
     * earliest time the next pulse may spawn.
     */
    private static long pulseUntil, nextScanTick;
    private static final float SCAN_RADIUS = 50F;
    private static final float SCAN_SPEED_BLOCKS_PER_TICK = 0.84F;
    /**
     * ceil(50 / 0.84) = ceil(59.52) = 60 ticks to reach full radius, so a pulse lives 60 + 16 = 76
     * ticks.
     */
    private static final int SCAN_EXPAND_TICKS = (int)Math.ceil(SCAN_RADIUS / SCAN_SPEED_BLOCKS_PER_TICK);
    private static final int SCAN_FADE_TICKS = 16;
    private static final int SCAN_LIFETIME_TICKS = SCAN_EXPAND_TICKS + SCAN_FADE_TICKS;
    private static final int SCAN_INTERVAL_TICKS = 20;
    private static final int BLOCK_OUTLINE_TICKS = 15;
    private static final int ENTITY_OUTLINE_TICKS = 100;
    private static final int MAX_BLOCK_OUTLINES = 3000;
    /**
     * Shared among all live pulses each tick, with a floor of 200 rays per pulse applied in
     * tickScan.
     */
    private static final int MAX_SCAN_RAYS_PER_TICK = 1000;
    private static final double ENTITY_SCAN_MARGIN = 0.4D;
    private static final int SCAN_MARKER_RED = 255;
    private static final int SCAN_MARKER_GREEN = 255;
    private static final int SCAN_MARKER_BLUE = 255;
    private static final int SKY_MARKER_RED = 20;
    private static final int SKY_MARKER_GREEN = 214;
    private static final int SKY_MARKER_BLUE = 255;
    private static final List<ScanPulse> SCAN_PULSES = new ArrayList<>();
    /**
     * Keyed by block position. A repeated hit replaces the times, which restarts the fade.
     * trimBlockOutlines caps the map at MAX_BLOCK_OUTLINES.
     */
    private static final Map<class_2338, TimedOutline> BLOCK_OUTLINES = new HashMap<>();
    private static final Map<Integer, EntityGlowState> ENTITY_GLOWS = new HashMap<>();
    /**
     * Starts as the fallback effect so the static field is never null. register replaces it before
     * wiring any callbacks.
     */
    private static TranslucentVisionEffect visionEffect = new TranslucentFallbackVisionEffect();
    private static boolean postVisionAvailable;
    /**
     * Null means nothing has been reported yet on this connection, so the first tick always sends.
     * resetHudState nulls both so the next connection reports again.
     */
    private static Boolean lastReportedPostVision, lastReportedBlindPostVision;
    @Environment(EnvType.CLIENT)
    private static final class ScanPulse {
        private final class_243 center;
        private final long createdAt;
        private double previousRadius;
        private ScanPulse(class_243 center, long createdAt) { this.center = center; this.createdAt = createdAt; }
    }
    @Environment(EnvType.CLIENT)
    private record TimedOutline(long createdAt, long expiresAt) {}
    @Environment(EnvType.CLIENT)
    private record EntityGlowState(long createdAt, long expiresAt) {}
    private TranslucentClient() {}
    /**
     * Expected to run once at client start. It installs the vision effect first, because every
     * callback below reads visionEffect.
     */
    public static void register() {
        visionEffect = createVisionEffect();
        visionEffect.init();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Player, world and network handler are all needed to read state and send packets.
            // Clearing the key edge means a key still held when play resumes counts as a new press
            // on the first full tick.
            if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) {
                lastPrimary = lastSecondary = false;
                visionEffect.setActive(false); return;
            }
            // Drops entries whose id no longer resolves, or now resolves to an entity with another
            // UUID, such as a reused id.
            INVISIBLE.entrySet().removeIf(entry -> { class_1297 e = client.field_1687.method_8469(entry.getKey()); return e == null || !entry.getValue().equals(e.method_5667()); });
            INVISIBLE_UUIDS.clear(); INVISIBLE_UUIDS.addAll(INVISIBLE.values());
            if (localInvisible) INVISIBLE_UUIDS.add(client.field_1724.method_5667());
            // Capability needs all three conditions: the post effect flag, compositor support and
            // the config switch.
            boolean currentPostVision = postVisionAvailable
                    && WorldVfxCompositor.isTranslucentAvailable()
                    && TranslucentConfig.current().useVisionShader;
            // Sends only on a change. Each channel keeps its own last value, so each receives the
            // first report independently.
            if (lastReportedPostVision == null || lastReportedPostVision != currentPostVision) {
                class_2540 capability = PacketByteBufs.create();
                capability.writeBoolean(currentPostVision);
                ClientPlayNetworking.send(TranslucentNetworking.VISION_CAPABILITY_PACKET, capability);
                lastReportedPostVision = currentPostVision;
            }
            if (lastReportedBlindPostVision == null || lastReportedBlindPostVision != currentPostVision) {
                class_2540 blindCapability = PacketByteBufs.create();
                blindCapability.writeBoolean(currentPostVision);
                ClientPlayNetworking.send(BlindSenseNetworking.VISION_CAPABILITY, blindCapability);
                lastReportedBlindPostVision = currentPostVision;
            }
            boolean primary = PowerKeyBindings.isAbilityOnePressed();
            // Sends only on the rising edge, so holding the key sends one toggle.
            if (primary && !lastPrimary) ClientPlayNetworking.send(TranslucentNetworking.TOGGLE_PACKET, PacketByteBufs.empty());
            lastPrimary = primary;
            tickScan(client);
            visionEffect.setActive(isDarkVisionActive());
            // Energy fraction while invisible, for example 30 of 100 gives 0.3. Otherwise the
            // value is 1. The maximumEnergy > 0 check also covers the value before any packet.
            float depth = localInvisible && maximumEnergy > 0F ? targetEnergy / maximumEnergy : 1F;
            // The flag is true while the world time has not passed pulseUntil.
            visionEffect.tick(depth, client.field_1687.method_8510() <= pulseUntil);
        });
        ClientPlayNetworking.registerGlobalReceiver(TranslucentNetworking.STATE_PACKET, (client, handler, buf, response) -> {
            // Packet layout is a var-int entity id, a UUID, then a boolean. The buffer is read
            // here, and the tables are changed only inside client.execute on the client thread.
            int id = buf.method_10816(); UUID uuid = buf.method_10790(); boolean value = buf.readBoolean();
            // An entity is marked only when the id resolves to an entity with the sent UUID.
            // Unmarking uses the two-argument remove, so an id now mapped to another UUID stays.
            client.execute(() -> { class_1297 e = client.field_1687 == null ? null : client.field_1687.method_8469(id); if (value) { if (e != null && uuid.equals(e.method_5667())) { INVISIBLE.put(id, uuid); INVISIBLE_UUIDS.add(e.method_5667()); } } else { INVISIBLE.remove(id, uuid); INVISIBLE_UUIDS.remove(uuid); } });
        });
        ClientPlayNetworking.registerGlobalReceiver(TranslucentNetworking.ENERGY_PACKET, (client, handler, buf, response) -> {
            // Packet layout is energy, maximum energy, then the local invisible flag.
            float energy = buf.readFloat(); float max = buf.readFloat(); boolean invisible = buf.readBoolean();
            client.execute(() -> {
                // Negative energy becomes 0, and a maximum below 1 becomes 1.
                targetEnergy = Math.max(0F, energy); maximumEnergy = Math.max(1F, max); localInvisible = invisible;
                if (client.field_1724 != null) {
                    // The local player is also stored by id, so the id lookup in isInvisible
                    // matches it as well.
                    if (invisible) { INVISIBLE.put(client.field_1724.method_5628(), client.field_1724.method_5667()); INVISIBLE_UUIDS.add(client.field_1724.method_5667()); }
                    else { INVISIBLE.remove(client.field_1724.method_5628()); INVISIBLE_UUIDS.remove(client.field_1724.method_5667()); }
                }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(BlindSenseNetworking.STATE, (client, handler, buf, response) -> {
            boolean blind = buf.readBoolean(); boolean sense = buf.readBoolean();
            // Sensing counts only while blind. Going blind without sense clears hearing glows, and
            // scan visuals are cleared once neither sensing nor invisibility remains.
            client.execute(() -> { blindActive = blind; blindSensing = blind && sense; if (blind && !sense) SuperHearingClient.clearGlows(); if (!blindSensing && !localInvisible) clearScanVisuals(client); });
        });
        HudRenderCallback.EVENT.register((context, tickCounter) -> visionEffect.renderFallbackOverlay(context));
        WorldRenderEvents.LAST.register(context -> {
            // Shader markers need a post shader and active scan vision. Depth scanning
            // additionally needs compositor support and hands world scanning to the compositor.
            boolean shaderMarkers = visionEffect.rendersPostShader() && isScanVisionActive();
            boolean depthWorldScan = shaderMarkers
                    && WorldVfxCompositor.isTranslucentDepthScanAvailable();
            // Exits early when there is no shader marker and both outline maps are empty.
            if (!shaderMarkers && BLOCK_OUTLINES.isEmpty() && ENTITY_GLOWS.isEmpty()) return;
            class_4597 consumers = context.consumers(); if (consumers == null) return;
            class_243 camera = context.camera().method_19326(); class_310 client = class_310.method_1551();
            // Uses the same visual time base as tickScan so outline fades line up with their
            // createdAt values. Without a player it falls back to world time plus tickDelta.
            float renderTime = client.field_1724 == null ? context.world().method_8510() + context.tickDelta()
                    : (float)SandevistanClient.visualTimeAt(client.field_1724, context.tickDelta());
            // The sky marker is drawn only for shader markers that are not using depth scanning.
            if (shaderMarkers && !depthWorldScan) drawSkyMarker(class_310.method_1551(), context.matrixStack(), consumers.getBuffer(class_1921.method_49042()));
            // Block outlines are skipped in depth mode, where tickScan also clears BLOCK_OUTLINES
            // each tick.
            if (!depthWorldScan) {
                class_4588 lines = consumers.getBuffer(class_1921.method_23594());
                drawScanOutlines(class_310.method_1551(), context.matrixStack(), lines, camera, renderTime, shaderMarkers);
            }
            // Entity outlines are drawn in both modes.
            drawEntityScanOutlines(class_310.method_1551(), context.matrixStack(), camera, context.tickDelta(), shaderMarkers);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetHudState());
    }
    /**
     * An entity counts when its id maps to its own UUID, its UUID is in the set, or it is the
     * local player while localInvisible. Null gives false.
     */
    public static boolean isInvisible(class_1297 entity) { if (entity == null) return false; class_310 client = class_310.method_1551(); return entity.method_5667().equals(INVISIBLE.get(entity.method_5628())) || INVISIBLE_UUIDS.contains(entity.method_5667()) || entity == client.field_1724 && localInvisible; }
    public static boolean hasEntityScanGlow(class_1297 entity) { return entity != null && ENTITY_GLOWS.containsKey(entity.method_5628()); }
    /**
     * Small tolerances stop float noise from keeping the bar up. For example, target 99.9 of 100
     * is below 99.95, so the bar is still replaced.
     */
    public static boolean shouldReplaceExperienceBar() { return localInvisible || targetEnergy < maximumEnergy - 0.05F || displayedEnergy < maximumEnergy - 0.5F; }
    public static float resourceEnergy() { return targetEnergy; }
    public static float resourceMaximum() { return maximumEnergy; }
    /**
     * Eases displayedEnergy 20 % of the gap per call, so the rate depends on how often it is
     * called. For example, displayed 100 and target 50 give 90, then 82. It snaps to the target
     * once within 0.08.
     */
    public static void renderEnergyBar(class_332 context, int x) {
        displayedEnergy += (targetEnergy - displayedEnergy) * 0.2F; if (Math.abs(displayedEnergy - targetEnergy) < 0.08F) displayedEnergy = targetEnergy;
        // The bar sits 29 pixels above the bottom of the screen and is 182 pixels wide.
        int y = context.method_51443() - 29; int width = 182;
        float percentage = Math.max(0F, Math.min(1F, displayedEnergy / Math.max(1F, maximumEnergy)));
        // Fill width is the clamped fraction of 182. For example, 50 of 100 gives round(91.0) = 91
        // pixels.
        int fill = Math.max(0, Math.min(width, Math.round(width * percentage)));
        int background = localInvisible ? 0xAA071D22 : 0xAA111A1D; int featureColor = localInvisible ? 0xFFB7F7FF : 0xFF7EDDE8;
        context.method_25294(x, y, x + width, y + 5, 0xAA050607);
        context.method_25294(x + 1, y + 1, x + width - 1, y + 4, background);
        // Draws the fill, then a one-pixel white line along its top.
        if (fill > 0) { context.method_25294(x, y, x + fill, y + 5, featureColor); context.method_25294(x, y, x + fill, y + 1, 0xFFFFFFFF); }
        // Draws the rounded target, not the eased value, centered on the screen width and 9 pixels
        // above the bar.
        context.method_25300(class_310.method_1551().field_1772,
                Integer.toString(Math.round(targetEnergy)), context.method_51421() / 2, y - 9,
                localInvisible ? 0xDDFBFF : 0xB7F7FF);
    }
    /**
     * Restores every static field to its starting value and empties the compositor's scan list, so
     * nothing carries over to the next connection.
     */
    public static void resetHudState() {
        INVISIBLE.clear(); INVISIBLE_UUIDS.clear(); SCAN_PULSES.clear(); BLOCK_OUTLINES.clear(); ENTITY_GLOWS.clear();
        lastPrimary = lastSecondary = previousLocalInvisible = false; lastReportedPostVision = lastReportedBlindPostVision = null;
        targetEnergy = displayedEnergy = maximumEnergy = 100F; localInvisible = blindActive = blindSensing = false; pulseUntil = nextScanTick = 0L;
        WorldVfxCompositor.setTranslucentScans(List.of());
        visionEffect.setActive(false);
    }

    /**
     * Always returns the post effect and sets postVisionAvailable, so capability reporting then
     * depends on the compositor and config checks.
     */
    private static TranslucentVisionEffect createVisionEffect() {
        postVisionAvailable = true;
        return new TranslucentPostVisionEffect();
    }
    private static void tickScan(class_310 client) {
        // Time is visual time at partial tick 0 when a player exists, otherwise world time. Pulse
        // ages, spawn spacing and outline expiry all use this value.
        long time = client.field_1724 == null ? client.field_1687.method_8510() : (long)SandevistanClient.visualTimeAt(client.field_1724, 0.0F);
        // When scan vision is off, existing visuals are cleared and the compositor gets an empty
        // list each tick before the method returns.
        if (!isScanVisionActive()) { if (previousLocalInvisible || !SCAN_PULSES.isEmpty() || !BLOCK_OUTLINES.isEmpty() || !ENTITY_GLOWS.isEmpty()) clearScanVisuals(client); previousLocalInvisible = false; WorldVfxCompositor.setTranslucentScans(List.of()); return; }
        // Spawns a pulse at the player's position raised by half its height. With time 100 the
        // next spawn waits until 120, and pulseUntil reaches at least 176.
        previousLocalInvisible = true; if (time >= nextScanTick) { SCAN_PULSES.add(new ScanPulse(client.field_1724.method_19538().method_1031(0D, client.field_1724.method_17682() * 0.5D, 0D), time)); nextScanTick = time + SCAN_INTERVAL_TICKS; pulseUntil = Math.max(pulseUntil, time + SCAN_LIFETIME_TICKS); }
        class_243 camera = client.field_1773.method_19418().method_19326();
        boolean depthWorldScan = visionEffect.rendersPostShader()
                && WorldVfxCompositor.isTranslucentDepthScanAvailable();
        List<WorldVfxCompositor.TranslucentScanPulse> shaderPulses = new ArrayList<>();
        Iterator<ScanPulse> iterator = SCAN_PULSES.iterator(); while (iterator.hasNext()) {
            // A pulse is removed once its age exceeds 76, so age 76 is still processed and age 77
            // is not.
            ScanPulse pulse = iterator.next(); long age = time - pulse.createdAt; if (age > SCAN_LIFETIME_TICKS) { iterator.remove(); continue; }
            // Radius grows 0.84 per tick and is capped at 50. For example, age 30 gives 25.2, and
            // age 60 gives 50.4, which is capped to 50.
            double radius = Math.min(SCAN_RADIUS, Math.max(0D, age * SCAN_SPEED_BLOCKS_PER_TICK));
            // Intensity ramps up over the first 3 ticks, then falls linearly over the lifetime.
            // Age 38 gives 1 × (1 − 38/76) = 0.5.
            float ignition = class_3532.method_15363(age / 3.0F, 0F, 1F);
            float expansionFade = class_3532.method_15363(1F - (float)age / SCAN_LIFETIME_TICKS, 0F, 1F);
            float intensity = ignition * expansionFade;
            if (depthWorldScan) {
                shaderPulses.add(new WorldVfxCompositor.TranslucentScanPulse(
                        pulse.center, (float)radius, intensity));
            } else {
                // The budget is split across pulses with a floor of 200. For example, 3 pulses
                // give 333 each, and 6 pulses give 166, which rises to 200.
                int activeScans = Math.max(1, SCAN_PULSES.size());
                int rayBudget = Math.max(200, MAX_SCAN_RAYS_PER_TICK / activeScans);
                revealBlocksInShell(client, pulse.center, camera, pulse.previousRadius, radius, time, rayBudget);
            }
            // Entities are scanned in both modes. previousRadius is updated only after both scans
            // have used the old value.
            revealEntitiesInShell(client, pulse.center, camera, pulse.previousRadius, radius, time); pulse.previousRadius = radius;
        }
        // In depth mode the compositor draws the world scan, so no block outlines are kept.
        if (depthWorldScan) BLOCK_OUTLINES.clear();
        WorldVfxCompositor.setTranslucentScans(shaderPulses);
        // Expiry runs after this tick's reveals, so anything refreshed this tick survives.
        tickEntityGlows(client, time); removeExpiredOutlines(time);
    }
    /**
     * Dark vision reacts to blindness alone, while scan vision below needs blind sensing.
     */
    private static boolean isDarkVisionActive() {
        return !hasEmpoweredNormalVision() && (localInvisible || blindActive);
    }

    private static boolean isScanVisionActive() {
        return !hasEmpoweredNormalVision() && (localInvisible || blindSensing);
    }

    /**
     * Returns true only when empowered, the active power is translucent or blindspot, and that
     * power's config enables normal vision.
     */
    private static boolean hasEmpoweredNormalVision() {
        if (!CompoundControlsData.isEmpowered()) return false;
        if (CompoundControlsData.isActivePower("translucent"))
            return TranslucentConfig.current().empoweredNormalVision;
        return CompoundControlsData.isActivePower("blindspot")
                && BlindspotConfig.current().empoweredNormalVision;
    }

    // Casts rays from the camera in a Fibonacci-sphere pattern and outlines blocks hit inside the expanding shell.
    private static void revealBlocksInShell(class_310 client, class_243 center, class_243 camera, double previousRadius, double radius, long time, int rayBudget) {
        // Returns at once when the shell did not grow, for example once the radius has been held
        // at 50. phaseOffset turns the spiral each tick so successive ticks sample different
        // directions, and it repeats every 1000 ticks.
        if (radius <= previousRadius || rayBudget <= 0) return; double golden = (1.0D + Math.sqrt(5.0D)) / 2.0D; double angleIncrement = Math.PI * 2.0D * golden; double phaseOffset = (time % 1000) * 0.1D;
        for(int i = 0; i < rayBudget; i++) {
            // Taking inclination as acos(1 − 2t) spreads z = 1 − 2t evenly in [−1, 1]. Together
            // with golden-ratio azimuth steps, this spreads the points roughly evenly over the
            // sphere.
            double t = (double)i / (double)rayBudget; double inclination = Math.acos(1.0D - 2.0D * t); double azimuth = angleIncrement * (double)i + phaseOffset;
            double x = Math.sin(inclination) * Math.cos(azimuth); double y = Math.sin(inclination) * Math.sin(azimuth); double z = Math.cos(inclination);
            // Rays start at the camera and reach radius blocks, but the shell test below measures
            // each hit's distance from the pulse center.
            class_243 target = new class_243(camera.field_1352 + x * radius, camera.field_1351 + y * radius, camera.field_1350 + z * radius);
            class_3965 result = client.field_1687.method_17742(new class_3959(camera, target, class_3959.class_3960.field_17558, class_3959.class_242.field_1347, client.field_1724));
            // Only results of type field_1332 are used.
            if (result.method_17783() != class_239.class_240.field_1332) continue;
            class_2338 pos = result.method_17777().method_10062();
            double distance = Math.sqrt((pos.method_10263() + 0.5D - center.field_1352) * (pos.method_10263() + 0.5D - center.field_1352) + (pos.method_10264() + 0.5D - center.field_1351) * (pos.method_10264() + 0.5D - center.field_1351) + (pos.method_10260() + 0.5D - center.field_1350) * (pos.method_10260() + 0.5D - center.field_1350));
            // Keeps a hit only if its block center lies within 1.25 blocks outside the shell
            // bounds.
            if (distance > radius + 1.25D || distance < previousRadius - 1.25D) continue;
            addNearbyExposedBlocks(client, center, pos, previousRadius, radius, time);
        }
    }
    private static void addNearbyExposedBlocks(class_310 client, class_243 center, class_2338 hitPos, double previousRadius, double radius, long time) {
        // Checks the 3 × 3 × 3 cube around the hit, and stores each position as its own copy.
        for (class_2338 nearby : class_2338.method_10097(hitPos.method_10069(-1, -1, -1), hitPos.method_10069(1, 1, 1))) {
            class_2338 pos = nearby.method_10062(); double distance = Math.sqrt((pos.method_10263() + 0.5D - center.field_1352) * (pos.method_10263() + 0.5D - center.field_1352) + (pos.method_10264() + 0.5D - center.field_1351) * (pos.method_10264() + 0.5D - center.field_1351) + (pos.method_10260() + 0.5D - center.field_1350) * (pos.method_10260() + 0.5D - center.field_1350));
            // Uses a wider 2.25 tolerance than the ray test, so neighbours just outside the shell
            // still outline.
            if (distance > radius + 2.25D || distance < previousRadius - 2.25D || !isOutlineEligible(client, pos)) continue;
            BLOCK_OUTLINES.put(pos, new TimedOutline(time, time + BLOCK_OUTLINE_TICKS));
        }
        // Trims after every hit cluster so the map never stays above the cap between hits.
        trimBlockOutlines();
    }
    private static boolean isOutlineEligible(class_310 client, class_2338 pos) {
        // A position is rejected when both its state test and its fluid test hold. Otherwise it
        // qualifies if any of the six neighbours passes one of the three checks.
        class_2680 state = client.field_1687.method_8320(pos); if (state.method_26215() && state.method_26227().method_15769()) return false;
        for (class_2350 direction : class_2350.values()) { class_2338 neighbor = pos.method_10093(direction); class_2680 neighborState = client.field_1687.method_8320(neighbor); if (neighborState.method_26215() || !neighborState.method_26227().method_15769() || neighborState.method_26220(client.field_1687, neighbor).method_1110()) return true; }
        return false;
    }
    private static void revealEntitiesInShell(class_310 client, class_243 center, class_243 camera, double previousRadius, double radius, long time) {
        // The box is horizontal radius plus margin around the center, with a fixed ±SCAN_RADIUS
        // vertical extent, because the shell test below ignores height.
        class_238 searchBox = new class_238(center.field_1352 - radius - ENTITY_SCAN_MARGIN, center.field_1351 - SCAN_RADIUS, center.field_1350 - radius - ENTITY_SCAN_MARGIN, center.field_1352 + radius + ENTITY_SCAN_MARGIN, center.field_1351 + SCAN_RADIUS, center.field_1350 + radius + ENTITY_SCAN_MARGIN);
        for (class_1309 entity : client.field_1687.method_8390(class_1309.class, searchBox, candidate -> candidate.method_5805() && candidate != client.field_1724)) {
            // Distance is horizontal only. The margin adds half the entity width, so a 0.6-wide
            // entity gets 0.7, and with radius 20 it is kept from previousRadius − 0.7 up to 20.7.
            double horizontalDistance = new class_243(entity.method_23317() - center.field_1352, 0D, entity.method_23321() - center.field_1350).method_1033(); double halfWidth = entity.method_17681() * 0.5D; double reachMargin = ENTITY_SCAN_MARGIN + halfWidth;
            if (horizontalDistance > radius + reachMargin || horizontalDistance < previousRadius - reachMargin) continue;
            // The line runs from the camera to the entity's mid-height. A result of type
            // field_1332 skips the entity.
            class_239 hit = client.field_1687.method_17742(new class_3959(camera, entity.method_19538().method_1031(0D, entity.method_17682() / 2D, 0D), class_3959.class_3960.field_17558, class_3959.class_242.field_1348, client.field_1724));
            if (hit.method_17783() == class_239.class_240.field_1332) continue;
            // A glow lasts 100 ticks. Being revealed again by a later shell restarts it.
            addEntityGlow(client, entity.method_5628(), time, time + ENTITY_OUTLINE_TICKS);
        }
    }
    /**
     * Uses a strict comparison, so an outline survives the tick equal to its expiresAt.
     */
    private static void removeExpiredOutlines(long time) { BLOCK_OUTLINES.entrySet().removeIf(entry -> time > entry.getValue().expiresAt); }
    private static void addEntityGlow(class_310 client, int id, long createdAt, long expiresAt) {
        ENTITY_GLOWS.put(id, new EntityGlowState(createdAt, expiresAt));
    }
    /**
     * Drops glows whose id no longer resolves or whose time has passed.
     */
    private static void tickEntityGlows(class_310 client, long time) {
        Iterator<Map.Entry<Integer, EntityGlowState>> iterator = ENTITY_GLOWS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, EntityGlowState> entry = iterator.next();
            class_1297 entity = client.field_1687 == null ? null : client.field_1687.method_8469(entry.getKey());
            if (entity == null || time > entry.getValue().expiresAt) iterator.remove();
        }
    }
    /**
     * Resetting nextScanTick to 0 makes the next activation spawn a pulse on its first tick.
     */
    private static void clearScanVisuals(class_310 client) {
        SCAN_PULSES.clear();
        BLOCK_OUTLINES.clear();
        ENTITY_GLOWS.clear();
        pulseUntil = 0L;
        nextScanTick = 0L;
        WorldVfxCompositor.setTranslucentScans(List.of());
    }
    /**
     * Each removal scans the whole map for the smallest createdAt, so overflowing by n costs n
     * full passes. Ties go to whichever entry the iteration reaches first.
     */
    private static void trimBlockOutlines() { while (BLOCK_OUTLINES.size() > MAX_BLOCK_OUTLINES) { class_2338 oldest = null; long oldestTime = Long.MAX_VALUE; for (Map.Entry<class_2338, TimedOutline> entry : BLOCK_OUTLINES.entrySet()) if (entry.getValue().createdAt < oldestTime) { oldestTime = entry.getValue().createdAt; oldest = entry.getKey(); } if (oldest == null) break; BLOCK_OUTLINES.remove(oldest); } }
    private static void drawScanOutlines(class_310 client, class_4587 matrices, class_4588 vertices, class_243 camera, float renderTime, boolean shaderMarkers) {
        // With the marker constants at 255, both branches give 1.
        float red = shaderMarkers ? 1F : SCAN_MARKER_RED / 255F;
        float green = shaderMarkers ? 1F : SCAN_MARKER_GREEN / 255F;
        float blue = shaderMarkers ? 1F : SCAN_MARKER_BLUE / 255F;
        for (Map.Entry<class_2338, TimedOutline> entry : BLOCK_OUTLINES.entrySet()) {
            // Skips outlines that are almost invisible.
            float alpha = outlineAlpha(entry.getValue(), renderTime); if (alpha <= 0.01F) continue; class_2338 pos = entry.getKey();
            class_2680 state = client.field_1687 == null ? null : client.field_1687.method_8320(pos); if (state == null) continue;
            // Falls back from the first shape to method_26220, then to a full cube for positions
            // with fluid. A position still empty is skipped.
            class_265 shape = state.method_26172(client.field_1687, pos, class_3726.method_16194()); if (shape.method_1110()) shape = state.method_26220(client.field_1687, pos); if (shape.method_1110() && !state.method_26227().method_15769()) shape = class_259.method_1077();
            if (shape.method_1110()) continue;
            // Positions are passed relative to the camera, and alpha is scaled by 0.92.
            class_761.method_22983(matrices, vertices, shape, pos.method_10263() - camera.field_1352, pos.method_10264() - camera.field_1351, pos.method_10260() - camera.field_1350, red, green, blue, Math.min(1F, alpha * 0.92F), true);
        }
    }
    private static void drawEntityScanOutlines(class_310 client, class_4587 matrices, class_243 camera, float tickDelta, boolean shaderMarkers) {
        // The dispatcher switch is set to false before the loop and back to true after it. The
        // outline buffer is flushed only when something was drawn.
        if (client.field_1687 == null || ENTITY_GLOWS.isEmpty()) return; class_4618 outlineConsumers = client.method_22940().method_23003(); class_898 dispatcher = client.method_1561(); boolean renderedAny = false; dispatcher.method_3948(false);
        for (Integer id : ENTITY_GLOWS.keySet()) {
            class_1297 entity = client.field_1687.method_8469(id); if (entity == null || !entity.method_5805()) continue;
            int red = shaderMarkers ? 255 : SCAN_MARKER_RED; int green = shaderMarkers ? 255 : SCAN_MARKER_GREEN; int blue = shaderMarkers ? 255 : SCAN_MARKER_BLUE;
            if (shaderMarkers) {
                // In shader mode the color comes from the first type check that matches. Other
                // entities stay white.
                if (entity instanceof class_1657) { red = 0; green = 128; blue = 255; }
                else if (entity instanceof class_1569) { red = 255; green = 0; blue = 0; }
                else if (entity instanceof class_5354) { red = 255; green = 165; blue = 0; }
                else if (entity instanceof class_1296) { red = 0; green = 255; blue = 0; }
            }
            // Position is interpolated between the previous and current coordinates by tickDelta,
            // then made relative to the camera.
            outlineConsumers.method_23286(red, green, blue, 255); double x = class_3532.method_16436(tickDelta, entity.field_6014, entity.method_23317()) - camera.field_1352; double y = class_3532.method_16436(tickDelta, entity.field_6036, entity.method_23318()) - camera.field_1351; double z = class_3532.method_16436(tickDelta, entity.field_5969, entity.method_23321()) - camera.field_1350;
            dispatcher.method_3954(entity, x, y, z, entity.method_5705(tickDelta), tickDelta, matrices, outlineConsumers, dispatcher.method_23839(entity, tickDelta)); renderedAny = true;
        }
        dispatcher.method_3948(true); if (renderedAny) outlineConsumers.method_23285();
    }
    private static void drawSkyMarker(class_310 client, class_4587 matrices, class_4588 vertices) {
        if (!TranslucentConfig.current().useVisionShader) return;
        // Distance follows the view distance, defaulting to 12 when options are absent. 12 gives
        // 12 × 16 + 48 = 240, and results below 128 are raised to 128.
        int viewDistance = client.field_1690 == null ? 12 : client.field_1690.method_42503().method_41753(); float distance = Math.max(128F, viewDistance * 16F + 48F); Matrix4f matrix = matrices.method_23760().method_23761();
        // Four side walls run from −0.25 × distance up to distance, and a fifth quad closes the
        // top at height distance, around the camera origin.
        quad(matrix, vertices, -distance, -distance * 0.25F, distance, distance, -distance * 0.25F, distance, distance, distance, distance, -distance, distance, distance); quad(matrix, vertices, distance, -distance * 0.25F, -distance, -distance, -distance * 0.25F, -distance, -distance, distance, -distance, distance, distance, -distance); quad(matrix, vertices, -distance, -distance * 0.25F, -distance, -distance, -distance * 0.25F, distance, -distance, distance, distance, -distance, distance, -distance); quad(matrix, vertices, distance, -distance * 0.25F, distance, distance, -distance * 0.25F, -distance, distance, distance, -distance, distance, distance, distance); quad(matrix, vertices, -distance, distance, distance, distance, distance, distance, distance, distance, -distance, -distance, distance, -distance);
    }
    private static void quad(Matrix4f matrix, class_4588 vertices, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4) { skyVertex(matrix, vertices, x1, y1, z1); skyVertex(matrix, vertices, x2, y2, z2); skyVertex(matrix, vertices, x3, y3, z3); skyVertex(matrix, vertices, x4, y4, z4); }
    private static void skyVertex(Matrix4f matrix, class_4588 vertices, float x, float y, float z) { vertices.method_22918(matrix, x, y, z).method_1336(SKY_MARKER_RED, SKY_MARKER_GREEN, SKY_MARKER_BLUE, 255).method_1344(); }
    /**
     * Fades in over the first quarter of the lifetime and out over roughly the last 42 %. For a
     * 15-tick outline, 3 ticks in gives age 0.2 and alpha 0.8, and 12 ticks in gives age 0.8 and
     * alpha 0.48.
     */
    private static float outlineAlpha(TimedOutline outline, float renderTime) { float lifetime = Math.max(1F, outline.expiresAt - outline.createdAt); float age = Math.max(0F, Math.min(1F, (renderTime - outline.createdAt) / lifetime)); float fadeIn = Math.min(1F, age * 4F); float fadeOut = Math.min(1F, (1F - age) * 2.4F); return Math.max(0F, Math.min(1F, Math.min(fadeIn, fadeOut))); }
}
