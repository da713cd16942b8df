/*
 * Receives per-entity aura state and blast-impact packets from the server and turns key presses
 * into toggle, fire-generation and self-detonation packets. It also eases the progress values that
 * renderers read. Packet handlers hand their work to the client thread, so receive runs on the
 * same thread as tick. Each tick first sends input edges, then steps progress for every tracked
 * entity and updates dynamic lights when the lambdynlights mod is loaded. On disconnect, all
 * state, flags, the tick counter and lights are cleared.
 */
package lorvalin.compoundv.client.goldenboy;

import lorvalin.compoundv.client.ability.ContextualAbilityAvailability;
import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.controls.AbilityInputRouter;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.effect.SeededSmokeEffect;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.render.PowerDynamicLighting;
import lorvalin.compoundv.client.render.WorldVfxCompositor;
import lorvalin.compoundv.goldenboy.GoldenBoyFireBlastEntity;
import lorvalin.compoundv.goldenboy.GoldenBoyNetworking;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_703;

@Environment(EnvType.CLIENT)
public final class GoldenBoyClient {
    /**
     * Keyed by network entity id. Each entry also stores the owner UUID, so an id that now belongs
     * to a different entity is detected and ignored or evicted.
     */
    private static final Map<Integer, AuraSnapshot> STATES = new HashMap<>();
    /**
     * These three flags hold last tick's pressed state, so packets go out only on press and
     * release edges, not on every tick a key is held.
     */
    private static boolean auraKeyDown;
    private static boolean generationKeyDown;
    private static boolean detonationKeyDown;
    /**
     * Counts unpaused client ticks; it is used only to age out entries for entities that are not
     * loaded.
     */
    private static int localTicks;
    private static final boolean DYNAMIC_LIGHTS = FabricLoader.getInstance().isModLoaded("lambdynlights");
    /**
     * UUIDs of blast entities that were given a light on the previous tick, so lights for blasts
     * that have vanished can be removed.
     */
    private static final Set<UUID> BLAST_LIGHTS = new HashSet<>();

    private GoldenBoyClient() {}

