/*
 * Drives the client-side super-speed visuals. Two network receivers turn server packets into
 * per-entity SpeedVisualState entries and HUD energy values. A per-tick handler sets the local
 * player's step height, predicts impact sounds and spawns running particles, and a last-stage
 * world render handler draws streak lines and afterimage echoes. All state lives in static maps
 * keyed by entity id and changes only inside client.execute tasks, the tick handler and the render
 * handler. Each frame, trails are ticked to add echoes before they are drawn, and expired echoes
 * are dropped while drawing; disconnecting clears everything, and a world change clears every
 * trail and proxy.
 */
package lorvalin.compoundv.client.speed;

import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.mixin.LimbAnimatorAccessor;
import lorvalin.compoundv.client.mixin.LivingEntityAfterimageAccessor;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.sound.ModSounds;
import lorvalin.compoundv.speed.ATrainCustomizations;
import lorvalin.compoundv.speed.BestEffortCleanup;
import lorvalin.compoundv.speed.SuperSpeedConfig;
import lorvalin.compoundv.speed.SuperSpeedNetworking;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_4050;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_638;
import net.minecraft.class_703;
import net.minecraft.class_742;
import net.minecraft.class_898;

import org.joml.Matrix4f;

/**
 * Static-only holder: the private constructor blocks instances, and register must run once to hook
 * the packet, tick, disconnect and render events that feed the shared maps below.
 */
@Environment(EnvType.CLIENT)
public final class SuperSpeedClient {
    /**
     * Number of streak lines drawn around each fast player per frame; each streak index gets its
     * own noise-derived phase, lane and length.
     */
    private static final int STREAK_COUNT = 22;
    /**
     * Speed level threshold shared by isSpeedActive, the client-active flag set from the state
     * packet, streak drawing, echo spawning and surface particles. Levels 1 to 3 still raise step
     * height, but show none of these effects.
     */
    private static final int ECHO_MIN_SPEED_LEVEL = 4;
    /**
     * Normal echoes fade linearly to zero over this many ticks and are removed once their age
     * reaches it, in both drawEchoTrail and drawMobEchoTrail.
     */
    private static final int ECHO_LIFETIME_TICKS = 60;
    /**
     * Cap on each normal trail's deque; the oldest echoes are dropped from the tail once it grows
     * past this.
     */
    private static final int ECHO_HISTORY_LIMIT = 100;
    /**
     * Base gap in ticks between spawn attempts, divided by afterimageFrequency times the density
     * scale. At frequency 1 and level 10 (density 4) a new attempt comes every 1.5 ticks.
     */
    private static final float ECHO_SPAWN_INTERVAL_TICKS = 6.0F;
    /**
     * Minimum squared distance between consecutive normal echoes, also divided by the density
     * scale: at level 10 it becomes 0.18, about 0.42 blocks apart.
     */
    private static final double ECHO_MIN_DISTANCE_SQUARED = 0.72D;

    /**
     * Normal echoes are placed this far behind the entity along its horizontal heading, so they
     * trail it rather than overlap it.
     */
    private static final double ECHO_SPAWN_BACK_OFFSET = 0.85D;

    /**
     * Path distance between Sandevistan echoes for any preset other than DEFAULT.
     */
    private static final double SANDEVISTAN_ECHO_SPACING = 0.86D;

    /**
     * Wider path spacing used by the DEFAULT preset, exactly twice the other presets' spacing.
     */
    private static final double DEFAULT_TIME_DILATION_ECHO_SPACING = 1.72D;

    /**
     * Only DEFAULT-preset Sandevistan echoes age out, fading linearly over 20 ticks; echoes of
     * other presets stay until retire removes them.
     */
    private static final float DEFAULT_TIME_DILATION_ECHO_LIFETIME_TICKS = 20.0F;

    /**
     * Fixed RGB tint for DEFAULT-preset Sandevistan echoes; the other presets get cycling hues
     * instead.
     */
    private static final int DEFAULT_TIME_DILATION_ECHO_COLOR = 0x42D8FF;


    /**
     * Each distance-sampled Sandevistan echo is pulled back this far along the movement direction
     * before capture.
     */
    private static final double SANDEVISTAN_ECHO_MOVEMENT_BACK_OFFSET = 0.40D;

    /**
     * A jump of more than 8 blocks (64 squared) between frames counts as a teleport: the trail
     * restarts at the new position without filling the gap with echoes.
     */
    private static final double SANDEVISTAN_TELEPORT_DISTANCE_SQUARED = 64.0D;
    /**
     * Per-trail cap; when exceeded, the oldest echo at the head of the deque is removed.
     */
    private static final int SANDEVISTAN_ECHO_LIMIT = 256;
    /**
     * Upper bound on echoes added in one frame, so a long stall cannot spawn hundreds of snapshots
     * at once.
     */
    private static final int SANDEVISTAN_MAX_NEW_ECHOES_PER_FRAME = 64;
    /**
     * Once its owner is no longer active, a Sandevistan trail loses one echo per third of a tick,
     * so a full 256-echo trail drains in about 85 ticks.
     */
    private static final float SANDEVISTAN_ECHO_RETIRE_INTERVAL_TICKS = 1.0F / 3.0F;
    /**
     * Hue of the first echo in degrees. Each later echo adds the step below, wrapping at 360, so
     * the hue cycle repeats every 96 echoes.
     */
    private static final float SANDEVISTAN_START_HUE = 105.0F;
    private static final float SANDEVISTAN_HUE_STEP = 3.75F;
    /**
     * Streak colors: every fifth streak index uses the white core color, other even indices use
     * cyan, and odd indices use this pale tint.
     */
    private static final int SPEED_LINE_COLOR = 0xD9F8FF;
    private static final int SPEED_LINE_CYAN = 0x52D7FF;
    private static final int SPEED_LINE_CORE = 0xFFFFFF;
    /**
     * Tint of normal player and mob echoes, captured with 0.36 base opacity.
     */
    private static final int NORMAL_ECHO_COLOR = 0x72FFFF;
    /**
     * Step height written back when this class stops overriding the local player's value.
     */
    private static final float DEFAULT_STEP_HEIGHT = 0.6F;
    private static final class_243 UP = new class_243(0.0D, 1.0D, 0.0D);
    /**
     * Speed state per entity id, created on the first active state packet. Entries are removed
     * only by the render loop through shouldRemove, or by disconnect.
     */
    private static final Map<Integer, SpeedVisualState> ACTIVE = new HashMap<>();
    /**
     * Distance-based echo trails for players with Sandevistan active; kept after the player stops
     * being active until retire empties them.
     */
    private static final Map<Integer, SandevistanEchoTrail> SANDEVISTAN_TRAILS = new HashMap<>();
    /**
     * Same as the player map, for non-player living entities.
     */
    private static final Map<Integer, MobSandevistanEchoTrail> MOB_SANDEVISTAN_TRAILS = new HashMap<>();

    /**
     * One reusable proxy per source player id, posed from each snapshot before drawing. It is
     * rebuilt when its world no longer matches the player's.
     */
    private static final Map<Integer, AfterimagePlayerEntity> AFTERIMAGE_PROXIES = new HashMap<>();
    /**
     * Shared immediate-mode buffer; each afterimage draw flushes it at once, so vertices never
     * carry over between afterimages.
     */
    private static final class_4597.class_4598 AFTERIMAGE_CONSUMERS = class_4597.method_22991(new class_287(512));
    /**
     * Last tick's position of the local player, keyed by its id, used to derive per-tick movement
     * for impact prediction.
     */
    private static final Map<Integer, class_243> LOCAL_PREVIOUS_POSITIONS = new HashMap<>();
    /**
     * World tick before which a given entity id cannot trigger another predicted impact sound.
     */
    private static final Map<Integer, Long> LOCAL_IMPACT_COOLDOWNS = new HashMap<>();
    private static final LocalImpactSoundState LOCAL_IMPACT_SOUND_STATE = new LocalImpactSoundState();
    /**
     * True only while this class has overridden the local step height, so a reset never overwrites
     * a value this code did not set.
     */
    private static boolean appliedLocalStepHeight;
    /**
     * Latest energy from the server, clamped to 0..maximumEnergy; displayedEnergy eases toward it
     * each HUD frame.
     */
    private static float targetEnergy;
    private static float displayedEnergy;
    /**
     * Kept at least 1 by the energy receiver, so the fill ratio in renderEnergyBar never divides
     * by zero.
     */
    private static float maximumEnergy = 100.0F;
    /**
     * False until the first energy packet and after resetHudState; while false the experience bar
     * is never replaced.
     */
    private static boolean hasEnergyState;
    /**
     * World whose entity ids the trails and proxies refer to; a different world in the render
     * event clears them.
     */
    private static class_638 afterimageWorld;

    private SuperSpeedClient() {
    }

    /**
     * True only for an entity with a live state entry that is active and at or above the echo
     * threshold; a stopped entity whose echoes are still fading gives false.
     */
    public static boolean isSpeedActive(int entityId) {
        SpeedVisualState state = ACTIVE.get(entityId);
        return state != null && state.active && state.speedLevel >= ECHO_MIN_SPEED_LEVEL;
    }

