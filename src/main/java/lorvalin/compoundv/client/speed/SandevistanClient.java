/*
 * Keeps a client-side copy of the time fields the server sends and answers how fast time runs for
 * an entity, a block or an (x, z) column. Each SNAPSHOT packet replaces the field map and resets
 * the estimated server tick. A start-of-tick handler then advances that tick, the outline visuals,
 * the chunk index and the per-chunk visual clocks. Queries pick the strongest field containing a
 * point and pass its origin tick and slowdown to SandevistanClock, which decides whether this tick
 * is a pulse and how far interpolation has got. An end-of-tick handler records previous and
 * current render states for dilated entities, a world-render hook draws the field walls, and all
 * of this static state is wiped on disconnect.
 */
package lorvalin.compoundv.client.speed;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.ability.AbilityPresentationRegistry;
import lorvalin.compoundv.client.mixin.LimbAnimatorAccessor;
import lorvalin.compoundv.client.mixin.LivingEntityAfterimageAccessor;
import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.power.ability.AbilityKey;
import lorvalin.compoundv.sound.ModSounds;
import lorvalin.compoundv.speed.ATrainCustomizations;
import lorvalin.compoundv.speed.SandevistanClientAccess;
import lorvalin.compoundv.speed.SandevistanClock;
import lorvalin.compoundv.speed.SandevistanFieldGeometry;
import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.speed.SandevistanNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

@Environment(EnvType.CLIENT)
public final class SandevistanClient {
    /**
     * Field list from the latest SNAPSHOT, keyed by source id; every snapshot replaces it whole,
     * so a field left out of a snapshot is gone. Every slowdown, immunity and preset query scans
     * it.
     */
    private static final Map<UUID, Field> FIELDS = new HashMap<>();
    /**
     * Interpolated outlines from the two visual packets, keyed by source id; they are ticked and
     * drawn but no slowdown query reads them.
     */
    private static final Map<UUID, TimeFieldVisual> FIELD_VISUALS = new HashMap<>();
    /**
     * Packed chunk key mapped to the strongest clock whose square footprint overlaps that chunk,
     * rebuilt from FIELDS every tick and every snapshot; advanceVisualClocks reads it to slow the
     * chunk clocks.
     */
    private static final Map<Long, SandevistanManager.ChunkClock> AFFECTED_CHUNKS = new HashMap<>();
    /**
     * Overwritten by each snapshot's server tick and incremented once per client tick in between,
     * so it counts client ticks since the last snapshot on top of the server value.
     */
    private static long estimatedServerTick;
    /**
     * Unslowed visual time, one unit per client tick; new chunk clocks start from it, and points
     * with no chunk clock read it directly.
     */
    private static double globalVisualTime;
    /**
     * Server tick at which the local cooldown ends, as sent in the snapshot; compared against
     * estimatedServerTick.
     */
    private static long localCooldownUntil;
    /**
     * Set on the first call so a repeated register does not attach every receiver and event
     * listener twice.
     */
    private static boolean registered;
    /**
     * Keyed by the entity's method_5628 id; holds only entities found dilated at the last
     * end-of-tick capture.
     */
    private static final Map<Integer, RenderState> RENDER_STATES = new HashMap<>();
    /**
     * Per-chunk visual time keyed like AFFECTED_CHUNKS; a chunk keeps its clock for 600 ticks
     * after leaving every field, so a chunk that drops out briefly keeps its accumulated time.
     */
    private static final Map<Long, SpatialClock> VISUAL_CLOCKS = new HashMap<>();
    /**
     * Sounds submitted for each owner's latest transition, kept so a newer transition or a
     * disconnect can pass the same instances to method_4870.
     */
    private static final Map<UUID, List<net.minecraft.class_1113>> TRANSITION_SOUNDS = new HashMap<>();

    private SandevistanClient() {
    }