    public static void register() {
        GoldenBoyFire.register();
        ClientPlayNetworking.registerGlobalReceiver(GoldenBoyNetworking.STATE,
                (client, handler, buffer, sender) -> {
                    // The read order is entity id, owner UUID, active flag, then animate flag, and
                    // it must match what the server writes.
                    int id = buffer.method_10816();
                    UUID owner = buffer.method_10790();
                    boolean active = buffer.readBoolean();
                    boolean animate = buffer.readBoolean();
                    // The buffer is read here, and applying the state is deferred to the client
                    // thread through execute.
                    client.execute(() -> receive(client, id, owner, active, animate));
                });
                ClientPlayNetworking.registerGlobalReceiver(GoldenBoyNetworking.FIRE_BLAST_IMPACT, (client, handler, buffer, sender) -> {
                    // The impact packet carries x, y, z and a seed. Clients with the same particle
                    // setting therefore spawn the same pattern.
                    class_243 center = new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                    long seed = buffer.readLong();
                    client.execute(() -> spawnBlastImpact(client, center, seed));
                });
        ClientTickEvents.END_CLIENT_TICK.register(GoldenBoyClient::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    public static boolean active(class_1297 entity) {
        AuraSnapshot state = snapshot(entity);
        return state != null && state.active;
    }

    public static boolean localActive() {
        return active(class_310.method_1551().field_1724);
    }

    /**
     * Blends the previous and current progress by tickDelta, clamped to 0 to 1, so the aura fades
     * smoothly between ticks. Returns 0 when method_5799 is true or when there is no matching
     * snapshot.
     */
    public static float visualProgress(class_1297 entity, float tickDelta) {
        if (entity != null && entity.method_5799()) return 0.0F;
        AuraSnapshot state = snapshot(entity);
        if (state == null) return 0.0F;
        return class_3532.method_16439(class_3532.method_15363(tickDelta, 0.0F, 1.0F),
                state.previousProgress, state.progress);
    }

    /**
     * Same blend as visualProgress, but applied to the flight-flame values.
     */
    public static float flightFlameProgress(class_1297 entity, float tickDelta) {
        if (entity != null && entity.method_5799()) return 0.0F;
        AuraSnapshot state = snapshot(entity);
        return state == null ? 0.0F : class_3532.method_16439(class_3532.method_15363(tickDelta, 0.0F, 1.0F),
                state.previousFlightProgress, state.flightProgress);
    }

    /**
     * -1 means no flight mode, and it is also what an entity with no snapshot reports.
     */
    public static int flightFlameMode(class_1297 entity) {
        AuraSnapshot state = snapshot(entity);
        return state == null ? -1 : state.flightMode;
    }

    private static void receive(class_310 client, int id, UUID owner, boolean active, boolean animate) {
        AuraSnapshot state = STATES.get(id);
        // An unknown id, or an id now held by another UUID, gets a fresh snapshot only when the
        // message turns the aura on. An off message for it is dropped, because there is nothing to
        // fade.
        if (state == null || !state.uuid.equals(owner)) {
            if (!active) return;
            state = new AuraSnapshot(owner);
            STATES.put(id, state);
        }
        state.active = active;
        state.targetProgress = active ? 1.0F : 0.0F;
        // With animate false, both fields snap to the target. For example, active=true gives
        // previousProgress = progress = 1, with no fade-in.
        if (!animate) state.previousProgress = state.progress = state.targetProgress;
        // Refreshes the timestamp that keeps an unloaded entity's entry alive.
        state.receivedAt = localTicks;
    }

    private static void tick(class_310 client) {
        // With no world loaded, only the blast lights are cleared. STATES and the key flags stay
        // until a disconnect.
        if (client.field_1687 == null) {
            clearBlastLights();
            return;
        }
        // Paused ticks are not counted, so pausing does not age out entries.
        if (!client.method_1493()) localTicks++;
        boolean selected = CompoundControlsData.isDisplayedPower("golden_boy");
        // Slot 0 is only a placeholder when the power is not displayed; pressed is false anyway
        // because of the selected check.
        int auraSlot = selected ? AbilityInputRouter.physicalSlotForAbility("fiery_aura") : 0;
        boolean pressed = selected && PowerKeyBindings.isPhysicalSlotPhysicallyPressed(auraSlot);
        // Being available requires a living player, field_1755 null, method_1569 true, a network
        // handler and no severe toxicity penalty.
        boolean available = selected && client.field_1724 != null && client.field_1724.method_5805()
                && client.field_1755 == null && client.method_1569()
                && client.method_1562() != null && !CompoundControlsData.hasSevereToxicityPenalty();
        boolean canPress = available
                && ContextualAbilityAvailability.isAvailable(CompoundControlsData.displayedPowerId(), "fiery_aura");
        // The toggle is sent only on the press edge, and only if the ability is contextually
        // allowed at that moment.
        if (pressed && !auraKeyDown && canPress) {
            ClientPlayNetworking.send(GoldenBoyNetworking.TOGGLE, PacketByteBufs.empty());
        }
        auraKeyDown = pressed;

        int blastSlot = selected ? AbilityInputRouter.physicalSlotForAbility("fire_generation") : 0;
        boolean holdingBlast = selected && PowerKeyBindings.isPhysicalSlotPhysicallyPressed(blastSlot);
        // A press is sent only while available, but a release is sent regardless of availability.
        if (holdingBlast != generationKeyDown && client.method_1562() != null) {
            if (holdingBlast && available) {
                ClientPlayNetworking.send(GoldenBoyNetworking.FIRE_GENERATION_PRESS, PacketByteBufs.empty());
            } else if (!holdingBlast) {
                ClientPlayNetworking.send(GoldenBoyNetworking.FIRE_GENERATION_RELEASE, PacketByteBufs.empty());
            }
        }
        generationKeyDown = holdingBlast;

        boolean detonator = selected && available
                && AbilityInputRouter.isRawPressed("self_detonation");
        if (client.method_1562() != null) {
            // Losing the power or availability while the detonator is held sends a cancel instead
            // of a release. Since detonator is then false, nothing more is sent on the next tick.
            if (!selected || !available) {
                if (detonationKeyDown) {
                    ClientPlayNetworking.send(GoldenBoyNetworking.SELF_DETONATION_CANCEL, PacketByteBufs.empty());
                }
            } else if (detonator != detonationKeyDown) {
                ClientPlayNetworking.send(detonator ? GoldenBoyNetworking.SELF_DETONATION_PRESS
                        : GoldenBoyNetworking.SELF_DETONATION_RELEASE, PacketByteBufs.empty());
            }
        }
        detonationKeyDown = detonator;

        Iterator<Map.Entry<Integer, AuraSnapshot>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, AuraSnapshot> entry = iterator.next();
            AuraSnapshot state = entry.getValue();
            class_1297 entity = client.field_1687.method_8469(entry.getKey());
            // The same id with a different UUID means the id now belongs to another entity, so the
            // entry and its light are dropped.
            if (entity != null && !entity.method_5667().equals(state.uuid)) {
                if (DYNAMIC_LIGHTS) PowerDynamicLighting.remove("golden_boy:" + state.uuid);
                iterator.remove();
                continue;
            }
            // An entity that is not loaded keeps its entry for 100 local ticks after the last
            // message, then it is dropped. Its light goes at once.
            if (entity == null) {
                if (DYNAMIC_LIGHTS) PowerDynamicLighting.remove("golden_boy:" + state.uuid);
                if (localTicks - state.receivedAt > 100) {
                    iterator.remove();
                }
                continue;
            }
            // The old value is saved first so visualProgress can interpolate. Progress rises by
            // 0.20 and falls by 0.125 per tick, so going from 0 to 1 takes 5 ticks and from 1 to 0
            // takes 8.
            state.previousProgress = state.progress;
            if (state.progress < state.targetProgress) {
                state.progress = Math.min(state.targetProgress, state.progress + 0.20F);
            } else if (state.progress > state.targetProgress) {
                state.progress = Math.max(state.targetProgress, state.progress - 0.125F);
            }
            state.previousFlightProgress = state.flightProgress;
            int liveFlightMode = LaserVisionClient.getFlightVisualMode(entity);
            boolean liveFlight = liveFlightMode != -1;
            // Flight flames need live flight, an active aura and method_5799 false. The last
            // flight mode is kept while the flames fade out.
            boolean flightTarget = liveFlight && state.active && !entity.method_5799();
            if (flightTarget) {
                state.flightMode = liveFlightMode;
            }
            float flightGoal = flightTarget ? 1.0F : 0.0F;
            // Flames rise by 0.25, reaching 1 in 4 ticks. They fall by 0.16: after 6 ticks the
            // value is 1 - 0.96 = 0.04, and the 7th tick clamps it to 0.
            if (state.flightProgress < flightGoal) {
                state.flightProgress = Math.min(flightGoal, state.flightProgress + 0.25F);
            } else if (state.flightProgress > flightGoal) {
                state.flightProgress = Math.max(flightGoal, state.flightProgress - 0.16F);
            }
            // The mode resets to -1 only once the flames have fully faded.
            if (!flightTarget && state.flightProgress <= 0.001F) state.flightMode = -1;
            // An inactive entry is removed once both effects have faded. The light code below
            // still runs on this final pass and removes the light, because progress is then at
            // most 0.01.
            if (!state.active && state.progress <= 0.001F && state.flightProgress <= 0.001F) {
                iterator.remove();
            }
            if (DYNAMIC_LIGHTS) {
                String key = "golden_boy:" + state.uuid;
                if (state.progress > 0.01F) {
                    // The light sits at 0.52 of the entity's height above its position, and its
                    // strength equals the aura progress.
                    PowerDynamicLighting.point(key, entity.method_19538().method_1031(0, entity.method_17682() * 0.52D, 0), state.progress);
                } else {
                    PowerDynamicLighting.remove(key);
                }
            }
        }
        updateBlastLights(client);
    }

    private static void updateBlastLights(class_310 client) {
        if (!DYNAMIC_LIGHTS) return;
        // Rebuilt every tick from the world's entity list: each blast not flagged by method_31481
        // gets a full-strength light. Any id seen last tick but not this tick has its light
        // removed.
        Set<UUID> seen = new HashSet<>();
        for (class_1297 entity : client.field_1687.method_18112()) {
            if (!(entity instanceof GoldenBoyFireBlastEntity) || entity.method_31481()) continue;
            seen.add(entity.method_5667());
            PowerDynamicLighting.point("golden_boy_blast:" + entity.method_5667(), entity.method_5829().method_1005(), 1.0F);
        }
        for (UUID id : BLAST_LIGHTS) if (!seen.contains(id)) PowerDynamicLighting.remove("golden_boy_blast:" + id);
        BLAST_LIGHTS.clear();
        BLAST_LIGHTS.addAll(seen);
    }

    private static void clearBlastLights() {
        if (DYNAMIC_LIGHTS) PowerDynamicLighting.clearPrefix("golden_boy_blast:");
        BLAST_LIGHTS.clear();
    }

    private static void spawnBlastImpact(class_310 minecraft, class_243 center, long seed) {
        // A flash or particles are spawned only when a world is loaded and the particle multiplier
        // is above 0.
        if (minecraft.field_1687 == null) return;
        float quality = VisualEffectsConfig.get().particleMultiplier();
        if (quality <= 0.0F) return;
        WorldVfxCompositor.triggerBoundedFlash(center, 7.5F, 8, 0xFF6A00, 0.92F);
        SeededSmokeEffect.spawnImpact(minecraft, center, 0x7A2404, 110, seed ^ 0x5A17B10BL, 1.18D);
        minecraft.field_1713.method_3056(class_2398.field_11221, center.field_1352, center.field_1351, center.field_1350, 0, 0, 0);
        SplittableRandom random = new SplittableRandom(seed);
        // The flame count scales with quality but never drops below 24. For example, quality 0.5
        // gives 42 and quality 0.1 gives 24.
        int flames = Math.max(24, Math.round(84.0F * quality));
        for (int i = 0; i < flames; i++) {
            // A uniform y in [-1, 1] and a uniform angle spread directions evenly over the unit
            // sphere. ring is the horizontal radius at that height.
            double y = random.nextDouble(-1, 1);
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double ring = Math.sqrt(Math.max(0, 1.0D - y * y));
            class_243 direction = new class_243(Math.cos(angle) * ring, y, Math.sin(angle) * ring);
            class_243 motion = direction.method_1021(random.nextDouble(0.22, 0.72));
            class_703 particle = minecraft.field_1713.method_3056(class_2398.field_11240,
                    center.field_1352, center.field_1351, center.field_1350,
                    motion.field_1352, motion.field_1351, motion.field_1350);
            // The spawn call can return null, so size and lifetime are set only on a returned
            // particle.
            if (particle != null) {
                particle.method_3087((float) random.nextDouble(1.35, 2.75));
                particle.method_3077(random.nextInt(16, 29));
            }
            // Every fourth flame also spawns a second particle type along the same motion.
            if (i % 4 == 0) minecraft.field_1713.method_3056(class_2398.field_11239,
                    center.field_1352, center.field_1351, center.field_1350,
                    motion.field_1352, motion.field_1351, motion.field_1350);
        }
        // Smoke puffs number at least 8; for example, quality 1 gives 20.
        int smokes = Math.max(8, Math.round(20.0F * quality));
        for (int i = 0; i < smokes; i++) {
            minecraft.field_1713.method_3056(class_2398.field_11237,
                    center.field_1352 + random.nextDouble(-0.45, 0.45),
                    center.field_1351 + random.nextDouble(-0.45, 0.45),
                    center.field_1350 + random.nextDouble(-0.45, 0.45),
                    random.nextDouble(-0.05, 0.05),
                    random.nextDouble(0.04, 0.16),
                    random.nextDouble(-0.05, 0.05));
        }
    }

    private static AuraSnapshot snapshot(class_1297 entity) {
        // A flagged entity and an id/UUID mismatch both read as having no state.
        if (entity == null || entity.method_31481()) return null;
        AuraSnapshot state = STATES.get(entity.method_5628());
        return state != null && state.uuid.equals(entity.method_5667()) ? state : null;
    }

    private static void reset() {
        GoldenBoyFire.reset();
        STATES.clear();
        // localTicks restarts at 0, and the old receivedAt values are discarded along with STATES.
        auraKeyDown = generationKeyDown = detonationKeyDown = false;
        localTicks = 0;
        if (DYNAMIC_LIGHTS) PowerDynamicLighting.clearPrefix("golden_boy:");
        clearBlastLights();
    }

    @Environment(EnvType.CLIENT)
    private static final class AuraSnapshot {
        final UUID uuid;
        boolean active;
        float previousProgress;
        float progress;
        float targetProgress;
        float previousFlightProgress;
        float flightProgress;
        int flightMode = -1;
        int receivedAt;

        AuraSnapshot(UUID uuid) {
            this.uuid = uuid;
        }
    }
}