    public static void register() {
        // State packet layout: entity id and an active flag, followed only when active by level,
        // maximum added speed, afterimage frequency and sprint step height. The handler reads the
        // buffer at once and defers every map change to client.execute tasks.
        ClientPlayNetworking.registerGlobalReceiver(SuperSpeedNetworking.STATE_PACKET, (client, handler, buffer, responseSender) -> {
            int entityId = buffer.method_10816();
            boolean active = buffer.readBoolean();
            if (!active) {
                client.execute(() -> {
                    SuperSpeedNetworking.setClientActive(entityId, false);
                    SpeedVisualState state = ACTIVE.get(entityId);
                    if (state != null) {
                        // The entry is kept rather than removed, so its echoes can finish fading;
                        // the render loop drops it once both trails are empty.
                        state.stop();
                    }
                });
                return;
            }
            int speedLevel = buffer.readUnsignedByte();
            double maximumAddedMovementSpeed = buffer.readDouble();
            double afterimageFrequency = buffer.readDouble();
            float sprintStepHeight = buffer.readFloat();
            // The last update tick comes from world time, or 0 with no world loaded; shouldRemove
            // compares it to decide whether the server is still refreshing this entity.
            client.execute(() -> ACTIVE.computeIfAbsent(entityId, ignored -> new SpeedVisualState()).update(speedLevel, maximumAddedMovementSpeed, afterimageFrequency, sprintStepHeight, client.field_1687 == null ? 0L : client.field_1687.method_8510()));
            // Queued after the update task, so it runs second. The shared client-active flag turns
            // on only at level 4 or above, even though lower levels still mark the visual state
            // active.
            client.execute(() -> SuperSpeedNetworking.setClientActive(entityId, speedLevel >= SuperSpeedClient.ECHO_MIN_SPEED_LEVEL));
        });

        // Energy packet carries current energy, maximum energy and a maximum level that is passed
        // to LaserVisionClient.
        ClientPlayNetworking.registerGlobalReceiver(SuperSpeedNetworking.ENERGY_PACKET, (client, handler, buffer, responseSender) -> {
            float energy = buffer.readFloat();
            float maximum = buffer.readFloat();
            int maximumLevel = buffer.readUnsignedByte();
            client.execute(() -> {
                // Maximum is clamped to at least 1 before energy is clamped into it. For example,
                // energy 130 with maximum 100 is stored as 100, and a maximum of 0 becomes 1.
                maximumEnergy = Math.max(1.0F, maximum);
                targetEnergy = Math.max(0.0F, Math.min(maximumEnergy, energy));
                hasEnergyState = true;
                LaserVisionClient.setSpeedMaximumLevel(maximumLevel);
            });
        });

        // Runs at the end of every client tick: step height first, then impact prediction from the
        // updated positions, then running particles.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            tickLocalStepHeight(client);
            tickPredictedImpactSound(client);
            tickSupersprintSurfaceEffects(client);
        });
        // Clears all per-entity maps and the HUD values and restores step height, so nothing from
        // the old server survives into the next connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            resetLocalStepHeight(client);
            LOCAL_PREVIOUS_POSITIONS.clear();
            LOCAL_IMPACT_COOLDOWNS.clear();
            ACTIVE.clear();
            SANDEVISTAN_TRAILS.clear();
            MOB_SANDEVISTAN_TRAILS.clear();
            AFTERIMAGE_PROXIES.clear();
            afterimageWorld = null;
            SuperSpeedNetworking.clearClientActive();
            resetHudState();
        });
        // Runs after the world is drawn; streaks go into the shared consumers, while afterimages
        // go through their own immediate buffer.
        WorldRenderEvents.LAST.register(context -> {
            class_4597 consumers = context.consumers();
            // With no consumer provider the whole frame is skipped, including trail ticking, so
            // trails also do not advance that frame.
            if (consumers == null) {
                return;
            }
            // Entity ids from a previous world mean nothing in the new one, so all echoes,
            // Sandevistan trails and proxies are dropped before anything is ticked.
            if (afterimageWorld != context.world()) {
                for (SpeedVisualState state : ACTIVE.values()) {
                    state.echoTrail.clear();
                    state.mobEchoTrail.clear();
                }
                SANDEVISTAN_TRAILS.clear();
                MOB_SANDEVISTAN_TRAILS.clear();
                AFTERIMAGE_PROXIES.clear();
                afterimageWorld = context.world();
            }

            long worldTime = context.world().method_8510();
            // Fractional tick time, e.g. world tick 1200 with tickDelta 0.25 gives 1200.25; every
            // echo age and spawn time is measured on this clock.
            float renderTime = (float) worldTime + context.tickDelta();
            Iterator<Map.Entry<Integer, SpeedVisualState>> iterator = ACTIVE.entrySet().iterator();
            class_4588 vertices = consumers.getBuffer(AbilityRenderLayers.lightning());
            Matrix4f matrix = context.matrixStack().method_23760().method_23761();
            class_243 camera = context.camera().method_19326();
            // Ids of every player and mob with Sandevistan active this frame; trails whose owner
            // is missing from this set start retiring.
            Set<Integer> activeSandevistanOwners = new HashSet<>();
            for (class_742 player : context.world().method_18456()) {
                if (!SandevistanClient.isActive(player)) {
                    continue;
                }
                activeSandevistanOwners.add(player.method_5628());
                // Each active player's trail is fed its interpolated position for this frame, so
                // echoes are spaced by distance actually covered between frames.
                SANDEVISTAN_TRAILS.computeIfAbsent(player.method_5628(), ignored -> new SandevistanEchoTrail())
                        .tick(player, player.method_30950(context.tickDelta()), renderTime, context.tickDelta());
            }
            // Players are excluded because the loop above already handled them.
            for (class_1297 candidate : context.world().method_18112()) {
                if (candidate instanceof class_1309 living && !(living instanceof class_742)
                        && SandevistanClient.isActive(living)) {
                    activeSandevistanOwners.add(living.method_5628());
                    MOB_SANDEVISTAN_TRAILS.computeIfAbsent(living.method_5628(), ignored -> new MobSandevistanEchoTrail())
                            .tick(living, living.method_30950(context.tickDelta()), renderTime, context.tickDelta());
                }
            }
            // Retiring runs after all ticks, so an owner ticked this frame is never retired in the
            // same frame.
            retireInactiveSandevistanTrails(SANDEVISTAN_TRAILS, activeSandevistanOwners, renderTime);
            retireInactiveMobSandevistanTrails(MOB_SANDEVISTAN_TRAILS, activeSandevistanOwners, renderTime);
            while (iterator.hasNext()) {
                Map.Entry<Integer, SpeedVisualState> entry = iterator.next();
                class_1297 entity = context.world().method_8469(entry.getKey());
                SpeedVisualState state = entry.getValue();
                // States are removed only once they are stale or stopped and both trails are
                // empty, so a stopped entity keeps drawing its fading echoes.
                if (state.shouldRemove(worldTime)) {
                    iterator.remove();
                    continue;
                }
                // Active players get streaks and new echoes. Active mobs tick their mob trail with
                // the frequency stored on the player trail by update. A missing entity or inactive
                // mob has both trails cleared, while an inactive player is left alone so its
                // echoes fade.
                if (entity instanceof class_742 player && state.active) {
                    drawSpeedLines(matrix, vertices, camera, entity, state, renderTime);
                    state.echoTrail.tick(player, state.speedLevel, renderTime, context.tickDelta());
                } else if (entity instanceof class_1309 living && !(living instanceof class_742) && state.active) {
                    state.mobEchoTrail.tick(living, state.speedLevel, state.echoTrail.afterimageFrequency, renderTime, context.tickDelta());
                } else if (!(entity instanceof class_742)) {
                    state.echoTrail.clear();
                    state.mobEchoTrail.clear();
                }
                // Called for every entry, mobs included; renderAfterimage returns early for any
                // source that is not a player.
                drawEchoTrail(context.matrixStack(), context.frustum(), camera, entry.getKey(), state.echoTrail, renderTime);
            }

            class_310 client = class_310.method_1551();
            boolean firstPerson = client.field_1690.method_31044().method_31034();
            // A Sandevistan target is prepared only when Sandevistan fields exist; with null,
            // afterimages draw without it and the branch below runs first.
            SandevistanAfterimageTarget exemptionTarget = SandevistanClient.hasSandevistanFields() ? SandevistanPostFilter.prepareAfterimageTarget() : null;
            if (exemptionTarget == null) {
                client.method_1522().method_1235(false);
            }
            for (Map.Entry<Integer, SandevistanEchoTrail> entry : SANDEVISTAN_TRAILS.entrySet()) {
                drawSandevistanEchoTrail(context.matrixStack(), context.frustum(), camera, entry.getKey(), entry.getValue(), renderTime, exemptionTarget);
            }
            for (Map.Entry<Integer, MobSandevistanEchoTrail> entry : MOB_SANDEVISTAN_TRAILS.entrySet()) {
                drawMobSandevistanEchoTrail(context.matrixStack(), context.frustum(), camera, entry.getKey(), entry.getValue(), renderTime, exemptionTarget);
            }
            // Mob echoes are drawn in a second pass, after the Sandevistan trails, with the same
            // target.
            for (Map.Entry<Integer, SpeedVisualState> entry : ACTIVE.entrySet()) {
                class_1297 entity = context.world().method_8469(entry.getKey());
                if (entity instanceof class_1309 && !(entity instanceof class_742)) {
                    drawMobEchoTrail(context.matrixStack(), context.frustum(), camera, entry.getKey(), entry.getValue().mobEchoTrail, renderTime, exemptionTarget);
                }
            }
            // Immune players are redrawn only while the local player stands inside a field. The
            // local player is skipped in first person by passing its id; otherwise -1 matches no
            // one.
            if (exemptionTarget != null && SandevistanClient.isLocalInsideSandevistanField()) {
                renderImmunePlayers(context.matrixStack(), context.frustum(), camera, context.world().method_18456(), context.tickDelta(), renderTime, firstPerson && client.field_1724 != null ? client.field_1724.method_5628() : -1, exemptionTarget);
            }

            // Drops proxies whose player is gone from the world or has neither a Sandevistan trail
            // nor a speed state.
            AFTERIMAGE_PROXIES.keySet().removeIf(id -> context.world().method_8469(id) == null || !SANDEVISTAN_TRAILS.containsKey(id) && !ACTIVE.containsKey(id));
        });
    }

    /**
     * A trail is removed only when its owner is inactive this frame and retire reports it empty;
     * retire also removes one echo per call when due.
     */
    private static void retireInactiveSandevistanTrails(Map<Integer, SandevistanEchoTrail> trails,
                                                        Set<Integer> activeOwners,
                                                        float renderTime) {
        trails.entrySet().removeIf(entry -> !activeOwners.contains(entry.getKey())
                && entry.getValue().retire(renderTime));
    }

    private static void retireInactiveMobSandevistanTrails(Map<Integer, MobSandevistanEchoTrail> trails,
                                                           Set<Integer> activeOwners,
                                                           float renderTime) {
        trails.entrySet().removeIf(entry -> !activeOwners.contains(entry.getKey())
                && entry.getValue().retire(renderTime));
    }

    /**
     * Shows the energy bar while energy is below full or the eased value is still catching up.
     * With maximum 100, target 100 and displayed 99.4, the second test still holds until displayed
     * passes 99.5.
     */
    public static boolean shouldReplaceExperienceBar() {
        return hasEnergyState && (targetEnergy < maximumEnergy - 0.05F || displayedEnergy < maximumEnergy - 0.50F);
    }

    public static float resourceEnergy() {
        return targetEnergy;
    }

    public static float resourceMaximum() {
        return maximumEnergy;
    }

    /**
     * Back to the no-data state, so shouldReplaceExperienceBar returns false until a new energy
     * packet arrives.
     */
    public static void resetHudState() {
        targetEnergy = 0.0F;
        displayedEnergy = 0.0F;
        maximumEnergy = 100.0F;
        hasEnergyState = false;
    }

    /**
     * Eases the shown value 18% of the remaining gap per call, so speed depends on frame rate.
     * From 100 toward 50 it goes 91, then 83.6, and snaps once within 0.08.
     */
    public static void renderEnergyBar(class_332 context, int x) {
        displayedEnergy += (targetEnergy - displayedEnergy) * 0.18F;
        if (Math.abs(displayedEnergy - targetEnergy) < 0.08F) {
            displayedEnergy = targetEnergy;
        }

        // Bar sits 29 pixels above the screen bottom; the fill is the bar width scaled by
        // displayed over maximum energy, clamped to 0..182.
        int y = context.method_51443() - 29;
        int width = 182;
        int fillWidth = Math.max(0, Math.min(width, Math.round((float) width * displayedEnergy / maximumEnergy)));
        // Energy at or below 0.05 switches the bar and number to muted colors.
        boolean depleted = targetEnergy <= 0.05F;
        context.method_25294(x, y, x + width, y + 5, 0xAA170F07);
        context.method_25294(x + 1, y + 1, x + width - 1, y + 4, depleted ? 0xAA302B27 : 0xAA3F2408);
        if (fillWidth > 0) {
            context.method_25294(x, y, x + fillWidth, y + 5, depleted ? 0xFF84776A : 0xFFFFB02E);
            context.method_25294(x, y, x + fillWidth, y + 1, depleted ? 0xFFC4BAAF : 0xFFFFE08A);
        }
        // The number shows rounded target energy, not the eased value, centered on the screen 9
        // pixels above the bar.
        context.method_25300(class_310.method_1551().field_1772, Integer.toString(Math.round(targetEnergy)), context.method_51421() / 2, y - 9, depleted ? 0xC9BDB1 : 0xFFD77A);
    }

    /**
     * Sandevistan takes priority and uses the configured step height whether or not the player
     * sprints; otherwise the packet's step height applies only while active, above level 0, and
     * sprinting.
     */
    private static void tickLocalStepHeight(class_310 client) {
        if (client.field_1724 == null) {
            resetLocalStepHeight(client);
            return;
        }

        // Returns before the speed checks, so Sandevistan keeps the raised step height even with
        // no speed state at all.
        if (SandevistanClient.isLocalActive()) {
            client.field_1724.method_49477((float) SuperSpeedConfig.current().sprintStepHeight);
            appliedLocalStepHeight = true;
            return;
        }

        SpeedVisualState state = ACTIVE.get(client.field_1724.method_5628());
        if (state == null || !state.active || state.speedLevel <= 0 || !client.field_1724.method_5624()) {
            resetLocalStepHeight(client);
            return;
        }

        client.field_1724.method_49477(state.sprintStepHeight);
        appliedLocalStepHeight = true;
    }

    /**
     * Writes the default only if this class changed it, then clears the flag; with no player the
     * flag is cleared anyway.
     */
    private static void resetLocalStepHeight(class_310 client) {
        if (appliedLocalStepHeight && client.field_1724 != null) {
            client.field_1724.method_49477(DEFAULT_STEP_HEIGHT);
        }
        appliedLocalStepHeight = false;
    }

    /**
     * Predicts a collision sound locally from the player's movement over the last tick; it needs
     * level 5 or above and sprinting.
     */
    private static void tickPredictedImpactSound(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) {
            LOCAL_PREVIOUS_POSITIONS.clear();
            LOCAL_IMPACT_COOLDOWNS.clear();
            return;
        }

        SpeedVisualState state = ACTIVE.get(client.field_1724.method_5628());
        class_243 currentPosition = client.field_1724.method_19538();
        // The position is stored before any gating, so when the checks later pass, the previous
        // value is exactly one tick old rather than stale.
        class_243 previousPosition = LOCAL_PREVIOUS_POSITIONS.put(client.field_1724.method_5628(), currentPosition);
        if (state == null || !state.active || state.speedLevel < 5 || !client.field_1724.method_5624()) {
            return;
        }
        if (previousPosition == null) {
            return;
        }

        class_243 movement = currentPosition.method_1020(previousPosition);
        // Movement under 0.05 blocks per tick (0.0025 squared) plays nothing.
        if (movement.method_37268() < 0.0025D) {
            return;
        }

        // Covers the whole path moved this tick, grown by 0.35, so fast movement cannot skip over
        // a target between ticks.
        class_238 collisionBox = sweptBox(client.field_1724.method_5829(), movement).method_1014(0.35D);
        long worldTime = client.field_1687.method_8510();
        // Only living entities that pass canPredictImpact count. At most one sound plays per tick:
        // the first target not on cooldown, which is then blocked for 10 ticks.
        for (class_1297 entity : client.field_1687.method_8333(client.field_1724, collisionBox, SuperSpeedClient::canPredictImpact)) {
            Long cooldownUntil = LOCAL_IMPACT_COOLDOWNS.get(entity.method_5628());
            if (cooldownUntil != null && worldTime < cooldownUntil) {
                continue;
            }
            playPredictedImpactSound(client, entity, worldTime);
            LOCAL_IMPACT_COOLDOWNS.put(entity.method_5628(), worldTime + 10L);
            return;
        }
    }

    /**
     * Spawns water spray or ground debris along the path each running entity covered since the
     * last tick; a particle multiplier of zero or less turns this off.
     */
    private static void tickSupersprintSurfaceEffects(class_310 client) {
        if (client.field_1687 == null) {
            return;
        }
        float particleMultiplier = VisualEffectsConfig.get().particleMultiplier();
        if (particleMultiplier <= 0.0F) {
            return;
        }

        long worldTime = client.field_1687.method_8510();
        for (Map.Entry<Integer, SpeedVisualState> entry : ACTIVE.entrySet()) {
            SpeedVisualState state = entry.getValue();
            class_1297 entity = client.field_1687.method_8469(entry.getKey());
            // Any failing condition also forgets the last position, so the next qualifying tick
            // starts a fresh path instead of bridging the gap.
            if (!(entity instanceof class_1309 living) || !state.active || state.speedLevel < ECHO_MIN_SPEED_LEVEL
                    || !living.method_5624() || living.method_5869() || living.method_18798().method_37268() < 0.01D) {
                state.lastSurfaceEffectPosition = null;
                continue;
            }

            // Maps level 4 to 0 and level 10 or above to 1; for example, level 7 gives 0.5.
            float speedProgress = class_3532.method_15363((state.speedLevel - ECHO_MIN_SPEED_LEVEL) / 6.0F, 0.0F, 1.0F);
            // Uses the bottom of the bounding box as height, so samples sit at foot level.
            class_243 current = new class_243(living.method_23317(), living.method_5829().field_1322, living.method_23321());
            class_243 previous = state.lastSurfaceEffectPosition;
            state.lastSurfaceEffectPosition = current;
            // A jump of more than 6 blocks (36 squared) is treated as having no previous position,
            // giving one sample at the current spot.
            if (previous == null || previous.method_1025(current) > 36.0D) {
                previous = current;
            }

            class_243 trail = current.method_1020(previous);
            double horizontalDistance = Math.sqrt(trail.field_1352 * trail.field_1352 + trail.field_1350 * trail.field_1350);
            // Sample spacing shrinks from 0.42 to 0.30 blocks as progress rises. For example, 1.2
            // blocks at level 10 gives ceil(1.2 / 0.30) = 4 samples; the count is clamped to
            // 1..12.
            int samples = class_3532.method_15340(class_3532.method_15384(horizontalDistance / (0.42D - speedProgress * 0.12D)), 1, 12);
            class_243 forward = horizontalDirection(living);
            class_243 side = new class_243(-forward.field_1350, 0.0D, forward.field_1352);
            for (int sample = 0; sample < samples; sample++) {
                // Samples run from just after the previous point up to the current one, so the
                // previous point itself, already covered last tick, is skipped.
                double fraction = samples == 1 ? 1.0D : (sample + 1.0D) / samples;
                class_243 point = previous.method_35590(current, fraction);
                // Probes 0.08 below the feet to find the block being run on.
                class_2338 surfacePos = class_2338.method_49637(point.field_1352, point.field_1351 - 0.08D, point.field_1350);
                class_2338 waterPos = waterSurfaceAt(client.field_1687, surfacePos);
                if (waterPos != null) {
                    class_243 waterPoint = new class_243(point.field_1352, waterPos.method_10264() + 1.01D, point.field_1350);
                    spawnSupersprintWaterSpray(client, living, waterPoint, forward, side, speedProgress, particleMultiplier);
                    // Splash sounds are rate-limited per entity: every 6 ticks at progress 0,
                    // every 4 at progress 1, never more often than every 3. The initial minimum
                    // value lets the first splash play at once.
                    if (worldTime >= state.nextWaterStepSoundTick) {
                        state.nextWaterStepSoundTick = worldTime + Math.max(3L, 6L - Math.round(speedProgress * 2.0F));
                        client.field_1687.method_8486(waterPoint.field_1352, waterPoint.field_1351, waterPoint.field_1350, class_3417.field_14810, class_3419.field_15248, 0.28F + speedProgress * 0.14F, 1.15F + speedProgress * 0.25F, false);
                    }
                    // A water sample never also spawns block debris.
                    continue;
                }
                // Debris needs the entity on the ground and a non-empty block with no fluid at the
                // probe point.
                if (living.method_24828()) {
                    class_2680 surface = client.field_1687.method_8320(surfacePos);
                    if (!surface.method_26215() && surface.method_26227().method_15769()) {
                        spawnSupersprintBlockDebris(client, living, point, forward, side, surface, speedProgress, particleMultiplier);
                    }
                }
            }
        }
    }

    /**
     * Checks the probed block and the one below it, returning the first that holds water with no
     * water above, so the spray is placed at the surface and not inside deeper water.
     */
    private static class_2338 waterSurfaceAt(class_638 world, class_2338 candidate) {
        for (int offset = 0; offset <= 1; offset++) {
            class_2338 pos = offset == 0 ? candidate : candidate.method_10074();
            if (world.method_8316(pos).method_15767(class_3486.field_15517) && !world.method_8316(pos.method_10084()).method_15767(class_3486.field_15517)) {
                return pos;
            }
        }
        return null;
    }

    private static void spawnSupersprintBlockDebris(class_310 client,
                                                    class_1309 living,
                                                    class_243 point,
                                                    class_243 forward,
                                                    class_243 side,
                                                    class_2680 surface,
                                                    float speedProgress,
                                                    float particleMultiplier) {
        // Aims for 5 to 10 particles per sample scaled by the multiplier, capped at 20. With
        // multiplier 1 and progress 0.5 that is 7.5, so 7 or 8.
        double desired = (5.0D + speedProgress * 5.0D) * particleMultiplier;
        int count = Math.min(20, stochasticCount(client.field_1687, desired));
        for (int index = 0; index < count; index++) {
            // Alternating the sign puts particles under the left and right foot in turn.
            double footSide = (index & 1) == 0 ? -1.0D : 1.0D;
            double spread = living.method_17681() * (0.22D + client.field_1687.field_9229.method_43058() * 0.34D);
            // Origin is pushed 0.14 to 0.46 blocks behind the sample point and offset sideways by
            // a fraction of the entity width.
            class_243 origin = point.method_1020(forward.method_1021(0.14D + client.field_1687.field_9229.method_43058() * 0.32D))
                    .method_1019(side.method_1021(footSide * living.method_17681() * 0.22D));
            double backward = 0.45D + client.field_1687.field_9229.method_43058() * (0.35D + speedProgress * 0.65D);
            double maximumUpward = 0.32D + speedProgress * 0.18D;
            double upward = maximumUpward * (0.58D + client.field_1687.field_9229.method_43058() * 0.42D);
            double velocityX = -forward.field_1352 * backward + side.field_1352 * client.field_1687.field_9229.method_43059() * 0.10D;
            double velocityZ = -forward.field_1350 * backward + side.field_1350 * client.field_1687.field_9229.method_43059() * 0.10D;
            class_703 particle = client.field_1713.method_3056(new class_2388(class_2398.field_11217, surface), origin.field_1352 + (client.field_1687.field_9229.method_43058() - 0.5D) * spread, point.field_1351 + 0.045D, origin.field_1350 + (client.field_1687.field_9229.method_43058() - 0.5D) * spread, velocityX, upward, velocityZ);
            if (particle != null) {
                // The same velocity is passed again to the returned particle, and its scale grows
                // with speed progress.
                particle.method_34753(velocityX, upward, velocityZ);
                particle.method_3087((0.92F + speedProgress * 0.48F) * (0.80F + client.field_1687.field_9229.method_43057() * 0.45F));
            }
        }
    }

    private static void spawnSupersprintWaterSpray(class_310 client,
                                                   class_1309 living,
                                                   class_243 point,
                                                   class_243 forward,
                                                   class_243 side,
                                                   float speedProgress,
                                                   float particleMultiplier) {
        // Aims for 8 to 16 spray particles per sample scaled by the multiplier, capped at 28;
        // spray is thrown backward with a random sideways component.
        double desired = (8.0D + speedProgress * 8.0D) * particleMultiplier;
        int count = Math.min(28, stochasticCount(client.field_1687, desired));
        for (int index = 0; index < count; index++) {
            double lateral = client.field_1687.field_9229.method_43059() * (0.15D + speedProgress * 0.18D);
            double backward = 0.48D + client.field_1687.field_9229.method_43058() * (0.38D + speedProgress * 0.72D);
            double maximumUpward = 0.32D + speedProgress * 0.18D;
            double upward = maximumUpward * (0.60D + client.field_1687.field_9229.method_43058() * 0.40D);
            double velocityX = -forward.field_1352 * backward + side.field_1352 * lateral;
            double velocityZ = -forward.field_1350 * backward + side.field_1350 * lateral;
            class_243 origin = point.method_1019(side.method_1021((client.field_1687.field_9229.method_43058() - 0.5D) * living.method_17681() * 0.90D));
            class_703 particle = client.field_1713.method_3056(class_2398.field_11202, origin.field_1352, point.field_1351 + 0.06D, origin.field_1350, velocityX, upward, velocityZ);
            if (particle != null) {
                particle.method_34753(velocityX, upward, velocityZ);
                particle.method_3087((1.0F + speedProgress * 0.62F) * (0.82F + client.field_1687.field_9229.method_43057() * 0.36F));
            }
        }
    }

    /**
     * Turns a fractional target into a whole count whose average matches it: 6.3 gives 6, plus a
     * 30% chance of 7. Negative or zero targets give 0.
     */
    private static int stochasticCount(class_638 world, double desired) {
        int count = (int) Math.floor(Math.max(0.0D, desired));
        if (world.field_9229.method_43058() < desired - count) {
            count++;
        }
        return count;
    }

    private static boolean canPredictImpact(class_1297 entity) {
        return entity instanceof class_1309 livingEntity && livingEntity.method_5805();
    }

    /**
     * Consecutive impacts climb in pitch: the step cycles 0 to 5, raising the custom sound from
     * 0.85 to 1.15, and resets after more than 40 ticks without a hit.
     */
    private static void playPredictedImpactSound(class_310 client, class_1297 target, long worldTime) {
        if (client.field_1687 == null) {
            return;
        }
        if (worldTime - LOCAL_IMPACT_SOUND_STATE.lastHitTime > 40L) {
            LOCAL_IMPACT_SOUND_STATE.pitchStep = 0;
        }

        float pitch = 0.85F + LOCAL_IMPACT_SOUND_STATE.pitchStep * 0.06F;
        client.field_1687.method_43128(client.field_1724, target.method_23317(), target.method_23318(), target.method_23321(), class_3417.field_14999, class_3419.field_15248, 1.15F, 0.72F + LOCAL_IMPACT_SOUND_STATE.pitchStep * 0.04F);
        client.field_1687.method_43128(client.field_1724, target.method_23317(), target.method_23318(), target.method_23321(), ModSounds.ATRAIN_IMPACT, class_3419.field_15248, 1.6F, pitch);
        LOCAL_IMPACT_SOUND_STATE.pitchStep = (LOCAL_IMPACT_SOUND_STATE.pitchStep + 1) % 6;
        LOCAL_IMPACT_SOUND_STATE.lastHitTime = worldTime;
    }

    /**
     * Returns the box that encloses both the current box and that box moved back by this tick's
     * movement, i.e. the full space swept during the tick.
     */
    private static class_238 sweptBox(class_238 currentBox, class_243 movement) {
        class_238 previousBox = new class_238(
                currentBox.field_1323 - movement.field_1352,
                currentBox.field_1322 - movement.field_1351,
                currentBox.field_1321 - movement.field_1350,
                currentBox.field_1320 - movement.field_1352,
                currentBox.field_1325 - movement.field_1351,
                currentBox.field_1324 - movement.field_1350
        );
        return new class_238(
                Math.min(previousBox.field_1323, currentBox.field_1323),
                Math.min(previousBox.field_1322, currentBox.field_1322),
                Math.min(previousBox.field_1321, currentBox.field_1321),
                Math.max(previousBox.field_1320, currentBox.field_1320),
                Math.max(previousBox.field_1325, currentBox.field_1325),
                Math.max(previousBox.field_1324, currentBox.field_1324)
        );
    }

    /**
     * Removes expired echoes while drawing. Fade is linear with age: at age 15 of 60 the fade is
     * 0.75, so a 0.36 echo draws at 0.27 before the global multiplier.
     */
    private static void drawEchoTrail(class_4587 matrices, class_4604 frustum, class_243 camera, int sourceEntityId, EchoTrail trail, float renderTime) {
        Iterator<AfterimageSnapshot> iterator = trail.echoes.iterator();
        while (iterator.hasNext()) {
            AfterimageSnapshot echo = iterator.next();
            float age = renderTime - echo.createdAt();
            if (age >= ECHO_LIFETIME_TICKS) {
                iterator.remove();
                continue;
            }

            float fade = 1.0F - age / ECHO_LIFETIME_TICKS;

            // No render target is passed, so normal player echoes never go through the Sandevistan
            // target.
            renderAfterimage(matrices, frustum, camera, sourceEntityId, echo, echo.opacity() * fade, null);
        }
    }

    /**
     * DEFAULT-preset echoes fade over 20 ticks and are removed here; echoes of other presets draw
     * at full base opacity until retire removes them.
     */
    private static void drawSandevistanEchoTrail(class_4587 matrices,
                                                 class_4604 frustum,
                                                 class_243 camera,
                                                 int sourceEntityId,
                                                 SandevistanEchoTrail trail,
                                                 float renderTime,
                                                 SandevistanAfterimageTarget renderTarget) {
        Iterator<AfterimageSnapshot> iterator = trail.echoes.iterator();
        while (iterator.hasNext()) {
            AfterimageSnapshot echo = iterator.next();
            float alpha = echo.opacity();
            if (trail.preset == ATrainCustomizations.Preset.DEFAULT) {
                float age = Math.max(0.0F, renderTime - echo.createdAt());
                if (age >= DEFAULT_TIME_DILATION_ECHO_LIFETIME_TICKS) {
                    iterator.remove();
                    continue;
                }
                alpha *= 1.0F - (age / DEFAULT_TIME_DILATION_ECHO_LIFETIME_TICKS);
            }
            renderAfterimage(matrices, frustum, camera, sourceEntityId, echo, alpha, renderTarget);
        }
    }

    /**
     * Same aging as drawEchoTrail but for mobs, and drawn with the Sandevistan target when one
     * exists.
     */
    private static void drawMobEchoTrail(class_4587 matrices, class_4604 frustum, class_243 camera, int sourceEntityId, MobEchoTrail trail, float renderTime, SandevistanAfterimageTarget renderTarget) {
        Iterator<MobAfterimageSnapshot> iterator = trail.echoes.iterator();
        while (iterator.hasNext()) {
            MobAfterimageSnapshot echo = iterator.next();
            float age = renderTime - echo.createdAt();
            if (age >= ECHO_LIFETIME_TICKS) {
                iterator.remove();
                continue;
            }

            float fade = 1.0F - age / ECHO_LIFETIME_TICKS;
            renderMobAfterimage(matrices, frustum, camera, sourceEntityId, echo, echo.opacity() * fade, renderTarget);
        }
    }

    /**
     * Mob counterpart of drawSandevistanEchoTrail with the same preset rule for aging.
     */
    private static void drawMobSandevistanEchoTrail(class_4587 matrices,
                                                    class_4604 frustum,
                                                    class_243 camera,
                                                    int sourceEntityId,
                                                    MobSandevistanEchoTrail trail,
                                                    float renderTime,
                                                    SandevistanAfterimageTarget renderTarget) {
        Iterator<MobAfterimageSnapshot> iterator = trail.echoes.iterator();
        while (iterator.hasNext()) {
            MobAfterimageSnapshot echo = iterator.next();
            float alpha = echo.opacity();
            if (trail.preset == ATrainCustomizations.Preset.DEFAULT) {
                float age = Math.max(0.0F, renderTime - echo.createdAt());
                if (age >= DEFAULT_TIME_DILATION_ECHO_LIFETIME_TICKS) {
                    iterator.remove();
                    continue;
                }
                alpha *= 1.0F - (age / DEFAULT_TIME_DILATION_ECHO_LIFETIME_TICKS);
            }
            renderMobAfterimage(matrices, frustum, camera, sourceEntityId, echo, alpha, renderTarget);
        }
    }

    /**
     * Draws each immune player, except the hidden first-person one, as a white full-alpha snapshot
     * taken at its current interpolated position, so they show through the Sandevistan filter.
     */
    private static void renderImmunePlayers(class_4587 matrices, class_4604 frustum, class_243 camera, Iterable<class_742> players, float tickDelta, float renderTime, int hiddenFirstPersonEntityId, SandevistanAfterimageTarget renderTarget) {
        for (class_742 player : players) {
            if (!SandevistanClient.isImmune(player) || player.method_5628() == hiddenFirstPersonEntityId) {
                continue;
            }
            AfterimageSnapshot snapshot = AfterimageSnapshot.capture(player, player.method_30950(tickDelta), 0xFFFFFF, 1.0F, renderTime, tickDelta);
            renderAfterimage(matrices, frustum, camera, player.method_5628(), snapshot, 1.0F, renderTarget);
        }
    }


    /**
     * Draws one player echo through a reusable proxy entity posed from the snapshot. Multiplied
     * alpha at or below 0.02 is skipped, and the AfterimageRenderContext check stops nested
     * afterimage rendering.
     */
    private static void renderAfterimage(class_4587 matrices, class_4604 frustum, class_243 camera, int sourceEntityId, AfterimageSnapshot snapshot, float alpha, SandevistanAfterimageTarget renderTarget) {
        alpha *= VisualEffectsConfig.get().afterimageMultiplier();
        if (alpha <= 0.02F || AfterimageRenderContext.isRendering()) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return;
        }
        class_1297 source = client.field_1687.method_8469(sourceEntityId);
        if (!(source instanceof class_742 player)) {
            return;
        }
        // Culled when the camera has no clear view of the snapshot, unless it is within 2 blocks.
        if (!isAfterimageVisible(client, camera, snapshot.position(), player.method_17682(), player)) {
            return;
        }

        AfterimagePlayerEntity proxy = AFTERIMAGE_PROXIES.get(sourceEntityId);
        // The proxy is rebuilt when it belongs to a different world than the player, so a stale
        // proxy is never drawn.
        if (proxy == null || proxy.field_17892 != player.field_17892) {
            proxy = new AfterimagePlayerEntity(player);
            AFTERIMAGE_PROXIES.put(sourceEntityId, proxy);
        }
        proxy.apply(snapshot);

        // The frustum test runs after apply, so it uses the proxy box at the snapshot position.
        if (!frustum.method_23093(proxy.method_5829())) {
            return;
        }

        class_898 dispatcher = client.method_1561();
        int color = snapshot.color();
        // Splits the 0xRRGGBB color into 0..1 channels; for example 0x72FFFF gives red 0.447,
        // green 1, blue 1.
        float red = ((color >> 16) & 255) / 255.0F;
        float green = ((color >> 8) & 255) / 255.0F;
        float blue = (color & 255) / 255.0F;
        // Shader color is saved first and restored in finally, so the tint cannot leak into later
        // rendering even if the draw throws.
        float[] previousShaderColor = RenderSystem.getShaderColor();
        float previousRed = previousShaderColor[0];
        float previousGreen = previousShaderColor[1];
        float previousBlue = previousShaderColor[2];
        float previousAlpha = previousShaderColor[3];
        matrices.method_22903();
        // The matrix is moved to the snapshot relative to the camera and the entity drawn at
        // offset zero; push and pop keep the change local to this draw.
        matrices.method_22904(snapshot.position().field_1352 - camera.field_1352, snapshot.position().field_1351 - camera.field_1351, snapshot.position().field_1350 - camera.field_1350);
        try (AfterimageRenderContext.Scope ignored = AfterimageRenderContext.push(snapshot.color(), alpha)) {
            RenderSystem.setShaderColor(red, green, blue, alpha);
            dispatcher.method_3954(proxy, 0.0D, 0.0D, 0.0D, snapshot.bodyYaw(), proxy.renderTickDelta(snapshot), matrices,
                    new TintedVertexConsumerProvider(AFTERIMAGE_CONSUMERS, renderTarget), 0xF000F0);
            // Flushed inside the scope, so the tint and alpha pushed to AfterimageRenderContext
            // are still active while the vertices are drawn.
            AFTERIMAGE_CONSUMERS.method_22993();
        } finally {
            RenderSystem.setShaderColor(previousRed, previousGreen, previousBlue, previousAlpha);
            matrices.method_22909();
        }
    }


    /**
     * Draws a mob echo by temporarily posing the live mob itself: its state is captured,
     * overwritten from the snapshot, rendered, then restored.
     */
    private static void renderMobAfterimage(class_4587 matrices, class_4604 frustum, class_243 camera, int sourceEntityId, MobAfterimageSnapshot snapshot, float alpha, SandevistanAfterimageTarget renderTarget) {
        alpha *= VisualEffectsConfig.get().afterimageMultiplier();
        if (alpha <= 0.02F || AfterimageRenderContext.isRendering()) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return;
        }
        class_1297 source = client.field_1687.method_8469(sourceEntityId);
        if (!(source instanceof class_1309 living) || source instanceof class_742) {
            return;
        }
        if (!isAfterimageVisible(client, camera, snapshot.position(), living.method_17682(), living)) {
            return;
        }

        // The frustum test moves the mob's current box by the offset from its live position to the
        // snapshot, since the box is checked before the mob is moved.
        class_238 currentBox = living.method_5829();
        class_243 offset = snapshot.position().method_1020(living.method_19538());
        if (!frustum.method_23093(currentBox.method_989(offset.field_1352, offset.field_1351, offset.field_1350))) {
            return;
        }

        class_898 dispatcher = client.method_1561();
        MobRenderState previous = MobRenderState.capture(living);
        int color = snapshot.color();
        float red = ((color >> 16) & 255) / 255.0F;
        float green = ((color >> 8) & 255) / 255.0F;
        float blue = (color & 255) / 255.0F;
        float[] previousShaderColor = RenderSystem.getShaderColor();
        float previousRed = previousShaderColor[0];
        float previousGreen = previousShaderColor[1];
        float previousBlue = previousShaderColor[2];
        float previousAlpha = previousShaderColor[3];
        matrices.method_22903();
        matrices.method_22904(snapshot.position().field_1352 - camera.field_1352, snapshot.position().field_1351 - camera.field_1351, snapshot.position().field_1350 - camera.field_1350);
        // Nested finally blocks restore the mob first, then the shader color, then the matrix;
        // each runs even if the one before it throws.
        try {
            previous.apply(living, snapshot);
            try (MobRendererSpecificStateSnapshot.Scope rendererState = snapshot.rendererSpecificState().applyScoped(living);
                 MobAnimationStateSnapshot.Scope animationState = snapshot.animationStates().applyScoped(living);
                 AfterimageRenderContext.Scope ignored = AfterimageRenderContext.push(snapshot.color(), alpha)) {
                RenderSystem.setShaderColor(red, green, blue, alpha);
                dispatcher.method_3954(living, 0.0D, 0.0D, 0.0D, snapshot.bodyYaw(), snapshot.renderTickDelta(), matrices,
                        new TintedVertexConsumerProvider(AFTERIMAGE_CONSUMERS, renderTarget), 0xF000F0);
                AFTERIMAGE_CONSUMERS.method_22993();
            }
        } finally {
            try {
                previous.restore(living);
            } finally {
                try {
                    RenderSystem.setShaderColor(previousRed, previousGreen, previousBlue, previousAlpha);
                } finally {
                    matrices.method_22909();
                }
            }
        }
    }

    /**
     * Within 2 blocks (4 squared) the echo always counts as visible. Farther away it needs one
     * clear ray to 50%, 90% or 12% of its height, with height floored at 0.5.
     */
    private static boolean isAfterimageVisible(class_310 client, class_243 camera, class_243 position, float height, class_1297 source) {
        if (camera.method_1025(position) <= 4.0D) {
            return true;
        }
        double bodyHeight = Math.max(0.5D, height);
        return clearLineOfSight(client, camera, position.method_1031(0.0D, bodyHeight * 0.50D, 0.0D), source)
                || clearLineOfSight(client, camera, position.method_1031(0.0D, bodyHeight * 0.90D, 0.0D), source)
                || clearLineOfSight(client, camera, position.method_1031(0.0D, bodyHeight * 0.12D, 0.0D), source);
    }

    /**
     * With no world loaded this reports no clear view; otherwise a clear view means the ray to the
     * target hit nothing, ignoring the source entity.
     */
    private static boolean clearLineOfSight(class_310 client, class_243 camera, class_243 target, class_1297 source) {
        if (client.field_1687 == null) {
            return false;
        }
        return client.field_1687.method_17742(new class_3959(camera, target, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, source)).method_17783() == class_239.class_240.field_1333;
    }

    /**
     * Draws up to STREAK_COUNT lines streaming backward from the body. Intensity is level / 10
     * floored at 0.5, so level 4 gives 0.5 and level 10 gives 1.0.
     */
    private static void drawSpeedLines(Matrix4f matrix, class_4588 vertices, class_243 camera, class_1297 entity, SpeedVisualState state, float time) {
        if (state.speedLevel < ECHO_MIN_SPEED_LEVEL) {
            return;
        }

        float intensity = Math.max(0.5F, state.speedLevel / 10.0F);
        class_243 direction = horizontalDirection(entity);
        class_243 side = UP.method_1036(direction).method_1029();
        class_243 center = entity.method_19538().method_1031(0.0D, entity.method_17682() * 0.55D, 0.0D);
        class_310 client = class_310.method_1551();
        boolean localFirstPerson = entity == client.field_1724 && client.field_1690.method_31044().method_31034();

        for (int index = 0; index < STREAK_COUNT; index++) {
            // Each streak loops through a 0..1 cycle at a speed set by intensity, offset by a
            // fixed per-entity phase; the whole-number part counts completed cycles.
            double randomPhase = noise(entity.method_5628(), index, 1);
            double cycleClock = time * (0.18D + intensity * 0.14D) + randomPhase;
            double cycle = fract(cycleClock);
            int generation = (int) Math.floor(cycleClock);
            // Fades in and out over each cycle: zero at both ends, full at the midpoint.
            double fade = Math.sin(Math.PI * cycle);

            // Adding the generation to the seed gives each streak a new lane and height every
            // cycle, so repeats do not retrace the same line.
            double laneNoise = noise(entity.method_5628() + generation * 37, index, 2);
            double lane = (laneNoise - 0.5D) * (1.60D + intensity * 1.40D);
            double heightNoise = noise(entity.method_5628() + generation * 53, index, 3);
            double heightOffset = (heightNoise - 0.42D) * entity.method_17682() * 1.25D;
            // In first person, streaks near the screen center are pushed to at least 1.05 blocks
            // sideways and shifted 0.48 up or down, so they do not cover the view.
            if (localFirstPerson && Math.abs(lane) < 1.05D && Math.abs(heightOffset) < 0.72D) {
                lane = (lane < 0.0D ? -1.0D : 1.0D) * (1.05D + laneNoise * 0.65D);
                heightOffset += heightNoise < 0.5D ? -0.48D : 0.48D;
            }
            double sway = Math.sin(time * (0.32D + noise(entity.method_5628(), index, 5) * 0.25D) + index * 1.73D) * (0.08D + cycle * 0.22D);

            // Tails reach up to 3.2 blocks behind in first person; otherwise 5 to 9.5 blocks
            // depending on intensity.
            double maximumTail = localFirstPerson ? 3.2D : 5.0D + intensity * 4.5D;
            double tailDistance = 0.80D + cycle * maximumTail;
            double length = 0.70D + noise(entity.method_5628(), index, 4) * (1.20D + intensity * 2.20D);
            double width = 0.01D + intensity * 0.018D;
            // At intensity 1 and mid-cycle, alpha is 55 + 150 = 205; streaks whose alpha would be
            // 10 or less are skipped.
            int alpha = (int) ((55.0F + intensity * 150.0F) * fade);
            if (alpha <= 10) {
                continue;
            }

            // The end point lies behind the body on its lane and height; the start point lies one
            // streak length ahead of it toward the body, with a small sway.
            class_243 end = center.method_1019(side.method_1021(lane + sway)).method_1031(0.0D, heightOffset, 0.0D).method_1020(direction.method_1021(tailDistance));
            class_243 start = end.method_1019(direction.method_1021(length)).method_1019(side.method_1021(-sway * 0.65D)).method_1031(0.0D, Math.sin(time * 0.45D + index) * 0.08D, 0.0D);
            int color = index % 5 == 0 ? SPEED_LINE_CORE : index % 2 == 0 ? SPEED_LINE_CYAN : SPEED_LINE_COLOR;
            drawSegment(matrix, vertices, camera, start, end, width, color, alpha);
        }
    }

    /**
     * Uses horizontal velocity when there is any, else the horizontal look direction, else fixed
     * +Z, so the result is always a unit vector.
     */
    private static class_243 horizontalDirection(class_1297 entity) {
        class_243 velocity = entity.method_18798();
        class_243 horizontal = new class_243(velocity.field_1352, 0.0D, velocity.field_1350);
        if (horizontal.method_1027() > 1.0e-5D) {
            return horizontal.method_1029();
        }

        class_243 rotation = entity.method_5828(1.0F);
        horizontal = new class_243(rotation.field_1352, 0.0D, rotation.field_1350);
        return horizontal.method_1027() > 1.0e-5D ? horizontal.method_1029() : new class_243(0.0D, 0.0D, 1.0D);
    }

    /**
     * Expands a world-space line into a camera-facing quad of the given half-width. Zero-length
     * segments are skipped, and the side vector falls back to up, then to X, when it lines up with
     * the view.
     */
    private static void drawSegment(Matrix4f matrix, class_4588 vertices, class_243 camera, class_243 worldStart, class_243 worldEnd, double width, int color, int alpha) {
        class_243 segment = worldEnd.method_1020(worldStart);
        if (segment.method_1027() < 1.0e-6D) {
            return;
        }

        class_243 direction = segment.method_1029();
        class_243 midpoint = worldStart.method_1019(worldEnd).method_1021(0.5D);
        class_243 toCamera = camera.method_1020(midpoint).method_1029();
        class_243 side = direction.method_1036(toCamera);
        if (side.method_1027() < 1.0e-6D) {
            side = direction.method_1036(UP);
        }
        if (side.method_1027() < 1.0e-6D) {
            side = new class_243(1.0D, 0.0D, 0.0D);
        }

        side = side.method_1029().method_1021(width);
        class_243 start = worldStart.method_1020(camera);
        class_243 end = worldEnd.method_1020(camera);

        // Two corners get half alpha and two full alpha, so the quad shades from one edge to the
        // other.
        vertex(matrix, vertices, start.method_1020(side), color, alpha / 2);
        vertex(matrix, vertices, start.method_1019(side), color, alpha);
        vertex(matrix, vertices, end.method_1019(side), color, alpha);
        vertex(matrix, vertices, end.method_1020(side), color, alpha / 2);
    }

    /**
     * Overload that draws with the default streak color.
     */
    private static void vertex(Matrix4f matrix, class_4588 vertices, class_243 position, int alpha) {
        vertex(matrix, vertices, position, SPEED_LINE_COLOR, alpha);
    }

    private static void vertex(Matrix4f matrix, class_4588 vertices, class_243 position, int color, int alpha) {
        vertices.method_22918(matrix, (float) position.field_1352, (float) position.field_1351, (float) position.field_1350)
                .method_1336(color >> 16 & 255, color >> 8 & 255, color & 255, alpha)
                .method_1344();
    }

    /**
     * Integer hash mixing entity id, index and salt with shift-xor steps; it wraps on overflow and
     * maps to 0..1. The same inputs always give the same value, so streaks stay stable between
     * frames.
     */
    private static double noise(int entityId, int index, int salt) {
        int value = entityId * 734287 + index * 912271 + salt * 42349;
        value ^= (value << 13);
        value ^= (value >>> 17);
        value ^= (value << 5);
        return (value & 0x7fffffff) / (double) Integer.MAX_VALUE;
    }

    /**
     * Fractional part toward negative infinity: 2.3 gives 0.3 and -0.25 gives 0.75.
     */
    private static double fract(double value) {
        return value - Math.floor(value);
    }

    /**
     * Per-entity speed state from the server plus both normal echo trails and particle
     * bookkeeping.
     */
    @Environment(EnvType.CLIENT)
    private static final class SpeedVisualState {
        private int speedLevel;
        private long lastUpdateTick;
        private boolean active;
        /**
         * Foot position at the last particle tick; null means the next path starts fresh.
         */
        private class_243 lastSurfaceEffectPosition;
        private long nextWaterStepSoundTick = Long.MIN_VALUE;
        private float sprintStepHeight = 0.6F;
        private final EchoTrail echoTrail = new EchoTrail();
        private final MobEchoTrail mobEchoTrail = new MobEchoTrail();

        private void update(int speedLevel, double maximumAddedMovementSpeed, double afterimageFrequency, float sprintStepHeight, long worldTime) {
            // Level is clamped to 0..255, frequency floored at 0.01 and step height floored at
            // 0.6, so bad packet values cannot stall spawning or lower step height.
            this.speedLevel = Math.max(0, Math.min(255, speedLevel));
            this.echoTrail.afterimageFrequency = Math.max(0.01D, afterimageFrequency);
            this.sprintStepHeight = Math.max(0.6F, sprintStepHeight);
            this.lastUpdateTick = worldTime;
            this.active = true;
        }

        private void stop() {
            this.active = false;
            this.lastSurfaceEffectPosition = null;
        }

        /**
         * Kept while active and updated within the last 8 ticks. Otherwise, even if still flagged
         * active, it is removed once both trails have emptied.
         */
        private boolean shouldRemove(long worldTime) {
            if (this.active && worldTime - this.lastUpdateTick <= 8L) {
                return false;
            }
            return this.echoTrail.echoes.isEmpty() && this.mobEchoTrail.echoes.isEmpty();
        }
    }

    /**
     * Normal player echo trail: time-gated spawning with a minimum distance between echoes, newest
     * echo at the head.
     */
    @Environment(EnvType.CLIENT)
    private static final class EchoTrail {
        private final Deque<AfterimageSnapshot> echoes = new ArrayDeque<>();
        private class_243 lastEchoPosition;
        private double afterimageFrequency = 1.0D;
        private float nextEchoTime = Float.NEGATIVE_INFINITY;

        /**
         * Below the threshold the trail is cleared at once. Otherwise at most one echo is
         * attempted per interval, and it is kept only if far enough from the last kept echo.
         */
        private void tick(class_742 player, int speedLevel, float renderTime, float tickDelta) {
            if (speedLevel < ECHO_MIN_SPEED_LEVEL) {
                clear();
                return;
            }
            if (renderTime < this.nextEchoTime) {
                return;
            }

            class_243 position = player.method_30950(tickDelta).method_1020(horizontalDirection(player).method_1021(ECHO_SPAWN_BACK_OFFSET));
            AfterimageSnapshot echo = AfterimageSnapshot.capture(player, position, NORMAL_ECHO_COLOR, 0.36F, renderTime, tickDelta);
            double density = echoDensityScale(speedLevel);
            // Higher levels shrink the required gap. At level 5 it stays 0.72 squared (about 0.85
            // blocks); at level 10 it drops to 0.18.
            if (this.lastEchoPosition == null || echo.position().method_1025(this.lastEchoPosition) >= (ECHO_MIN_DISTANCE_SQUARED / density)) {
                this.echoes.addFirst(echo);
                this.lastEchoPosition = echo.position();
                while (this.echoes.size() > ECHO_HISTORY_LIMIT) {
                    this.echoes.removeLast();
                }
            }
            // The next attempt time moves forward even when the echo was rejected for being too
            // close, so standing still does not retry every frame.
            this.nextEchoTime = renderTime + (float) (ECHO_SPAWN_INTERVAL_TICKS / Math.max(0.01D, this.afterimageFrequency * density));
        }

        private void clear() {
            this.echoes.clear();
            this.lastEchoPosition = null;
            this.nextEchoTime = Float.NEGATIVE_INFINITY;
        }
    }

    /**
     * Mob echo trail with the same rules as EchoTrail, except the frequency is passed in each tick
     * instead of being set by update.
     */
    @Environment(EnvType.CLIENT)
    private static final class MobEchoTrail {
        private final Deque<MobAfterimageSnapshot> echoes = new ArrayDeque<>();
        private class_243 lastEchoPosition;
        private double afterimageFrequency = 1.0D;
        private float nextEchoTime = Float.NEGATIVE_INFINITY;

        private void tick(class_1309 mob, int speedLevel, double frequency, float renderTime, float tickDelta) {
            if (speedLevel < ECHO_MIN_SPEED_LEVEL) {
                clear();
                return;
            }

            // Frequency is refreshed even on frames that spawn nothing, so a changed value affects
            // the next interval at once.
            this.afterimageFrequency = Math.max(0.01D, frequency);
            if (renderTime < this.nextEchoTime) {
                return;
            }

            class_243 position = mob.method_30950(tickDelta).method_1020(horizontalDirection(mob).method_1021(ECHO_SPAWN_BACK_OFFSET));
            MobAfterimageSnapshot echo = MobAfterimageSnapshot.capture(mob, position, NORMAL_ECHO_COLOR, 0.36F, renderTime, tickDelta);
            double density = echoDensityScale(speedLevel);
            if (this.lastEchoPosition == null || echo.position().method_1025(this.lastEchoPosition) >= (ECHO_MIN_DISTANCE_SQUARED / density)) {
                this.echoes.addFirst(echo);
                this.lastEchoPosition = echo.position();
                while (this.echoes.size() > ECHO_HISTORY_LIMIT) {
                    this.echoes.removeLast();
                }
            }
            this.nextEchoTime = renderTime + (float) (ECHO_SPAWN_INTERVAL_TICKS / Math.max(0.01D, this.afterimageFrequency * density));
        }

        private void clear() {
            this.echoes.clear();
            this.lastEchoPosition = null;
            this.nextEchoTime = Float.NEGATIVE_INFINITY;
        }
    }

    /**
     * For example: level 10 gives 2 squared = 4, level 5 gives 1, and level 2 gives 0.4, floored
     * to 0.6, so 0.36.
     */
    static double echoDensityScale(int speedLevel) {
        // Squared scale relative to speed level 5, with the level clamped to 0..10 and a floor of 0.6.
        double relativeToOldBaseline = Math.max(0.60D, class_3532.method_15340(speedLevel, 0, 10) / 5.0D);
        return relativeToOldBaseline * relativeToOldBaseline;
    }

    /**
     * Sandevistan trail for a player: echoes are laid at fixed path distances instead of time
     * intervals, the newest at the tail, and it drains one echo at a time once its owner stops.
     */
    @Environment(EnvType.CLIENT)
    private static final class SandevistanEchoTrail {
        private final Deque<AfterimageSnapshot> echoes = new ArrayDeque<>();
        private class_243 lastPosition;
        private double distanceToNextEcho = DEFAULT_TIME_DILATION_ECHO_SPACING;
        private int colorIndex;
        private float nextRetireTime = Float.NaN;
        private ATrainCustomizations.Preset preset = ATrainCustomizations.Preset.DEFAULT;

        /**
         * A preset change wipes the trail, since spacing and colors differ per preset. Ticking
         * also cancels any pending retirement, so it restarts later from a full interval.
         */
        private void tick(class_742 player, class_243 position, float renderTime, float tickDelta) {
            ATrainCustomizations.Preset nextPreset = SandevistanClient.preset(player);
            if (this.preset != nextPreset) {
                this.preset = nextPreset;
                clear();
            }

            this.nextRetireTime = Float.NaN;
            // The first tick after creation or clearing only records a start point.
            if (this.lastPosition == null) {
                this.lastPosition = position;
                return;
            }

            class_243 movement = position.method_1020(this.lastPosition);
            double distanceSquared = movement.method_1027();
            // On a teleport-sized jump the start point moves and spacing resets, but no echoes are
            // created.
            if (distanceSquared > SANDEVISTAN_TELEPORT_DISTANCE_SQUARED) {
                this.lastPosition = position;
                this.distanceToNextEcho = echoSpacing();
                return;
            }

            double distance = Math.sqrt(distanceSquared);
            if (distance < 1.0e-5D) {
                return;
            }

            class_243 direction = movement.method_1021(1.0D / distance);
            double traveled = 0.0D;
            int created = 0;


            // Walks along this frame's movement, dropping an echo each time the remaining spacing
            // is used up. For example, 2.0 blocks moved with 0.5 pending and 0.86 spacing places
            // echoes at 0.5 and 1.36; the leftover 0.64 leaves 0.22 until the next echo.
            while (distance - traveled >= this.distanceToNextEcho && created < SANDEVISTAN_MAX_NEW_ECHOES_PER_FRAME) {
                traveled += this.distanceToNextEcho;
                class_243 sampledPosition = this.lastPosition.method_1019(direction.method_1021(traveled));
                addEcho(player, sampledPosition.method_1020(direction.method_1021(SANDEVISTAN_ECHO_MOVEMENT_BACK_OFFSET)), renderTime, tickDelta);
                this.distanceToNextEcho = echoSpacing();
                created++;
            }

            if (created >= SANDEVISTAN_MAX_NEW_ECHOES_PER_FRAME) {
                // Discard a large backlog instead of looping indefinitely after a stalled render frame.
                this.distanceToNextEcho = echoSpacing();
            } else {
                // Carries the unused distance into the next frame, so spacing stays even across
                // frame boundaries.
                this.distanceToNextEcho -= distance - traveled;
            }
            this.lastPosition = position;
        }

        private void addEcho(class_742 player, class_243 position, float renderTime, float tickDelta) {
            // colorIndex 0 gives hue 105, 1 gives 108.75, and the hue wraps after 360.
            float hue = (SANDEVISTAN_START_HUE + this.colorIndex * SANDEVISTAN_HUE_STEP) % 360.0F;
            int color = this.preset == ATrainCustomizations.Preset.DEFAULT
                    ? DEFAULT_TIME_DILATION_ECHO_COLOR
                    : class_3532.method_15369(hue / 360.0F, 0.72F, 1.0F);
            // Appends at the tail and drops from the head, the reverse order of the normal trails.
            this.echoes.addLast(AfterimageSnapshot.capture(player, position, color, 0.45F, renderTime, tickDelta));
            ++this.colorIndex;
            while (this.echoes.size() > SANDEVISTAN_ECHO_LIMIT) {
                this.echoes.removeFirst();
            }
        }

        /**
         * Spacing depends on the current preset, so clear and each new echo use the preset's own
         * value.
         */
        private double echoSpacing() {
            return this.preset == ATrainCustomizations.Preset.DEFAULT
                    ? DEFAULT_TIME_DILATION_ECHO_SPACING
                    : SANDEVISTAN_ECHO_SPACING;
        }

        private void clear() {
            this.echoes.clear();
            this.lastPosition = null;
            this.distanceToNextEcho = echoSpacing();
            this.colorIndex = 0;
            this.nextRetireTime = Float.NaN;
        }

        /**
         * Removes at most the oldest echo per call, once per third of a tick, starting a full
         * interval after the first call. It returns true once nothing is left.
         */
        private boolean retire(float renderTime) {
            if (this.echoes.isEmpty()) {
                return true;
            }

            if (Float.isNaN(this.nextRetireTime)) {
                this.nextRetireTime = renderTime + SANDEVISTAN_ECHO_RETIRE_INTERVAL_TICKS;
            }

            if (renderTime >= this.nextRetireTime) {
                this.echoes.removeFirst();
                this.nextRetireTime = renderTime + SANDEVISTAN_ECHO_RETIRE_INTERVAL_TICKS;
            }

            return this.echoes.isEmpty();
        }
    }

    /**
     * Mob counterpart of SandevistanEchoTrail: same distance sampling, preset rules, caps and
     * retirement, built from mob snapshots.
     */
    @Environment(EnvType.CLIENT)
    private static final class MobSandevistanEchoTrail {
        private final Deque<MobAfterimageSnapshot> echoes = new ArrayDeque<>();
        private class_243 lastPosition;
        private double distanceToNextEcho = DEFAULT_TIME_DILATION_ECHO_SPACING;
        private int colorIndex;
        private float nextRetireTime = Float.NaN;
        private ATrainCustomizations.Preset preset = ATrainCustomizations.Preset.DEFAULT;

        /**
         * The preset is read from the mob itself; a change clears the trail just as for players.
         */
        private void tick(class_1309 mob, class_243 position, float renderTime, float tickDelta) {
            ATrainCustomizations.Preset nextPreset = SandevistanClient.preset(mob);
            if (this.preset != nextPreset) {
                this.preset = nextPreset;
                clear();
            }

            this.nextRetireTime = Float.NaN;
            if (this.lastPosition == null) {
                this.lastPosition = position;
                return;
            }

            class_243 movement = position.method_1020(this.lastPosition);
            double distanceSquared = movement.method_1027();
            if (distanceSquared > SANDEVISTAN_TELEPORT_DISTANCE_SQUARED) {
                this.lastPosition = position;
                this.distanceToNextEcho = echoSpacing();
                return;
            }

            double distance = Math.sqrt(distanceSquared);
            if (distance < 1.0e-5D) {
                return;
            }

            class_243 direction = movement.method_1021(1.0D / distance);
            double traveled = 0.0D;
            int created = 0;

            // Same path walk as the player trail, bounded by the per-frame echo cap.
            while (distance - traveled >= this.distanceToNextEcho && created < SANDEVISTAN_MAX_NEW_ECHOES_PER_FRAME) {
                traveled += this.distanceToNextEcho;
                class_243 sampledPosition = this.lastPosition.method_1019(direction.method_1021(traveled));
                addEcho(mob, sampledPosition.method_1020(direction.method_1021(SANDEVISTAN_ECHO_MOVEMENT_BACK_OFFSET)), renderTime, tickDelta);
                this.distanceToNextEcho = echoSpacing();
                created++;
            }

            // Hitting the cap drops the leftover backlog and resets spacing instead of carrying it
            // into the next frame.
            if (created >= SANDEVISTAN_MAX_NEW_ECHOES_PER_FRAME) {
                this.distanceToNextEcho = echoSpacing();
            } else {
                this.distanceToNextEcho -= distance - traveled;
            }
            this.lastPosition = position;
        }

        /**
         * Same hue cycling as the player trail; DEFAULT keeps its fixed color.
         */
        private void addEcho(class_1309 mob, class_243 position, float renderTime, float tickDelta) {
            float hue = (SANDEVISTAN_START_HUE + this.colorIndex * SANDEVISTAN_HUE_STEP) % 360.0F;
            int color = this.preset == ATrainCustomizations.Preset.DEFAULT
                    ? DEFAULT_TIME_DILATION_ECHO_COLOR
                    : class_3532.method_15369(hue / 360.0F, 0.72F, 1.0F);
            this.echoes.addLast(MobAfterimageSnapshot.capture(mob, position, color, 0.45F, renderTime, tickDelta));
            ++this.colorIndex;
            while (this.echoes.size() > SANDEVISTAN_ECHO_LIMIT) {
                this.echoes.removeFirst();
            }
        }

        private double echoSpacing() {
            return this.preset == ATrainCustomizations.Preset.DEFAULT
                    ? DEFAULT_TIME_DILATION_ECHO_SPACING
                    : SANDEVISTAN_ECHO_SPACING;
        }

        private void clear() {
            this.echoes.clear();
            this.lastPosition = null;
            this.distanceToNextEcho = echoSpacing();
            this.colorIndex = 0;
            this.nextRetireTime = Float.NaN;
        }

        /**
         * Same one-per-interval draining as the player trail's retire.
         */
        private boolean retire(float renderTime) {
            if (this.echoes.isEmpty()) {
                return true;
            }

            if (Float.isNaN(this.nextRetireTime)) {
                this.nextRetireTime = renderTime + SANDEVISTAN_ECHO_RETIRE_INTERVAL_TICKS;
            }

            if (renderTime >= this.nextRetireTime) {
                this.echoes.removeFirst();
                this.nextRetireTime = renderTime + SANDEVISTAN_ECHO_RETIRE_INTERVAL_TICKS;
            }

            return this.echoes.isEmpty();
        }
    }

    /**
     * Holds every live mob field that apply overwrites, so restore can put the mob back exactly as
     * it was after an echo is drawn from it.
     */
    @Environment(EnvType.CLIENT)
    private static final class MobRenderState {
        private final class_243 position, velocity;
        private final double prevX, prevY, prevZ, lastRenderX, lastRenderY, lastRenderZ;
        private final float yaw, prevYaw, pitch, prevPitch, bodyYaw, prevBodyYaw, headYaw, prevHeadYaw;
        private final class_4050 pose;
        private final boolean onGround, sneaking, sprinting, swimming, invisible;
        private final int age, hurtTime, deathTime;
        private final boolean handSwinging;
        private final float handSwingProgress;
        private final float previousHandSwingProgress;
        private final float leaningPitch;
        private final float previousLeaningPitch;
        private final int itemUseTimeLeft;
        private final class_1268 activeHand;
        private final boolean usingItem;
        private final float limbPosition;
        private final float limbSpeed;
        private final float previousLimbSpeed;
        private final Map<class_1304, class_1799> equipment;

        private MobRenderState(class_1309 entity) {
            position = entity.method_19538();
            velocity = entity.method_18798();
            prevX = entity.field_6014;
            prevY = entity.field_6036;
            prevZ = entity.field_5969;
            lastRenderX = entity.field_6038;
            lastRenderY = entity.field_5971;
            lastRenderZ = entity.field_5989;
            yaw = entity.method_36454();
            prevYaw = entity.field_5982;
            pitch = entity.method_36455();
            prevPitch = entity.field_6004;
            bodyYaw = entity.field_6283;
            prevBodyYaw = entity.field_6220;
            headYaw = entity.field_6241;
            prevHeadYaw = entity.field_6259;
            pose = entity.method_18376();
            onGround = entity.method_24828();
            sneaking = entity.method_5715();
            sprinting = entity.method_5624();
            swimming = entity.method_5681();
            invisible = entity.method_5767();
            age = entity.field_6012;
            hurtTime = entity.field_6235;
            deathTime = entity.field_6213;
            handSwinging = entity.field_6252;
            LivingEntityAfterimageAccessor living = (LivingEntityAfterimageAccessor) entity;
            handSwingProgress = living.compoundv$getHandSwingProgress();
            previousHandSwingProgress = living.compoundv$getPreviousHandSwingProgress();
            leaningPitch = living.compoundv$getLeaningPitch();
            previousLeaningPitch = living.compoundv$getPreviousLeaningPitch();
            itemUseTimeLeft = living.compoundv$getItemUseTimeLeft();
            activeHand = entity.method_6058();
            usingItem = entity.method_6115();
            LimbAnimatorAccessor limb = (LimbAnimatorAccessor) entity.field_42108;
            limbPosition = limb.compoundv$getPosition();
            limbSpeed = limb.compoundv$getSpeed();
            previousLimbSpeed = limb.compoundv$getPreviousSpeed();
            // Each equipment stack is copied into a map with one entry per slot, so later changes
            // to the mob's stacks do not alter the saved state.
            EnumMap<class_1304, class_1799> copied = new EnumMap<>(class_1304.class);
            for (class_1304 slot : class_1304.values()) {
                copied.put(slot, entity.method_6118(slot).method_7972());
            }
            equipment = Map.copyOf(copied);
        }

        private static MobRenderState capture(class_1309 entity) {
            return new MobRenderState(entity);
        }

        /**
         * Writes the snapshot into both current and previous fields of position, rotation, swing
         * and lean, so interpolation at any tick delta gives the snapshot pose. Hurt and death
         * timers are zeroed and invisibility is forced off.
         */
        private void apply(class_1309 entity, MobAfterimageSnapshot snapshot) {
            entity.method_33574(snapshot.position());
            entity.field_6014 = snapshot.position().field_1352;
            entity.field_6036 = snapshot.position().field_1351;
            entity.field_5969 = snapshot.position().field_1350;
            entity.field_6038 = snapshot.position().field_1352;
            entity.field_5971 = snapshot.position().field_1351;
            entity.field_5989 = snapshot.position().field_1350;
            entity.method_18799(snapshot.velocity());
            entity.method_36456(snapshot.yaw());
            entity.field_5982 = snapshot.yaw();
            entity.method_36457(snapshot.pitch());
            entity.field_6004 = snapshot.pitch();
            entity.field_6283 = snapshot.bodyYaw();
            entity.field_6220 = snapshot.bodyYaw();
            entity.field_6241 = snapshot.headYaw();
            entity.field_6259 = snapshot.headYaw();
            entity.method_18380(snapshot.pose());
            entity.method_24830(snapshot.onGround());
            entity.method_5660(snapshot.sneaking());
            entity.method_5728(snapshot.sprinting());
            entity.method_5796(snapshot.swimming());
            entity.method_5648(false);
            // Age is set from the snapshot's animation time rounded down, so time-driven
            // animations match the moment of capture.
            entity.field_6012 = class_3532.method_15375(snapshot.animationAge());
            entity.field_6235 = 0;
            entity.field_6213 = 0;
            LivingEntityAfterimageAccessor living = (LivingEntityAfterimageAccessor) entity;
            living.compoundv$setHandSwinging(snapshot.handSwinging());
            living.compoundv$setHandSwingProgress(snapshot.handSwingProgress());
            living.compoundv$setPreviousHandSwingProgress(snapshot.handSwingProgress());
            living.compoundv$setLeaningPitch(snapshot.leaningPitch());
            living.compoundv$setPreviousLeaningPitch(snapshot.leaningPitch());
            LimbAnimatorAccessor limb = (LimbAnimatorAccessor) entity.field_42108;
            limb.compoundv$setPreviousSpeed(snapshot.previousLimbSpeed());
            limb.compoundv$setSpeed(snapshot.limbSpeed());
            limb.compoundv$setPosition(snapshot.limbPosition());
            for (class_1304 slot : class_1304.values()) {
                // Copies of the snapshot stacks are set, and a missing slot gets the value from
                // class_1799.field_8037, so rendering never changes the stored snapshot.
                entity.method_5673(slot, snapshot.equipment().getOrDefault(slot, class_1799.field_8037).method_7972());
            }
            entity.method_6021();
            // Item-use hand and remaining time are set only when the snapshot was using an item.
            if (snapshot.usingItem()) {
                entity.method_6019(snapshot.activeHand());
                living.compoundv$setItemUseTimeLeft(snapshot.itemUseTimeLeft());
            }
        }

        /**
         * Undoes apply in the same groups: position and velocity, rotations, the single flags and
         * timers, swing, lean and limb values, then equipment per slot, then item use.
         */
        private void restore(class_1309 entity) {
            LivingEntityAfterimageAccessor living = (LivingEntityAfterimageAccessor) entity;
            LimbAnimatorAccessor limb = (LimbAnimatorAccessor) entity.field_42108;
            BestEffortCleanup.run(
                    () -> {
                        entity.method_33574(position);
                        entity.field_6014 = prevX;
                        entity.field_6036 = prevY;
                        entity.field_5969 = prevZ;
                        entity.field_6038 = lastRenderX;
                        entity.field_5971 = lastRenderY;
                        entity.field_5989 = lastRenderZ;
                        entity.method_18799(velocity);
                    },
                    () -> {
                        entity.method_36456(yaw);
                        entity.field_5982 = prevYaw;
                        entity.method_36457(pitch);
                        entity.field_6004 = prevPitch;
                        entity.field_6283 = bodyYaw;
                        entity.field_6220 = prevBodyYaw;
                        entity.field_6241 = headYaw;
                        entity.field_6259 = prevHeadYaw;
                    },
                    () -> entity.method_18380(pose),
                    () -> entity.method_24830(onGround),
                    () -> entity.method_5660(sneaking),
                    () -> entity.method_5728(sprinting),
                    () -> entity.method_5796(swimming),
                    () -> entity.method_5648(invisible),
                    () -> entity.field_6012 = age,
                    () -> entity.field_6235 = hurtTime,
                    () -> entity.field_6213 = deathTime,
                    () -> living.compoundv$setHandSwinging(handSwinging),
                    () -> living.compoundv$setHandSwingProgress(handSwingProgress),
                    () -> living.compoundv$setPreviousHandSwingProgress(previousHandSwingProgress),
                    () -> living.compoundv$setLeaningPitch(leaningPitch),
                    () -> living.compoundv$setPreviousLeaningPitch(previousLeaningPitch),
                    () -> living.compoundv$setItemUseTimeLeft(itemUseTimeLeft),
                    () -> limb.compoundv$setPreviousSpeed(previousLimbSpeed),
                    () -> limb.compoundv$setSpeed(limbSpeed),
                    () -> limb.compoundv$setPosition(limbPosition)
            );
            // Each slot gets its own cleanup call with a fresh copy of the saved stack.
            for (class_1304 slot : class_1304.values()) {
                BestEffortCleanup.run(
                        () -> entity.method_5673(slot, equipment.getOrDefault(slot, class_1799.field_8037).method_7972())
                );
            }
            BestEffortCleanup.run(
                    entity::method_6021,
                    () -> {
                        // Hand and remaining use time are restored only if the mob was using an
                        // item when captured.
                        if (usingItem) {
                            entity.method_6019(activeHand);
                        }
                    },
                    () -> {
                        if (usingItem) {
                            living.compoundv$setItemUseTimeLeft(itemUseTimeLeft);
                        }
                    }
            );
        }
    }

    /**
     * State for predicted impact sounds: the tick of the last hit and a pitch step that cycles 0
     * to 5 through playPredictedImpactSound.
     */
    @Environment(EnvType.CLIENT)
    private static final class LocalImpactSoundState {
        private long lastHitTime = Long.MIN_VALUE;
        private int pitchStep;
    }
}