    /**
     * Wires every hook in one pass: ability presentation providers, the post filter, the
     * SandevistanClientAccess hook, three packet receivers, two tick handlers, the disconnect
     * reset and the world-render hook.
     */
    public static void register() {
        if (registered) return;
        registered = true;

        // One key drives the cooldown display, the active flag and the blocker predicate. That
        // predicate returns true for every key other than this ability while the local player owns
        // a sandevistan field.
        AbilityKey ability = AbilityKey.of(TheBoysMod.id("a_train"), "sandevistan");
        AbilityPresentationRegistry.registerCooldownProvider(ability, SandevistanClient::localCooldownTicks);
        AbilityPresentationRegistry.registerActiveProvider(ability, SandevistanClient::isLocalActive);
        AbilityPresentationRegistry.registerPowerBlocker(TheBoysMod.id("a_train"), TheBoysMod.id("sandevistan_active"),
                key -> isLocalActive() && !ability.equals(key));
        SandevistanPostFilter.register();
        // Shared code reaches the per-entity shouldAdvance through this hook without depending on
        // client classes.
        SandevistanClientAccess.install(SandevistanClient::shouldAdvance);
        // Layout, read in order: server tick, a count read by method_10816, then per field a
        // source id, type byte, owner id, four doubles, the limited-height flag, slowdown byte,
        // origin tick, expiry tick and preset id; the cooldown end tick follows last. Java
        // evaluates constructor arguments left to right, so the inline reads fill the Field
        // components in declaration order and must match the sender's write order.
        ClientPlayNetworking.registerGlobalReceiver(SandevistanNetworking.SNAPSHOT, (client, handler, buf, sender) -> {
            long serverTick = buf.readLong();
            int count = buf.method_10816();
            Map<UUID, Field> received = new HashMap<>();
            for (int i = 0; i < count; i++) {
                UUID sourceId = buf.method_10790();
                int type = buf.readUnsignedByte();
                UUID owner = buf.method_10790();
                received.put(sourceId, new Field(
                        sourceId, type, owner, buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readBoolean(),
                        buf.readUnsignedByte(), buf.readLong(), buf.readLong(),
                        ATrainCustomizations.Preset.fromNetworkId(buf.readUnsignedByte())));
            }
            long cooldownUntil = buf.readLong();
            // Only the finished map crosses to client.execute, so FIELDS and the tick values
            // change on the same thread that runs the tick handlers and rendering.
            client.execute(() -> applySnapshot(serverTick, received, cooldownUntil));
        });
        // Unlike the mob packet, the owner id comes before the type and no entity id is sent; -1
        // is stored instead, so TimeFieldVisual.center falls back to the interpolated center.
        ClientPlayNetworking.registerGlobalReceiver(SandevistanNetworking.VISUAL_SNAPSHOT, (client, handler, buf, sender) -> {
            int count = buf.method_10816();
            Map<UUID, TimeFieldVisualSnapshot> received = new HashMap<>();
            for (int i = 0; i < count; i++) {
                UUID sourceId = buf.method_10790();
                UUID owner = buf.method_10790();
                int type = buf.readUnsignedByte();
                received.put(sourceId, new TimeFieldVisualSnapshot(sourceId, owner, -1, type, buf.readDouble(),
                        buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readBoolean(),
                        ATrainCustomizations.Preset.fromNetworkId(buf.readUnsignedByte())));
            }
            client.execute(() -> applyVisualSnapshot(received));
        });
        // Same outline data as the player packet, plus an owner entity id that
        // TimeFieldVisual.center uses to follow that entity.
        ClientPlayNetworking.registerGlobalReceiver(SandevistanNetworking.MOB_VISUAL_SNAPSHOT,
                (client, handler, buf, sender) -> {
                    int count = buf.method_10816();
                    Map<UUID, TimeFieldVisualSnapshot> received = new HashMap<>();
                    for (int i = 0; i < count; i++) {
                        UUID sourceId = buf.method_10790();
                        // In this packet the entity id sits between the source id and the owner
                        // id, so the read order differs from VISUAL_SNAPSHOT.
                        int ownerEntityId = buf.method_10816();
                        UUID owner = buf.method_10790();
                        int type = buf.readUnsignedByte();
                        received.put(sourceId, new TimeFieldVisualSnapshot(sourceId, owner, ownerEntityId, type,
                                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                                buf.readBoolean(), ATrainCustomizations.Preset.fromNetworkId(buf.readUnsignedByte())));
                    }
                    client.execute(() -> applyVisualSnapshot(received));
                });
        // Both counters advance before the chunk index is rebuilt and the clocks are stepped, so
        // advanceVisualClocks sees this tick's values and this tick's affected chunks.
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            estimatedServerTick++;
            globalVisualTime++;
            for (TimeFieldVisual visual : FIELD_VISUALS.values()) {
                visual.tick();
            }
            // Rebuilt every tick, not only on snapshots, because fieldCenter follows the owning
            // player as it moves and non-sandevistan half sizes grow with estimatedServerTick.
            rebuildAffectedChunks();
            advanceVisualClocks();

            // While frozen between pulses, keep the server informed of the local look direction.
            if (client.field_1724 != null && isLocalDilated() && !isPulse()) {
                client.field_1724.field_3944.method_2883(new net.minecraft.class_2828.class_2831(
                        client.field_1724.method_36454(), client.field_1724.method_36455(),
                        client.field_1724.method_24828()));
            }
        });
        // Runs after the tick, so captured states hold the values each entity has once this tick's
        // update is done.
        ClientTickEvents.END_CLIENT_TICK.register(SandevistanClient::captureRenderStates);
        // Resets every static map and counter so the next connection starts with no stale fields,
        // clocks or sounds.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        WorldRenderEvents.LAST.register(SandevistanClient::renderTimeFields);
    }

    /**
     * Ownership only: an entity counts as active whenever any SANDEVISTAN-type field lists its
     * method_5667 UUID as owner, wherever it stands. The type is compared through the enum ordinal
     * because the packet carries it as a byte; null gives false.
     */
    public static boolean isActive(net.minecraft.class_1297 entity) {
        if (entity == null) return false;
        for (Field field : FIELDS.values()) {
            if (field.type == SandevistanManager.FieldType.SANDEVISTAN.ordinal()
                    && field.ownerUuid.equals(entity.method_5667())) return true;
        }
        return false;
    }

    public static boolean isLocalActive() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        return client.field_1724 != null && isActive(client.field_1724);
    }

    /**
     * Clamped to zero and Integer.MAX_VALUE: a cooldown ending at 1200 with the estimate at 1000
     * gives 200, and once the estimate passes 1200 it gives 0.
     */
    public static int localCooldownTicks() {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, localCooldownUntil - estimatedServerTick));
    }

    /**
     * Fractional ticks left on the first owned sandevistan field that has a positive expiry; an
     * expiresAt of zero or less is skipped. Example: expiresAt 500, estimate 480, tickDelta 0.25
     * gives 19.75. If several fields match, HashMap iteration order picks one.
     */
    public static double localRemainingTicks(float tickDelta) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1724 == null) return 0D;
        for (Field field : FIELDS.values()) {
            if (field.type == SandevistanManager.FieldType.SANDEVISTAN.ordinal()
                    && field.ownerUuid.equals(client.field_1724.method_5667())
                    && field.expiresAt > 0L) {
                return Math.max(0D, field.expiresAt - (estimatedServerTick + tickDelta));
            }
        }
        return 0D;
    }

    /**
     * True only for a non-null, non-immune entity whose position has a slowdown above zero, so a
     * field's owner is never slowed by its own field.
     */
    public static boolean isDilated(net.minecraft.class_1297 entity) {
        return entity != null && !isImmune(entity) && slowdownPercentAt(entity) > 0;
    }

    /**
     * Immune when the entity owns a sandevistan or a TEST_CLOCK field, or, for the class_1657
     * type, when either stack from method_6047 or method_6079 is ModItems.TESTING_CLOCK.
     */
    public static boolean isImmune(net.minecraft.class_1297 entity) {
        if (entity == null) return false;
        if (isActive(entity)) return true;
        for (Field field : FIELDS.values()) {
            if (field.type == SandevistanManager.FieldType.TEST_CLOCK.ordinal()
                    && field.ownerUuid.equals(entity.method_5667())) return true;
        }
        if (entity instanceof net.minecraft.class_1657 player) {
            return player.method_6047().method_31574(ModItems.TESTING_CLOCK)
                    || player.method_6079().method_31574(ModItems.TESTING_CLOCK);
        }
        return false;
    }

    public static boolean isLocalDilated() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        return client.field_1724 != null && isDilated(client.field_1724);
    }

    /**
     * Unlike isLocalActive, this checks position rather than ownership, including the 8-block
     * height band of limited-height fields, tested at the method_23323(0.5) height.
     */
    public static boolean isLocalInsideSandevistanField() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1724 == null) return false;
        for (Field field : FIELDS.values()) {
            if (field.type == SandevistanManager.FieldType.SANDEVISTAN.ordinal()
                    && contains(field, client.field_1724.method_23317(), client.field_1724.method_23323(0.5),
                    client.field_1724.method_23321(), 0F)) return true;
        }
        return false;
    }

    /**
     * Only the client's current world (field_1687) is tracked, so any other world instance gives
     * false.
     */
    public static boolean isDilated(net.minecraft.class_1937 world, net.minecraft.class_2338 pos) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        return world != null && world == client.field_1687 && pos != null
                && slowdownPercentAt(world, pos) > 0;
    }

    /**
     * Entities that are not dilated, including immune ones and those outside every field, advance
     * every tick. Dilated ones ask SandevistanClock.shouldAdvance with the estimated tick and the
     * origin tick and slowdown of the strongest clock containing their 3D position.
     */
    public static boolean shouldAdvance(net.minecraft.class_1297 entity) {
        if (entity == null || !isDilated(entity)) return true;
        SandevistanManager.ChunkClock clock = clockAt(entity.method_23317(), entity.method_23323(0.5), entity.method_23321());
        return clock == null || SandevistanClock.shouldAdvance(
                estimatedServerTick, clock.originTick(), clock.slowdownPercent());
    }

    /**
     * The block is sampled at its centre, each coordinate plus 0.5, with the height band applied;
     * a position with no containing field advances normally.
     */
    public static boolean shouldAdvance(net.minecraft.class_1937 world, net.minecraft.class_2338 pos) {
        SandevistanManager.ChunkClock clock = pos == null ? null : clockAt(
                pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
        return clock == null || SandevistanClock.shouldAdvance(
                estimatedServerTick, clock.originTick(), clock.slowdownPercent());
    }

    /**
     * Column test that ignores limitedHeight, so a column inside a limited-height field's square
     * counts as slowed at any y.
     */
    public static boolean shouldAdvanceAt(double x, double z) {
        SandevistanManager.ChunkClock clock = clockAt(x, z);
        return clock == null || SandevistanClock.shouldAdvance(
                estimatedServerTick, clock.originTick(), clock.slowdownPercent());
    }

    /**
     * Same 2D test as shouldAdvanceAt; it ignores immunity and the height band.
     */
    public static boolean isDilatedAt(double x, double z) {
        return slowdownPercentAt(x, z) > 0;
    }

    public static boolean hasTimeFields() {
        return !FIELDS.isEmpty();
    }

    /**
     * Only SANDEVISTAN-type fields count, unlike hasTimeFields, which also counts TEST_CLOCK and
     * any other type.
     */
    public static boolean hasSandevistanFields() {
        for (Field field : FIELDS.values()) {
            if (field.type == SandevistanManager.FieldType.SANDEVISTAN.ordinal()) return true;
        }
        return false;
    }

    /**
     * True when there is no local player, or when the local player is not dilated or is immune, so
     * callers treat those cases as normal time.
     */
    public static boolean isPulse() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        return client.field_1724 == null || shouldAdvance(client.field_1724);
    }

    /**
     * The dilation check uses the entity's 3D position, but the progress comes from the 2D column
     * clock at its x and z.
     */
    public static float tickDelta(net.minecraft.class_1297 entity, float vanillaTickDelta) {
        if (!isDilated(entity)) return vanillaTickDelta;
        return renderProgress(entity.method_23317(), entity.method_23321(), vanillaTickDelta);
    }

    public static float tickDeltaAt(double x, double z, float vanillaTickDelta) {
        if (!isDilatedAt(x, z)) return vanillaTickDelta;
        return renderProgress(x, z, vanillaTickDelta);
    }

    /**
     * Example: a slowdown of 75 at the local player gives 0.25; an immune player gives 1.
     */
    public static float mouseScale() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        return client.field_1724 == null ? 1F
                : 1F - slowdownPercentAt(client.field_1724) / 100F;
    }

    /**
     * A recorded state is used only while the entity is still dilated; otherwise the entity's own
     * interpolation applies. The same progress value feeds body and head.
     */
    public static RenderSample renderSample(net.minecraft.class_1297 entity, float vanillaTickDelta) {
        RenderState state = RENDER_STATES.get(entity.method_5628());
        if (state == null || !isDilated(entity)) return liveSample(entity, vanillaTickDelta);
        float bodyProgress = tickDelta(entity, vanillaTickDelta);
        return state.sample(bodyProgress, bodyProgress);
    }

    public static net.minecraft.class_243 renderPosition(net.minecraft.class_1297 entity, float vanillaTickDelta) {
        return renderSample(entity, vanillaTickDelta).position();
    }

    /**
     * Degrees become negated radians; the pitch term from method_15362 scales the x and z parts
     * built from yaw. Because it reads the sampled head yaw, the vector follows the interpolated
     * head, not the live one.
     */
    public static net.minecraft.class_243 renderRotationVec(
            net.minecraft.class_1297 entity, float vanillaTickDelta) {
        RenderSample sample = renderSample(entity, vanillaTickDelta);
        float yaw = sample.headYaw();
        float pitch = sample.pitch();
        float yawRadians = -yaw * (float) (Math.PI / 180D);
        float pitchRadians = -pitch * (float) (Math.PI / 180D);
        float horizontal = net.minecraft.class_3532.method_15362(pitchRadians);
        return new net.minecraft.class_243(
                net.minecraft.class_3532.method_15374(yawRadians) * horizontal,
                net.minecraft.class_3532.method_15374(pitchRadians),
                net.minecraft.class_3532.method_15362(yawRadians) * horizontal);
    }

    /**
     * The height offset comes from method_18381 with the sampled pose, so the camera height
     * follows the recorded pose between pulses.
     */
    public static net.minecraft.class_243 renderCameraPosVec(
            net.minecraft.class_1297 entity, float vanillaTickDelta) {
        RenderSample sample = renderSample(entity, vanillaTickDelta);
        return sample.position().method_1031(0D, entity.method_18381(sample.pose()), 0D);
    }

    /**
     * Built from the entity's own interpolation at the vanilla tick delta. Non-class_1309 entities
     * get the yaw for body and head, pose field_18076, zeros and false for animation data, and
     * hand field_5808, the same fallbacks the RenderState helpers use.
     */
    private static RenderSample liveSample(net.minecraft.class_1297 entity, float tickDelta) {
        net.minecraft.class_1309 living = entity instanceof net.minecraft.class_1309 value ? value : null;
        return new RenderSample(
                entity.method_30950(tickDelta),
                entity.method_5705(tickDelta),
                living == null ? entity.method_5705(tickDelta)
                        : net.minecraft.class_3532.method_17821(
                                tickDelta, living.field_6220, living.field_6283),
                living == null ? entity.method_5705(tickDelta)
                        : net.minecraft.class_3532.method_17821(
                                tickDelta, living.field_6259, living.field_6241),
                entity.method_5695(tickDelta),
                living == null ? net.minecraft.class_4050.field_18076 : living.method_18376(),
                entity.field_6012 + tickDelta,
                living == null ? 0F : living.field_42108.method_48572(tickDelta),
                living == null ? 0F : living.field_42108.method_48570(tickDelta),
                living == null ? 0F : living.method_6055(tickDelta),
                living == null ? 0F : living.method_6024(tickDelta),
                living != null && living.field_6252,
                living != null && living.method_5715(),
                living != null && living.method_5624(),
                living != null && living.method_5681(),
                living != null && living.method_6115(),
                living == null ? net.minecraft.class_1268.field_5808 : living.method_6058(),
                living == null ? 0 : living.method_6014(),
                living == null ? 0F : ((LimbAnimatorAccessor) living.field_42108)
                        .compoundv$getPreviousSpeed(),
                living == null ? 0F : ((LivingEntityAfterimageAccessor) living)
                        .compoundv$getPreviousHandSwingProgress(),
                living == null ? 0F : ((LivingEntityAfterimageAccessor) living)
                        .compoundv$getPreviousLeaningPitch()
        );
    }

    /**
     * Column lookup with no height band and no immunity check; 0 where no field covers (x, z).
     */
    public static int slowdownPercentAt(double x, double z) {
        SandevistanManager.ChunkClock clock = clockAt(x, z);
        return clock == null ? 0 : clock.slowdownPercent();
    }

    /**
     * Block centre in the client's current world only; null arguments or another world give 0.
     */
    public static int slowdownPercentAt(net.minecraft.class_1937 world, net.minecraft.class_2338 pos) {
        return world == null || pos == null || world != net.minecraft.class_310.method_1551().field_1687 ? 0
                : slowdownPercentAt(pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                pos.method_10260() + 0.5);
    }

    /**
     * Immune or null entities get 0; others get the strongest field containing their 3D position.
     */
    public static int slowdownPercentAt(net.minecraft.class_1297 entity) {
        return entity == null || isImmune(entity) ? 0 : slowdownPercentAt(
                entity.method_23317(), entity.method_23323(0.5), entity.method_23321());
    }

    /**
     * Example: a slowdown of 60 gives 0.4; outside any field, 1.
     */
    public static float timeScaleAt(double x, double z) {
        return 1F - slowdownPercentAt(x, z) / 100F;
    }

    public static float timeScaleAt(net.minecraft.class_1297 entity) {
        return 1F - slowdownPercentAt(entity) / 100F;
    }

    // Strongest slowdown wins; ties go to the lowest source id so the choice is stable.
    private static SandevistanManager.ChunkClock clockAt(double x, double z) {
        // Every containing field is compared, ignoring the height band. Slowdowns of 40 and 70
        // give 70. Ties compare UUID strings lexicographically, not UUID.compareTo, and
        // rebuildAffectedChunks uses the same rule, so both pick the same winner.
        SandevistanManager.ChunkClock strongest = null;
        for (Field field : FIELDS.values()) {
            if (!contains(field, x, z, 0F)) continue;
            SandevistanManager.ChunkClock candidate = new SandevistanManager.ChunkClock(
                    field.slowdownPercent, field.originTick, field.sourceId);
            if (strongest == null || candidate.slowdownPercent() > strongest.slowdownPercent()
                    || (candidate.slowdownPercent() == strongest.slowdownPercent()
                    && candidate.sourceId().toString().compareTo(strongest.sourceId().toString()) < 0)) {
                strongest = candidate;
            }
        }
        return strongest;
    }

    /**
     * First SANDEVISTAN field owned by the entity, in HashMap order; DEFAULT for null or for an
     * entity that owns none.
     */
    public static ATrainCustomizations.Preset preset(net.minecraft.class_1297 entity) {
        if (entity == null) return ATrainCustomizations.Preset.DEFAULT;
        for (Field field : FIELDS.values()) {
            if (field.type == SandevistanManager.FieldType.SANDEVISTAN.ordinal()
                    && field.ownerUuid.equals(entity.method_5667())) return field.preset;
        }
        return ATrainCustomizations.Preset.DEFAULT;
    }

    /**
     * A sandevistan field the local player owns and stands in wins as soon as it is found.
     * Otherwise the containing field with the lexicographically smallest source-id string wins,
     * regardless of slowdown strength.
     */
    public static ATrainCustomizations.Preset localPreset() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1724 == null) return ATrainCustomizations.Preset.DEFAULT;
        Field selected = null;
        for (Field field : FIELDS.values()) {
            if (field.type != SandevistanManager.FieldType.SANDEVISTAN.ordinal()
                    || !contains(field, client.field_1724.method_23317(), client.field_1724.method_23323(0.5),
                    client.field_1724.method_23321(), 0F)) continue;
            if (field.ownerUuid.equals(client.field_1724.method_5667())) return field.preset;
            if (selected == null || field.sourceId.toString().compareTo(selected.sourceId.toString()) < 0) {
                selected = field;
            }
        }
        return selected == null ? ATrainCustomizations.Preset.DEFAULT : selected.preset;
    }

    /**
     * Same selection as the 2D clockAt, but only fields whose height band also admits y take part.
     */
    private static SandevistanManager.ChunkClock clockAt(double x, double y, double z) {
        SandevistanManager.ChunkClock strongest = null;
        for (Field field : FIELDS.values()) {
            if (!contains(field, x, y, z, 0F)) continue;
            SandevistanManager.ChunkClock candidate = new SandevistanManager.ChunkClock(
                    field.slowdownPercent, field.originTick, field.sourceId);
            if (strongest == null || candidate.slowdownPercent() > strongest.slowdownPercent()
                    || (candidate.slowdownPercent() == strongest.slowdownPercent()
                    && candidate.sourceId().toString().compareTo(strongest.sourceId().toString()) < 0)) {
                strongest = candidate;
            }
        }
        return strongest;
    }

    private static int slowdownPercentAt(double x, double y, double z) {
        SandevistanManager.ChunkClock clock = clockAt(x, y, z);
        return clock == null ? 0 : clock.slowdownPercent();
    }

    /**
     * The key is derived from (x, 0, z) and must match the packing method_8331 gives in
     * rebuildAffectedChunks, or lookups miss and fall back to globalVisualTime. The partial tick
     * is scaled by the column's time scale: clock time 120, slowdown 50 and tickDelta 0.5 give
     * 120.25.
     */
    public static double visualTimeAt(double x, double z, float tickDelta) {
        long key = net.minecraft.class_1923.method_37232(net.minecraft.class_2338.method_49637(x, 0, z));
        SpatialClock clock = VISUAL_CLOCKS.get(key);
        float scale = timeScaleAt(x, z);
        return (clock == null ? globalVisualTime : clock.time) + scale * tickDelta;
    }

    public static double visualTimeAt(net.minecraft.class_243 position, float tickDelta) {
        return visualTimeAt(position.field_1352, position.field_1350, tickDelta);
    }

    /**
     * Immune entities read unslowed global time even inside a slowed chunk.
     */
    public static double visualTimeAt(net.minecraft.class_1297 entity, float tickDelta) {
        if (entity == null) return globalVisualTime + tickDelta;
        if (isImmune(entity)) return globalVisualTime + tickDelta;
        return visualTimeAt(entity.method_23317(), entity.method_23321(), tickDelta);
    }

    public static float visualAgeAt(net.minecraft.class_243 position, double createdAt, float tickDelta) {
        return sanitizeVisualAge(visualTimeAt(position, tickDelta) - createdAt);
    }

    public static float visualAgeAt(net.minecraft.class_1297 entity, double createdAt, float tickDelta) {
        return sanitizeVisualAge(visualTimeAt(entity, tickDelta) - createdAt);
    }

    /**
     * A non-finite age, or one below -0.001, becomes positive infinity; smaller negatives clamp to
     * 0. Example: -0.0005 gives 0, and -1 gives infinity.
     */
    private static float sanitizeVisualAge(double age) {
        if (!Double.isFinite(age) || age < -0.001) return Float.POSITIVE_INFINITY;
        return (float) Math.max(0D, age);
    }

    /**
     * Column clock only; where no field covers (x, z), the vanilla tick delta passes through
     * unchanged.
     */
    private static float renderProgress(double x, double z, float vanillaTickDelta) {
        SandevistanManager.ChunkClock clock = clockAt(x, z);
        return clock == null ? vanillaTickDelta : SandevistanClock.renderPhase(
                estimatedServerTick, vanillaTickDelta, clock.originTick(), clock.slowdownPercent());
    }

    // Follows the owning player when loaded, otherwise falls back to the last synced center.
    private static net.minecraft.class_243 fieldCenter(Field field, float tickDelta) {
        // Each call scans every player in method_18456; a matching owner's interpolated position
        // is raised by half its method_17682. Fields whose owner is not in that list use the last
        // synced center.
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1687 != null) {
            for (net.minecraft.class_742 player : client.field_1687.method_18456()) {
                if (player.method_5667().equals(field.ownerUuid)) {
                    net.minecraft.class_243 position = player.method_30950(tickDelta);
                    return new net.minecraft.class_243(position.field_1352,
                            position.field_1351 + player.method_17682() * 0.5, position.field_1350);
                }
            }
        }
        return new net.minecraft.class_243(field.centerX, field.centerY, field.centerZ);
    }

    /**
     * Sandevistan fields use the radius directly as the half side; other types ask
     * SandevistanFieldGeometry for a half size that depends on ticks elapsed since originTick.
     */
    private static double halfSize(Field field, float tickDelta) {
        if (field.type == SandevistanManager.FieldType.SANDEVISTAN.ordinal()) return field.radius;
        return SandevistanFieldGeometry.halfSize(
                estimatedServerTick, tickDelta, field.originTick, field.radius, true);
    }

    /**
     * Horizontal test through SandevistanFieldGeometry; limited-height fields also require y
     * within 8 of the center y. Center y 70 admits y from 62 to 78.
     */
    private static boolean contains(Field field, double x, double y, double z, float tickDelta) {
        net.minecraft.class_243 center = fieldCenter(field, tickDelta);
        return SandevistanFieldGeometry.contains(center.field_1352, center.field_1350, x, z,
                halfSize(field, tickDelta)) && (!field.limitedHeight || Math.abs(y - center.field_1351) <= 8D);
    }

    private static boolean contains(Field field, double x, double z, float tickDelta) {
        net.minecraft.class_243 center = fieldCenter(field, tickDelta);
        return SandevistanFieldGeometry.contains(center.field_1352, center.field_1350, x, z,
                halfSize(field, tickDelta));
    }

    /**
     * Floor rather than truncation keeps negative coordinates in the right chunk: -0.5 gives -1,
     * 15.9 gives 0 and 16 gives 1.
     */
    private static int chunkCoordinate(double coordinate) {
        return (int) Math.floor(coordinate / 16D);
    }

    /**
     * Tick and cooldown are set first and the old map is copied before the clear, so transition
     * sounds can compare old and new fields after the index is rebuilt.
     */
    private static void applySnapshot(long serverTick, Map<UUID, Field> received, long cooldownUntil) {
        estimatedServerTick = serverTick;
        localCooldownUntil = cooldownUntil;
        Map<UUID, Field> previous = new HashMap<>(FIELDS);
        FIELDS.clear();
        FIELDS.putAll(received);
        rebuildAffectedChunks();
        playFieldTransitionSounds(previous, received);
    }

    /**
     * Fields are matched by source id: a sandevistan field that vanished gives a deactivation cue
     * and a new one gives an activation cue. Either way the owner's earlier cues stop first, and
     * new cues play only if the local player stands inside that field.
     */
    private static void playFieldTransitionSounds(
            Map<UUID, Field> previous, Map<UUID, Field> received) {
        for (Field field : previous.values()) {
            if (field.type == SandevistanManager.FieldType.SANDEVISTAN.ordinal()
                    && !received.containsKey(field.sourceId)) {
                stopTransition(field.ownerUuid);
                if (localPlayerInside(field)) playDeactivationTransition(field);
            }
        }
        for (Field field : received.values()) {
            if (field.type == SandevistanManager.FieldType.SANDEVISTAN.ordinal()
                    && !previous.containsKey(field.sourceId)) {
                stopTransition(field.ownerUuid);
                if (localPlayerInside(field)) playActivationTransition(field);
            }
        }
    }

    /**
     * Reuses the 3D containment test at the method_23323(0.5) height; without a local player,
     * nothing plays.
     */
    private static boolean localPlayerInside(Field field) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        return client.field_1724 != null && contains(field, client.field_1724.method_23317(),
                client.field_1724.method_23323(0.5), client.field_1724.method_23321(), 0F);
    }

    /**
     * The SANDEVISTAN preset uses the single SANDY_ON cue at volume 2 and pitch 1; every other
     * preset layers two vanilla events.
     */
    private static void playActivationTransition(Field field) {
        if (field.preset == ATrainCustomizations.Preset.SANDEVISTAN) {
            playTransition(field.ownerUuid, field,
                    new SoundCue(ModSounds.SANDY_ON, 2F, 1F));
            return;
        }
        playTransition(field.ownerUuid, field,
                new SoundCue(net.minecraft.class_3417.field_38831, 0.72F, 1.65F),
                new SoundCue(net.minecraft.class_3417.field_14891, 0.82F, 1.8F));
    }

    private static void playDeactivationTransition(Field field) {
        if (field.preset == ATrainCustomizations.Preset.SANDEVISTAN) {
            playTransition(field.ownerUuid, field,
                    new SoundCue(ModSounds.SANDY_OFF, 2F, 1F));
            return;
        }
        playTransition(field.ownerUuid, field,
                new SoundCue(net.minecraft.class_3417.field_19198, 0.62F, 1.25F),
                new SoundCue(net.minecraft.class_3417.field_19344, 0.58F, 1.55F));
    }

    /**
     * Sounds are placed at the field's last synced center, not at the owner's live position. They
     * are recorded under the owner so the next transition or clear can stop these exact instances.
     */
    private static void playTransition(
            UUID ownerUuid, Field field, SoundCue... cues) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        stopTransition(ownerUuid);
        net.minecraft.class_243 position = new net.minecraft.class_243(
                field.centerX, field.centerY, field.centerZ);
        List<net.minecraft.class_1113> sounds = new ArrayList<>(cues.length);
        for (SoundCue cue : cues) {
            TransitionSound sound = new TransitionSound(
                    cue.event, position, cue.volume, cue.pitch);
            sounds.add(sound);
            client.method_1483().method_4873(sound);
        }
        TRANSITION_SOUNDS.put(ownerUuid, sounds);
    }

    /**
     * Removing the entry first means a second call for the same owner does nothing.
     */
    private static void stopTransition(UUID ownerUuid) {
        List<net.minecraft.class_1113> previous = TRANSITION_SOUNDS.remove(ownerUuid);
        if (previous == null) return;
        for (net.minecraft.class_1113 sound : previous) {
            net.minecraft.class_310.method_1551().method_1483().method_4870(sound);
        }
    }

    /**
     * Lets code elsewhere recognise sounds created here by their private type.
     */
    public static boolean isTransitionSound(net.minecraft.class_1113 sound) {
        return sound instanceof TransitionSound;
    }

    /**
     * Visuals missing from the packet are dropped. Existing ones only get new targets, so their
     * interpolation carries on, and new ones start at the received state with nothing to
     * interpolate from.
     */
    private static void applyVisualSnapshot(Map<UUID, TimeFieldVisualSnapshot> received) {
        FIELD_VISUALS.keySet().removeIf(sourceId -> !received.containsKey(sourceId));
        for (TimeFieldVisualSnapshot snapshot : received.values()) {
            TimeFieldVisual visual = FIELD_VISUALS.get(snapshot.sourceId);
            if (visual == null) FIELD_VISUALS.put(snapshot.sourceId, new TimeFieldVisual(snapshot));
            else visual.update(snapshot);
        }
    }

    /**
     * Each field claims every chunk its square footprint overlaps, height band ignored.
     * Math.nextDown keeps an edge that lands exactly on a border out of the next chunk: center x 8
     * with half size 8 covers chunk 0 only. Math.max keeps at least one chunk when half size is 0
     * and the center sits on a border: center 16 gives 1 and 0, so chunk 1.
     */
    private static void rebuildAffectedChunks() {
        AFFECTED_CHUNKS.clear();
        for (Field field : FIELDS.values()) {
            net.minecraft.class_243 center = fieldCenter(field, 0F);
            double halfSize = halfSize(field, 0F);
            int minimumChunkX = chunkCoordinate(center.field_1352 - halfSize);
            int maximumChunkX = Math.max(minimumChunkX,
                    chunkCoordinate(Math.nextDown(center.field_1352 + halfSize)));
            int minimumChunkZ = chunkCoordinate(center.field_1350 - halfSize);
            int maximumChunkZ = Math.max(minimumChunkZ,
                    chunkCoordinate(Math.nextDown(center.field_1350 + halfSize)));
            for (int x = minimumChunkX; x <= maximumChunkX; x++) {
                for (int z = minimumChunkZ; z <= maximumChunkZ; z++) {
                    long key = net.minecraft.class_1923.method_8331(x, z);
                    SandevistanManager.ChunkClock candidate = new SandevistanManager.ChunkClock(
                            field.slowdownPercent, field.originTick, field.sourceId);
                    SandevistanManager.ChunkClock current = AFFECTED_CHUNKS.get(key);
                    // && binds tighter than ||, so the tie test is one alternative, matching
                    // clockAt's rule.
                    if (current == null || candidate.slowdownPercent() > current.slowdownPercent()
                            || candidate.slowdownPercent() == current.slowdownPercent()
                            && candidate.sourceId().toString()
                            .compareTo(current.sourceId().toString()) < 0) {
                        AFFECTED_CHUNKS.put(key, candidate);
                    }
                }
            }
        }
    }

    /**
     * Transition sounds are stopped before the map is cleared, since afterwards their instances
     * can no longer be reached.
     */
    private static void clear() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        for (List<net.minecraft.class_1113> sounds : TRANSITION_SOUNDS.values()) {
            for (net.minecraft.class_1113 sound : sounds) client.method_1483().method_4870(sound);
        }
        TRANSITION_SOUNDS.clear();
        FIELDS.clear();
        FIELD_VISUALS.clear();
        AFFECTED_CHUNKS.clear();
        estimatedServerTick = 0L;
        globalVisualTime = 0D;
        localCooldownUntil = 0L;
        RENDER_STATES.clear();
        VISUAL_CLOCKS.clear();
    }

    // Per-chunk visual clocks run slower inside fields and are dropped 600 ticks after leaving one.
    private static void advanceVisualClocks() {
        // Existing clocks step first: a slowdown of 30 adds 0.7 per tick and 100 freezes the
        // clock. Clocks created next start at globalVisualTime and are not stepped until the
        // following tick. Chunks outside every field for over 600 ticks are then removed.
        for (Map.Entry<Long, SpatialClock> entry : VISUAL_CLOCKS.entrySet()) {
            int slowdown = AFFECTED_CHUNKS.containsKey(entry.getKey())
                    ? AFFECTED_CHUNKS.get(entry.getKey()).slowdownPercent() : 0;
            entry.getValue().time += 1D - slowdown / 100D;
            if (slowdown > 0) entry.getValue().lastAffectedTick = estimatedServerTick;
        }
        for (long key : AFFECTED_CHUNKS.keySet()) {
            VISUAL_CLOCKS.computeIfAbsent(key, ignored -> new SpatialClock(
                    globalVisualTime, estimatedServerTick));
        }
        VISUAL_CLOCKS.entrySet().removeIf(entry -> !AFFECTED_CHUNKS.containsKey(entry.getKey())
                && estimatedServerTick - entry.getValue().lastAffectedTick > 600L);
    }

    /**
     * Only dilated entities keep a state. A pulse tick shifts every value from current to
     * previous. A fully frozen entity, at 100 or more, only records position changes. A partially
     * slowed class_1309 keeps its state untouched between pulses, while other entities record
     * position. States for entities no longer dilated are dropped, so a returning entity starts
     * fresh with previous equal to current.
     */
    private static void captureRenderStates(net.minecraft.class_310 client) {
        if (client.field_1687 == null) {
            RENDER_STATES.clear();
            return;
        }
        Set<Integer> seen = new HashSet<>();
        for (net.minecraft.class_1297 entity : client.field_1687.method_18112()) {
            if (!isDilated(entity)) continue;
            seen.add(entity.method_5628());
            RenderState state = RENDER_STATES.computeIfAbsent(
                    entity.method_5628(), ignored -> new RenderState(entity));
            if (shouldAdvance(entity)) {
                state.captureBody(entity);
                continue;
            }
            if (slowdownPercentAt(entity) >= 100) {
                state.observePosition(entity);
                continue;
            }
            if (!(entity instanceof net.minecraft.class_1309)) state.observePosition(entity);
        }
        RENDER_STATES.keySet().removeIf(id -> !seen.contains(id));
    }

    /**
     * The pulse factor runs from 0.54 to 0.90, so alpha stays between 62 and 104, inside the 55 to
     * 150 clamp.
     */
    private static void renderTimeFields(WorldRenderContext context) {
        if (FIELD_VISUALS.isEmpty() || context.consumers() == null
                || context.matrixStack() == null) return;
        net.minecraft.class_4597 consumers = context.consumers();
        net.minecraft.class_1921 layer = net.minecraft.class_1921.method_49042();
        net.minecraft.class_4588 vertices = consumers.getBuffer(layer);
        org.joml.Matrix4f matrix = context.matrixStack().method_23760().method_23761();
        net.minecraft.class_243 camera = context.camera().method_19326();
        int minY = context.world().method_31607();
        int maxY = context.world().method_31600();
        float pulse = 0.72F + 0.18F * (float) Math.sin(
                (context.world().method_8510() + context.tickDelta()) * 0.18F);
        int alpha = Math.max(55, Math.min(150, Math.round(115F * pulse)));
        // When the consumers are a class_4597.class_4598, method_22994 is called for the layer
        // even if wall building throws.
        try {
            List<FieldShell> shells = new ArrayList<>();
            for (TimeFieldVisual visual : FIELD_VISUALS.values()) {
                net.minecraft.class_243 center = visual.center(context.tickDelta());
                double halfSize = visual.halfSize(context.tickDelta());
                // Fields with a near-zero half size are skipped, so a vanishing field draws
                // nothing.
                if (halfSize <= 0.001) continue;
                // Limited-height fields get four walls spanning center y plus and minus 8 and are
                // not merged with others. All other fields are merged into one outline spanning
                // the world's full height.
                if (visual.limitedHeight) {
                    double bottom = center.field_1351 - 8D;
                    double top = center.field_1351 + 8D;
                    drawWall(matrix, vertices, center.field_1352 - halfSize, center.field_1350 - halfSize,
                            center.field_1352 + halfSize, center.field_1350 - halfSize, bottom, top, camera, alpha);
                    drawWall(matrix, vertices, center.field_1352 + halfSize, center.field_1350 - halfSize,
                            center.field_1352 + halfSize, center.field_1350 + halfSize, bottom, top, camera, alpha);
                    drawWall(matrix, vertices, center.field_1352 + halfSize, center.field_1350 + halfSize,
                            center.field_1352 - halfSize, center.field_1350 + halfSize, bottom, top, camera, alpha);
                    drawWall(matrix, vertices, center.field_1352 - halfSize, center.field_1350 + halfSize,
                            center.field_1352 - halfSize, center.field_1350 - halfSize, bottom, top, camera, alpha);
                } else {
                    shells.add(new FieldShell(center.field_1352 - halfSize, center.field_1352 + halfSize,
                            center.field_1350 - halfSize, center.field_1350 + halfSize));
                }
            }
            for (FieldBoundary boundary : unionBoundary(shells)) {
                drawWall(matrix, vertices, boundary.x1, boundary.z1, boundary.x2, boundary.z2,
                        minY, maxY, camera, alpha);
            }
        } finally {
            if (consumers instanceof net.minecraft.class_4597.class_4598 immediate) {
                immediate.method_22994(layer);
            }
        }
    }

    /**
     * Square footprint of one full-height field, fed to unionBoundary.
     */
    @Environment(EnvType.CLIENT)
    private record FieldShell(double minX, double maxX, double minZ, double maxZ) {
    }

    /**
     * One wall segment, from (x1, z1) to (x2, z2).
     */
    @Environment(EnvType.CLIENT)
    private record FieldBoundary(double x1, double z1, double x2, double z2) {
    }

    // Outline of the union of axis-aligned squares: rasterize onto a compressed grid and keep exposed cell edges.
    private static List<FieldBoundary> unionBoundary(List<FieldShell> shells) {
        // The early return also stops the grid below from being sized with -1, which would throw.
        if (shells.isEmpty()) return List.of();
        List<Double> xValues = new ArrayList<>(shells.size() * 2);
        List<Double> zValues = new ArrayList<>(shells.size() * 2);
        for (FieldShell shell : shells) {
            xValues.add(shell.minX);
            xValues.add(shell.maxX);
            zValues.add(shell.minZ);
            zValues.add(shell.maxZ);
        }
        // Distinct, sorted values let binarySearch return exact indices; every shell's own edges
        // are in these lists, so no search misses.
        xValues = xValues.stream().distinct().sorted().toList();
        zValues = zValues.stream().distinct().sorted().toList();

        // Cell (i, j) spans xValues i to i+1 and zValues j to j+1. Squares [0,10]x[0,10] and
        // [5,15]x[5,15] give edges 0, 5, 10 and 15 on each axis, so a 3 by 3 grid.
        boolean[][] occupied = new boolean[xValues.size() - 1][zValues.size() - 1];
        for (FieldShell shell : shells) {
            int minimumX = java.util.Collections.binarySearch(xValues, shell.minX);
            int maximumX = java.util.Collections.binarySearch(xValues, shell.maxX);
            int minimumZ = java.util.Collections.binarySearch(zValues, shell.minZ);
            int maximumZ = java.util.Collections.binarySearch(zValues, shell.maxZ);
            for (int x = minimumX; x < maximumX; x++) {
                for (int z = minimumZ; z < maximumZ; z++) occupied[x][z] = true;
            }
        }

        // An edge is kept only where the neighbouring cell is empty or off the grid, so shared
        // inner edges vanish; long straight sides come out as one segment per cell.
        List<FieldBoundary> boundaries = new ArrayList<>();
        for (int x = 0; x < occupied.length; x++) {
            for (int z = 0; z < occupied[x].length; z++) {
                if (!occupied[x][z]) continue;
                double minX = xValues.get(x);
                double maxX = xValues.get(x + 1);
                double minZ = zValues.get(z);
                double maxZ = zValues.get(z + 1);
                // Each cell's four edges run min-x to min-z to max-x to max-z to min-x around it,
                // the same order as the limited-height walls, so all segments share one winding.
                if (x == 0 || !occupied[x - 1][z]) {
                    boundaries.add(new FieldBoundary(minX, maxZ, minX, minZ));
                }
                if (x == occupied.length - 1 || !occupied[x + 1][z]) {
                    boundaries.add(new FieldBoundary(maxX, minZ, maxX, maxZ));
                }
                if (z == 0 || !occupied[x][z - 1]) {
                    boundaries.add(new FieldBoundary(minX, minZ, maxX, minZ));
                }
                if (z == occupied[x].length - 1 || !occupied[x][z + 1]) {
                    boundaries.add(new FieldBoundary(maxX, maxZ, minX, maxZ));
                }
            }
        }
        return boundaries;
    }

    /**
     * Coordinates are made camera-relative while still doubles and only then cast to float,
     * keeping precision far from the origin. The two bottom vertices and the two top vertices use
     * different colours, with one alpha for all four.
     */
    private static void drawWall(org.joml.Matrix4f matrix, net.minecraft.class_4588 vertices,
            double x1, double z1, double x2, double z2, double minY, double maxY,
            net.minecraft.class_243 camera, int alpha) {
        float ax = (float) (x1 - camera.field_1352), az = (float) (z1 - camera.field_1350);
        float bx = (float) (x2 - camera.field_1352), bz = (float) (z2 - camera.field_1350);
        float bottom = (float) (minY - camera.field_1351), top = (float) (maxY - camera.field_1351);
        vertices.method_22918(matrix, ax, bottom, az).method_1336(45, 232, 190, alpha).method_1344();
        vertices.method_22918(matrix, bx, bottom, bz).method_1336(45, 232, 190, alpha).method_1344();
        vertices.method_22918(matrix, bx, top, bz).method_1336(150, 250, 220, alpha).method_1344();
        vertices.method_22918(matrix, ax, top, az).method_1336(150, 250, 220, alpha).method_1344();
    }

    /**
     * type holds a FieldType ordinal and slowdownPercent an unsigned byte (0 to 255);
     * localRemainingTicks treats an expiresAt of zero or less as having no expiry.
     */
    @Environment(EnvType.CLIENT)
    private record Field(UUID sourceId, int type, UUID ownerUuid, double centerX, double centerY, double centerZ,
                         double radius, boolean limitedHeight, int slowdownPercent, long originTick, long expiresAt,
                         ATrainCustomizations.Preset preset) {
    }

    /**
     * ownerEntityId is -1 for player visuals, so center falls back to interpolation.
     */
    @Environment(EnvType.CLIENT)
    private record TimeFieldVisualSnapshot(UUID sourceId, UUID ownerId, int ownerEntityId, int type,
                                            double centerX, double centerY, double centerZ,
                                            double radius, boolean limitedHeight,
                                            ATrainCustomizations.Preset preset) {
    }

    /**
     * Fixed-position sound whose settings are set once in the constructor; the private type is how
     * isTransitionSound recognises it.
     */
    @Environment(EnvType.CLIENT)
    private static final class TransitionSound extends net.minecraft.class_1102 {
        private TransitionSound(net.minecraft.class_3414 event, net.minecraft.class_243 position,
                float volume, float pitch) {
            super(event, net.minecraft.class_3419.field_15248,
                    net.minecraft.class_5819.method_43047());
            field_5442 = volume;
            field_5441 = pitch;
            field_5439 = position.field_1352;
            field_5450 = position.field_1351;
            field_5449 = position.field_1350;
            field_5440 = net.minecraft.class_1113.class_1114.field_5476;
            field_18936 = false;
            field_5446 = false;
        }
    }

    @Environment(EnvType.CLIENT)
    private record SoundCue(net.minecraft.class_3414 event, float volume, float pitch) {
    }

    /**
     * Keeps three stages: previous, current and target, the last from the latest packet. Each tick
     * moves current into previous and jumps current to target, so drawing interpolates one tick
     * behind the packets. ageTicks times the growth of non-sandevistan outlines.
     */
    @Environment(EnvType.CLIENT)
    private static final class TimeFieldVisual {
        private double previousCenterX;
        private double previousCenterY;
        private double previousCenterZ;
        private double centerX;
        private double centerY;
        private double centerZ;
        private double targetCenterX;
        private double targetCenterY;
        private double targetCenterZ;
        private double previousRadius;
        private double radius;
        private double targetRadius;
        private int ownerEntityId;
        private int type;
        private ATrainCustomizations.Preset preset;
        private boolean limitedHeight;
        private int ageTicks;

        private TimeFieldVisual(TimeFieldVisualSnapshot snapshot) {
            this.ownerEntityId = snapshot.ownerEntityId;
            this.type = snapshot.type;
            this.preset = snapshot.preset;
            this.limitedHeight = snapshot.limitedHeight;
            this.previousCenterX = this.centerX = this.targetCenterX = snapshot.centerX;
            this.previousCenterY = this.centerY = this.targetCenterY = snapshot.centerY;
            this.previousCenterZ = this.centerZ = this.targetCenterZ = snapshot.centerZ;
            // A negative radius is clamped to 0 in all three stages, so the first frame draws
            // without interpolation.
            this.previousRadius = this.radius = this.targetRadius = Math.max(0D, snapshot.radius);
        }

        /**
         * ageTicks and the previous and current stages are left alone, so growth and interpolation
         * continue across packets.
         */
        private void update(TimeFieldVisualSnapshot snapshot) {
            this.ownerEntityId = snapshot.ownerEntityId;
            this.type = snapshot.type;
            this.preset = snapshot.preset;
            this.limitedHeight = snapshot.limitedHeight;
            this.targetCenterX = snapshot.centerX;
            this.targetCenterY = snapshot.centerY;
            this.targetCenterZ = snapshot.centerZ;
            this.targetRadius = Math.max(0D, snapshot.radius);
        }

        private void tick() {
            this.previousCenterX = centerX;
            this.previousCenterY = centerY;
            this.previousCenterZ = centerZ;
            this.previousRadius = radius;
            centerX = targetCenterX;
            centerY = targetCenterY;
            centerZ = targetCenterZ;
            radius = targetRadius;
            ageTicks++;
        }

        /**
         * Follows the owner entity by id when it is positive and loaded, raised by half its
         * method_17682. Otherwise it interpolates between the previous and current centers.
         */
        private net.minecraft.class_243 center(float tickDelta) {
            net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
            if (ownerEntityId >= 0 && client.field_1687 != null) {
                net.minecraft.class_1297 owner = client.field_1687.method_8469(ownerEntityId);
                if (owner != null) {
                    net.minecraft.class_243 position = owner.method_30950(tickDelta);
                    return new net.minecraft.class_243(position.field_1352,
                            position.field_1351 + owner.method_17682() * 0.5, position.field_1350);
                }
            }
            return new net.minecraft.class_243(
                    net.minecraft.class_3532.method_16436(tickDelta, previousCenterX, centerX),
                    net.minecraft.class_3532.method_16436(tickDelta, previousCenterY, centerY),
                    net.minecraft.class_3532.method_16436(tickDelta, previousCenterZ, centerZ));
        }

        /**
         * The age since this visual was created stands in for the tick, with origin 0, so outline
         * growth is timed from first receipt rather than from the server's origin tick.
         */
        private double halfSize(float tickDelta) {
            double interpolatedRadius = net.minecraft.class_3532.method_16436(
                    tickDelta, previousRadius, radius);
            if (type == SandevistanManager.FieldType.SANDEVISTAN.ordinal()) {
                return interpolatedRadius;
            }
            return SandevistanFieldGeometry.halfSize(
                    ageTicks, tickDelta, 0L, interpolatedRadius, true);
        }
    }

    /**
     * Animation fields carry both current and previous values for limb speed, hand swing and
     * leaning, so renderers can interpolate those themselves.
     */
    @Environment(EnvType.CLIENT)
    public record RenderSample(net.minecraft.class_243 position, float yaw, float bodyYaw,
                                float headYaw, float pitch, net.minecraft.class_4050 pose,
                                float animationAge, float limbPosition, float limbSpeed,
                                float handSwingProgress, float leaningPitch, boolean handSwinging,
                                boolean sneaking, boolean sprinting, boolean swimming,
                                boolean usingItem, net.minecraft.class_1268 activeHand,
                                int itemUseTimeLeft, float previousLimbSpeed,
                                float previousHandSwingProgress, float previousLeaningPitch) {
    }

    /**
     * Previous and current pairs for each value. sample interpolates only position, yaw, body yaw,
     * head yaw and pitch; every other value is returned at its current stage.
     */
    @Environment(EnvType.CLIENT)
    private static final class RenderState {
        private net.minecraft.class_243 previousPosition;
        private net.minecraft.class_243 currentPosition;
        private float previousYaw;
        private float currentYaw;
        private float previousBodyYaw;
        private float currentBodyYaw;
        private float previousHeadYaw;
        private float currentHeadYaw;
        private float previousPitch;
        private float currentPitch;
        private net.minecraft.class_4050 previousPose;
        private net.minecraft.class_4050 currentPose;
        private float previousAnimationAge;
        private float currentAnimationAge;
        private float previousLimbPosition;
        private float currentLimbPosition;
        private float previousLimbSpeed;
        private float currentLimbSpeed;
        private float previousHandSwingProgress;
        private float currentHandSwingProgress;
        private float previousLeaningPitch;
        private float currentLeaningPitch;
        private boolean previousHandSwinging;
        private boolean currentHandSwinging;
        private boolean previousSneaking;
        private boolean currentSneaking;
        private boolean previousSprinting;
        private boolean currentSprinting;
        private boolean previousSwimming;
        private boolean currentSwimming;
        private boolean previousUsingItem;
        private boolean currentUsingItem;
        private net.minecraft.class_1268 previousActiveHand;
        private net.minecraft.class_1268 currentActiveHand;
        private int previousItemUseTimeLeft;
        private int currentItemUseTimeLeft;

        private RenderState(net.minecraft.class_1297 entity) {
            // Previous starts equal to current, so until the next capture the sample is the same
            // for any progress.
            previousPosition = currentPosition = entity.method_19538();
            previousYaw = currentYaw = entity.method_36454();
            previousBodyYaw = currentBodyYaw = bodyYaw(entity);
            currentHeadYaw = entity instanceof net.minecraft.class_1309 living
                    ? living.field_6241 : entity.method_36454();
            previousHeadYaw = currentHeadYaw;
            previousPitch = currentPitch = entity.method_36455();
            previousPose = currentPose = pose(entity);
            previousAnimationAge = currentAnimationAge = entity.field_6012;
            previousLimbPosition = currentLimbPosition = limbPosition(entity);
            previousLimbSpeed = currentLimbSpeed = limbSpeed(entity);
            previousHandSwingProgress = currentHandSwingProgress = handSwingProgress(entity);
            previousLeaningPitch = currentLeaningPitch = leaningPitch(entity);
            previousHandSwinging = currentHandSwinging = handSwinging(entity);
            previousSneaking = currentSneaking = entity.method_5715();
            previousSprinting = currentSprinting = entity.method_5624();
            previousSwimming = currentSwimming = entity.method_5681();
            previousUsingItem = currentUsingItem = usingItem(entity);
            previousActiveHand = currentActiveHand = activeHand(entity);
            previousItemUseTimeLeft = currentItemUseTimeLeft = itemUseTimeLeft(entity);
        }

        /**
         * Shifts every current value into previous and reads new ones from the entity; called only
         * on pulse ticks, so one interpolation step spans the whole slowed interval.
         */
        private void captureBody(net.minecraft.class_1297 entity) {
            net.minecraft.class_243 nextPosition = entity.method_19538();
            // Large jumps (teleports) snap instead of interpolating.
            previousPosition = currentPosition.method_1025(nextPosition) > 4096D
                    ? nextPosition : currentPosition;
            currentPosition = nextPosition;
            previousYaw = currentYaw;
            currentYaw = entity.method_36454();
            previousBodyYaw = currentBodyYaw;
            currentBodyYaw = bodyYaw(entity);
            previousHeadYaw = currentHeadYaw;
            currentHeadYaw = entity instanceof net.minecraft.class_1309 living
                    ? living.field_6241 : entity.method_36454();
            previousPitch = currentPitch;
            currentPitch = entity.method_36455();
            previousPose = currentPose;
            currentPose = pose(entity);
            previousAnimationAge = currentAnimationAge;
            currentAnimationAge = entity.field_6012;
            previousLimbPosition = currentLimbPosition;
            currentLimbPosition = limbPosition(entity);
            previousLimbSpeed = currentLimbSpeed;
            currentLimbSpeed = limbSpeed(entity);
            previousHandSwingProgress = currentHandSwingProgress;
            currentHandSwingProgress = handSwingProgress(entity);
            previousLeaningPitch = currentLeaningPitch;
            currentLeaningPitch = leaningPitch(entity);
            previousHandSwinging = currentHandSwinging;
            currentHandSwinging = handSwinging(entity);
            previousSneaking = currentSneaking;
            currentSneaking = entity.method_5715();
            previousSprinting = currentSprinting;
            currentSprinting = entity.method_5624();
            previousSwimming = currentSwimming;
            currentSwimming = entity.method_5681();
            previousUsingItem = currentUsingItem;
            currentUsingItem = usingItem(entity);
            previousActiveHand = currentActiveHand;
            currentActiveHand = activeHand(entity);
            previousItemUseTimeLeft = currentItemUseTimeLeft;
            currentItemUseTimeLeft = itemUseTimeLeft(entity);
        }

        /**
         * Moves below 1.0E-8 are ignored. When method_1025 exceeds 4096, previous jumps to the new
         * position as in captureBody. Rotation and animation stay frozen.
         */
        private void observePosition(net.minecraft.class_1297 entity) {
            net.minecraft.class_243 nextPosition = entity.method_19538();
            if (currentPosition.method_1025(nextPosition) < 1.0E-8) return;
            previousPosition = currentPosition.method_1025(nextPosition) > 4096D
                    ? nextPosition : currentPosition;
            currentPosition = nextPosition;
        }

        /**
         * Position uses method_35590; the three yaws use method_17821 and pitch uses method_16439,
         * each with progress.
         */
        private RenderSample sample(float progress, float headProgress) {
            return new RenderSample(
                    previousPosition.method_35590(currentPosition, progress),
                    net.minecraft.class_3532.method_17821(progress, previousYaw, currentYaw),
                    net.minecraft.class_3532.method_17821(progress, previousBodyYaw, currentBodyYaw),
                    net.minecraft.class_3532.method_17821(progress, previousHeadYaw, currentHeadYaw),
                    net.minecraft.class_3532.method_16439(progress, previousPitch, currentPitch),
                    currentPose, currentAnimationAge, currentLimbPosition,
                    currentLimbSpeed, currentHandSwingProgress, currentLeaningPitch,
                    currentHandSwinging, currentSneaking, currentSprinting,
                    currentSwimming, currentUsingItem, currentActiveHand,
                    currentItemUseTimeLeft, previousLimbSpeed, previousHandSwingProgress,
                    previousLeaningPitch);
        }

        /**
         * Non-class_1309 entities fall back to their plain yaw, as in liveSample.
         */
        private static float bodyYaw(net.minecraft.class_1297 entity) {
            return entity instanceof net.minecraft.class_1309 living
                    ? living.field_6283 : entity.method_36454();
        }

        private static net.minecraft.class_4050 pose(net.minecraft.class_1297 entity) {
            return entity instanceof net.minecraft.class_1309 living
                    ? living.method_18376() : net.minecraft.class_4050.field_18076;
        }

        private static float limbPosition(net.minecraft.class_1297 entity) {
            return entity instanceof net.minecraft.class_1309 living
                    ? ((LimbAnimatorAccessor) living.field_42108).compoundv$getPosition() : 0F;
        }

        private static float limbSpeed(net.minecraft.class_1297 entity) {
            return entity instanceof net.minecraft.class_1309 living
                    ? ((LimbAnimatorAccessor) living.field_42108).compoundv$getSpeed() : 0F;
        }

        private static float handSwingProgress(net.minecraft.class_1297 entity) {
            return entity instanceof net.minecraft.class_1309 living
                    ? ((LivingEntityAfterimageAccessor) living)
                    .compoundv$getHandSwingProgress() : 0F;
        }

        private static float leaningPitch(net.minecraft.class_1297 entity) {
            return entity instanceof net.minecraft.class_1309 living
                    ? ((LivingEntityAfterimageAccessor) living)
                    .compoundv$getLeaningPitch() : 0F;
        }

        private static boolean handSwinging(net.minecraft.class_1297 entity) {
            return entity instanceof net.minecraft.class_1309 living && living.field_6252;
        }

        private static boolean usingItem(net.minecraft.class_1297 entity) {
            return entity instanceof net.minecraft.class_1309 living && living.method_6115();
        }

        private static net.minecraft.class_1268 activeHand(net.minecraft.class_1297 entity) {
            return entity instanceof net.minecraft.class_1309 living
                    ? living.method_6058() : net.minecraft.class_1268.field_5808;
        }

        private static int itemUseTimeLeft(net.minecraft.class_1297 entity) {
            return entity instanceof net.minecraft.class_1309 living
                    ? living.method_6014() : 0;
        }
    }

    /**
     * Mutable so advanceVisualClocks can update time and lastAffectedTick in place through the map
     * entries.
     */
    @Environment(EnvType.CLIENT)
    private static final class SpatialClock {
        private double time;
        private long lastAffectedTick;

        private SpatialClock(double time, long serverTick) {
            this.time = time;
            this.lastAffectedTick = serverTick;
        }
    }
}
