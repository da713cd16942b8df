/*
 * Tracks time-dilation fields on the server: Sandevistan fields centred on a player or a
 * class_1308 owner, and testing-clock fields tied to a clock item a player carries. Every field
 * sits in ACTIVE_FIELDS under its source id, next to owner-to-source maps, cooldown deadlines and
 * toxicity schedules, all static state shared by every call and cleared when the server stops.
 * Activation adds a field, applies owner boosts and rebuilds that world's chunk map. The
 * end-of-tick pass recentres fields, charges energy or toxicity and drops fields whose owners fail
 * checks, then rebuilds and broadcasts the changed worlds. Queries answer slowdown, immunity and
 * whether something should advance, either from the coarse chunk map or by exact containment
 * against each field.
 */
package lorvalin.compoundv.speed;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.item.TestingClockItem;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobVSystemManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class SandevistanManager {
    public static final int SANDEVISTAN_DURATION_TICKS = Integer.MAX_VALUE;
    /**
     * Ticks after a class_1308 owner's field ends before canStart allows another start;
     * startCooldown is only reached for such owners, so players never get a cooldown entry.
     */
    public static final int SANDEVISTAN_COOLDOWN_TICKS = 60;
    /**
     * Lifetime cap for fields owned by a class_1308, checked in tick against serverTicks minus the
     * field's origin tick; at exactly 100 ticks the field is removed.
     */
    public static final int MOB_SANDEVISTAN_DURATION_TICKS = 100;
    /**
     * Blocks between a mob owner and its locked target; canStart compares the squared distance
     * with this value squared, 100.
     */
    private static final double MOB_ACTIVATION_RANGE = 10.0;
    /**
     * When a field has limitedHeight, positions more than this many blocks above or below its
     * centerY are outside it: centerY + 9 misses, centerY - 8 still hits.
     */
    private static final double UNDERGROUND_MOB_FIELD_HALF_HEIGHT = 8.0;
    private static final int SANDEVISTAN_FAILURE_SOUND_COOLDOWN_TICKS = 10;
    /**
     * Mob drain per second; tickSandevistanEnergy divides the sum by 20 each tick, so an idle
     * owner pays 0.05 and a moving one 0.25 per tick before MobVSystemManager adjusts the amount.
     */
    private static final double SANDEVISTAN_IDLE_DRAIN_PER_SECOND = 1.0;
    private static final double SANDEVISTAN_MOVING_DRAIN_PER_SECOND = 4.0;
    /**
     * Added once when a player activates, and only while sandevistanToxicity is on.
     */
    private static final double PLAYER_ACTIVATION_TOXICITY = 1.0;
    /**
     * Each once-a-second dose starts at 0.5, grows by 0.1 per active second and is capped at 5.0,
     * which is reached after 45 seconds.
     */
    private static final double PLAYER_INITIAL_TOXICITY_PER_SECOND = 0.5;
    private static final double PLAYER_TOXICITY_RAMP_PER_SECOND = 0.1;
    private static final double PLAYER_MAXIMUM_TOXICITY_PER_SECOND = 5.0;
    /**
     * Compared with method_1027 of the owner's velocity; anything above it counts as moving, which
     * matches a threshold of 0.01 before squaring.
     */
    private static final double MOVEMENT_EPSILON_SQUARED = 0.0001;
    /**
     * Fixed modifier ids let setModifier find and replace its own modifier each tick instead of
     * stacking new ones, and let removeOwnerBoosts remove exactly these.
     */
    private static final UUID OWNER_MOVEMENT_SPEED_ID = UUID.fromString("62929b20-264d-4da5-9475-42071d27c133");
    private static final UUID MOB_ATTACK_SPEED_ID = UUID.fromString("73557dab-b376-4489-87f4-81c33730396f");
    /**
     * Amounts handed to setModifier: movement for every owner, attacks only for class_1308 owners.
     */
    private static final double OWNER_MOVEMENT_SPEED_BONUS = 1.2;
    private static final double MOB_ATTACK_SPEED_BONUS = 1.0;
    /**
     * Every live field keyed by source id: a player's Sandevistan uses the player's own id, a
     * class_1308's uses a name-based id derived from its id, and a testing clock uses the clock's
     * id.
     */
    private static final Map<UUID, TimeField> ACTIVE_FIELDS = new HashMap<>();
    /**
     * Owner id to Sandevistan source id; an owner counts as active only when this mapping and the
     * matching ACTIVE_FIELDS entry both exist.
     */
    private static final Map<UUID, UUID> SANDEVISTAN_FIELDS_BY_OWNER = new HashMap<>();
    /**
     * Cooldown deadlines in serverTicks; cooldownUntil drops an entry once its deadline has
     * passed.
     */
    private static final Map<UUID, Long> SANDEVISTAN_COOLDOWN_UNTIL = new HashMap<>();
    /**
     * Failure-message deadlines per player, measured in the player's world method_8510 value, not
     * in serverTicks.
     */
    private static final Map<UUID, Long> SANDEVISTAN_FAILURE_SOUND_UNTIL = new HashMap<>();
    /**
     * serverTicks value at which each player's next toxicity dose falls due.
     */
    private static final Map<UUID, Long> PLAYER_NEXT_TOXICITY_TICK = new HashMap<>();
    /**
     * Player id to the id of the one testing clock field that player runs.
     */
    private static final Map<UUID, UUID> TEST_CLOCK_FIELDS_BY_OWNER = new HashMap<>();
    /**
     * Per world, packed chunk position to the strongest clock touching that chunk; rebuild
     * replaces a world's map whole and never edits it in place.
     */
    private static final Map<class_5321<class_1937>, Map<Long, ChunkClock>> AFFECTED_CHUNKS = new HashMap<>();
    /**
     * Incremented at the start of every server tick; field origins, cooldowns and toxicity
     * schedules are all measured against it, and it goes back to 0 when the server stops.
     */
    private static long serverTicks;
    /**
     * Guards register so its callbacks are added only once.
     */
    private static boolean registered;

    private SandevistanManager() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        // The counter advances before anything else in the tick, so every check in this tick,
        // including the end-of-tick pass, sees the new value; pending movement is flushed for
        // connections implementing SandevistanMovementAccess before the packet queue ticks.
        ServerTickEvents.START_SERVER_TICK.register(server -> {
            serverTicks++;
            for (class_3222 player : server.method_3760().method_14571()) {
                var connection = player.field_13987;
                if (connection instanceof SandevistanMovementAccess movementAccess) {
                    movementAccess.compoundv$flushPendingMovement();
                }
            }
            SandevistanPacketQueue.tick(server);
        });
        // Field upkeep in tick runs after the rest of the server tick.
        ServerTickEvents.END_SERVER_TICK.register(SandevistanManager::tick);
        // The snapshot is deferred through server.execute rather than sent inside the join
        // callback itself.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> SandevistanNetworking.sendSnapshot(handler.field_14140)));
        // A disconnect drops the player's queued packets and ends both its Sandevistan field and
        // any testing clock field it owns.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            SandevistanPacketQueue.clear(handler.field_14140.method_5667());
            deactivateAll(handler.field_14140);
        });
        // Changing worlds ends only the Sandevistan field; a testing clock field is carried along
        // by tick, which recentres it on the player in the new world.
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
            deactivate(player);
            SandevistanNetworking.sendSnapshot(player);
        });
        // All static state is reset so deadlines and schedules counted in the old serverTicks
        // never carry into a later server run in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            ACTIVE_FIELDS.clear();
            SANDEVISTAN_FIELDS_BY_OWNER.clear();
            SANDEVISTAN_COOLDOWN_UNTIL.clear();
            SANDEVISTAN_FAILURE_SOUND_UNTIL.clear();
            PLAYER_NEXT_TOXICITY_TICK.clear();
            TEST_CLOCK_FIELDS_BY_OWNER.clear();
            AFFECTED_CHUNKS.clear();
            serverTicks = 0;
        });
    }

    /**
     * Returns the new state: false after switching an active field off, true after switching one
     * on.
     */
    public static boolean toggle(class_3222 player) {
        if (isActive(player)) {
            deactivate(player);
            return false;
        }

        activate(player);
        return true;
    }

    /**
     * Activates with no check of power, energy or cooldown; callers decide whether the player may
     * start.
     */
    public static void activate(class_3222 player) {
        // The player's own id is the source id, so activating again replaces the earlier field
        // instead of adding a second one.
        UUID sourceId = player.method_5667();
        SuperSpeedConfig config = SuperSpeedConfig.current();
        TimeField field = new TimeField(
                sourceId,
                FieldType.SANDEVISTAN,
                player.method_5667(),
                player.method_51469().method_27983(),
                player.method_23317(),
                player.method_23323(0.5D),
                player.method_23321(),
                config.sandevistanFieldRadius,
                config.sandevistanSlowdownPercent,
                serverTicks,
                false,
                ATrainCustomizations.selectedPreset(player)
        );
        TimeField previous = ACTIVE_FIELDS.put(sourceId, field);
        SANDEVISTAN_FIELDS_BY_OWNER.put(player.method_5667(), sourceId);
        // The first toxicity dose falls 20 ticks after activation; the one-off activation toxicity
        // below is separate from it.
        PLAYER_NEXT_TOXICITY_TICK.put(player.method_5667(), serverTicks + 20L);
        if (config.sandevistanToxicity) {
            VSystemManager.addTemporaryToxicity(player, PLAYER_ACTIVATION_TOXICITY);
        }

        // Normal super speed is suspended before the Sandevistan boosts go on.
        SuperSpeedManager.suspendForSandevistan(player);
        maintainOwnerBoosts(player);

        // Both the replaced field's world and the new one are rebuilt, since the replaced field
        // may sit in another world; rebuild ignores null.
        rebuild(previous == null ? null : previous.worldKey());
        rebuild(field.worldKey());
        // The old world gets its own broadcast only when it differs from the new one, whose
        // snapshot is sent below.
        if (previous != null && !previous.worldKey().equals(field.worldKey())) {
            broadcast(previous.worldKey(), player.method_5682());
        }
        SandevistanNetworking.broadcastSnapshot(player.method_51469());
    }

    /**
     * Every condition must hold for a class_1308 owner: a living target in the same world, the
     * caster alive with SUPER_SPEED, no active field, no cooldown, energy left, and the target
     * within 10 blocks.
     */
    public static boolean canStart(PowerCaster caster) {
        if (caster == null || !(caster.entity() instanceof class_1308 owner)) {
            return false;
        }

        class_1309 target = caster.lockedTarget();
        return target != null
                && target.method_5805()
                && target.method_37908() == owner.method_37908()
                && caster.alive()
                && caster.has(ModPowers.SUPER_SPEED)
                && !isActive(caster.entity())
                && !isOnCooldown(caster)
                && hasSandevistanEnergy(caster.entity())
                && owner.method_5858(target) <= MOB_ACTIVATION_RANGE * MOB_ACTIVATION_RANGE;
    }

    public static boolean start(PowerCaster caster) {
        if (!canStart(caster)) {
            return false;
        }

        class_1309 owner = caster.entity();
        SuperSpeedConfig config = SuperSpeedConfig.current();
        // A name-based UUID from a fixed prefix plus the owner id, so the same owner always maps
        // to the same source id and a restart overwrites its earlier entry.
        UUID sourceId = UUID.nameUUIDFromBytes(
                ("compoundv:sandevistan:" + owner.method_5667()).getBytes(StandardCharsets.UTF_8)
        );
        // Mob fields use half the configured radius, are height-limited when
        // hasNormalMobFieldHeight fails, and always use the DEFAULT preset.
        TimeField field = new TimeField(
                sourceId,
                FieldType.SANDEVISTAN,
                owner.method_5667(),
                owner.method_37908().method_27983(),
                owner.method_23317(),
                owner.method_23323(0.5D),
                owner.method_23321(),
                mobFieldRadius(config),
                config.sandevistanSlowdownPercent,
                serverTicks,
                !hasNormalMobFieldHeight(owner),
                ATrainCustomizations.Preset.DEFAULT
        );
        TimeField previous = ACTIVE_FIELDS.put(sourceId, field);
        SANDEVISTAN_FIELDS_BY_OWNER.put(owner.method_5667(), sourceId);
        SuperSpeedManager.suspendForSandevistan(owner);
        maintainOwnerBoosts(owner);
        rebuild(previous == null ? null : previous.worldKey());
        rebuild(field.worldKey());
        // Unlike activate, no toxicity is scheduled here; mob owners pay through the per-tick
        // drain in tickSandevistanEnergy instead.
        SandevistanNetworking.broadcastSnapshot((class_3218) owner.method_37908());
        return true;
    }

    public static void deactivate(class_3222 player) {
        deactivateOwner(player);
    }

    public static void deactivate(PowerCaster caster) {
        if (caster != null) {
            deactivateOwner(caster.entity());
        }
    }

    /**
     * Shared by both deactivate overloads. The mapping and field are removed first, and movement
     * cleanup runs even when no field is found, so leftover boosts are still cleared.
     */
    private static void deactivateOwner(class_1309 owner) {
        if (owner == null) {
            return;
        }
        PLAYER_NEXT_TOXICITY_TICK.remove(owner.method_5667());
        UUID sourceId = SANDEVISTAN_FIELDS_BY_OWNER.remove(owner.method_5667());
        TimeField removed = sourceId == null ? null : ACTIVE_FIELDS.remove(sourceId);
        cleanupOwnerMovement(owner);
        if (removed == null) {
            return;
        }

        // Only class_1308 owners get a cooldown.
        if (owner instanceof class_1308) {
            startCooldown(owner.method_5667());
        }
        rebuild(removed.worldKey());
        // When method_8503 returns null the chunk map is still rebuilt, but no snapshot is sent.
        if (owner.method_37908().method_8503() != null) {
            broadcast(removed.worldKey(), owner.method_37908().method_8503());
        }
    }

    /**
     * Boosts are removed for every owner; class_1308 owners also keep speed suppressed, have their
     * Sandevistan mob state cleared and lose horizontal momentum.
     */
    private static void cleanupOwnerMovement(class_1309 owner) {
        removeOwnerBoosts(owner);
        if (owner instanceof class_1308 mob) {
            SuperSpeedManager.keepSandevistanSpeedSuppressed(mob);
            SuperSpeedManager.clearSandevistanMobState(mob);
            // Bleed off most of the horizontal momentum when the field ends
            class_243 velocity = mob.method_18798();
            // Example: velocity (1.0, -0.2, 0.4) becomes (0.35, -0.2, 0.14); vertical motion is
            // left as it was.
            mob.method_18800(
                    velocity.field_1352 * 0.35D,
                    velocity.field_1351,
                    velocity.field_1350 * 0.35D
            );
            mob.field_6037 = true;
            return;
        }

    }

    /**
     * Called on activation and again every tick while the field lasts, which is what keeps the
     * 10-tick effect from running out; setModifier makes the repeat calls cheap when the amount is
     * unchanged.
     */
    private static void maintainOwnerBoosts(class_1309 owner) {
        if (owner == null) {
            return;
        }

        owner.method_49477((float) SuperSpeedConfig.current().sprintStepHeight);
        owner.method_6092(new class_1293(class_1294.field_5913, 10, 3, false, false, true));
        setModifier(
                owner.method_5996(class_5134.field_23719),
                OWNER_MOVEMENT_SPEED_ID,
                "A-Train Sandevistan movement",
                OWNER_MOVEMENT_SPEED_BONUS
        );
        if (owner instanceof class_1308 mob) {
            setModifier(
                    mob.method_5996(class_5134.field_23723),
                    MOB_ATTACK_SPEED_ID,
                    "A-Train Sandevistan attacks",
                    MOB_ATTACK_SPEED_BONUS
            );
        }
    }

    /**
     * Does nothing when a modifier with this id already has the same amount; otherwise the old one
     * is removed before the new one is added, so the attribute never holds two with this id. Only
     * the amount is compared, not the name or operation. A null attribute is ignored.
     */
    private static void setModifier(class_1324 attribute, UUID id, String name, double value) {
        if (attribute == null) {
            return;
        }
        class_1322 current = attribute.method_6199(id);
        if (current != null && current.method_6186() == value) {
            return;
        }
        if (current != null) {
            attribute.method_6200(id);
        }
        attribute.method_26835(new class_1322(
                id,
                name,
                value,
                class_1322.class_1323.field_6331
        ));
    }

    /**
     * Removal is by the fixed ids, so any other modifiers on the same attributes stay in place.
     */
    private static void removeOwnerBoosts(class_1309 owner) {
        if (owner == null) {
            return;
        }
        class_1324 movement = owner.method_5996(class_5134.field_23719);
        if (movement != null) {
            movement.method_6200(OWNER_MOVEMENT_SPEED_ID);
        }
        if (owner instanceof class_1308 mob) {
            class_1324 attacks = mob.method_5996(class_5134.field_23723);
            if (attacks != null) {
                attacks.method_6200(MOB_ATTACK_SPEED_ID);
            }
        }
    }

    /**
     * Runs for every online player each tick, and from tick for owners whose mapping points
     * elsewhere; when the owner has no live field, its stale mapping, toxicity schedule and boosts
     * are dropped.
     */
    public static void clearInactiveOwnerBoosts(class_1309 owner) {
        if (owner == null) {
            return;
        }
        UUID sourceId = SANDEVISTAN_FIELDS_BY_OWNER.get(owner.method_5667());
        if (sourceId != null && ACTIVE_FIELDS.containsKey(sourceId)) {
            return;
        }

        if (sourceId != null) {
            // The two-argument remove deletes the entry only while it still points at this source
            // id.
            SANDEVISTAN_FIELDS_BY_OWNER.remove(owner.method_5667(), sourceId);
        }
        PLAYER_NEXT_TOXICITY_TICK.remove(owner.method_5667());
        removeOwnerBoosts(owner);
    }

    /**
     * Returns the deadline, or 0 when there is none or it has passed, removing an expired entry
     * along the way. Example: deadline 160 at serverTicks 150 returns 160; at 160 it returns 0.
     */
    public static long cooldownUntil(UUID ownerUuid) {
        long until = SANDEVISTAN_COOLDOWN_UNTIL.getOrDefault(ownerUuid, 0L);
        if (until <= serverTicks) {
            SANDEVISTAN_COOLDOWN_UNTIL.remove(ownerUuid);
            return 0;
        }
        return until;
    }

    public static int cooldownTicks(class_3222 player) {
        return 0;
    }

    /**
     * Remaining ticks, clamped to 0..Integer.MAX_VALUE; with no deadline cooldownUntil gives 0,
     * and 0 minus serverTicks is negative, so the max yields 0.
     */
    public static int cooldownTicks(PowerCaster caster) {
        if (caster == null) {
            return 0;
        }

        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, cooldownUntil(caster.uuid()) - serverTicks));
    }

    public static boolean isOnCooldown(class_3222 player) {
        return false;
    }

    /**
     * True only while the deadline is strictly after serverTicks, the same boundary cooldownUntil
     * uses for removal.
     */
    public static boolean isOnCooldown(PowerCaster caster) {
        return caster != null && cooldownUntil(caster.uuid()) > serverTicks;
    }

    /**
     * Reports whether the caster's field should carry on: it must still be active and the caster
     * alive with SUPER_SPEED; no state is changed.
     */
    public static boolean tick(PowerCaster caster) {
        return caster != null
                && isActive(caster.entity())
                && caster.alive()
                && caster.has(ModPowers.SUPER_SPEED);
    }

    /**
     * release, stop and depower all end the field the same way, which also starts the cooldown for
     * class_1308 owners.
     */
    public static void release(PowerCaster caster) {
        deactivate(caster);
    }

    public static void stop(PowerCaster caster, boolean aborted) {
        deactivate(caster);
    }

    public static void depower(PowerCaster caster) {
        deactivate(caster);
    }

    public static boolean consumeAttackEnergy(class_3222 player) {
        return true;
    }

    public static boolean isActive(class_1297 entity) {
        return entity != null && isActive(entity.method_5667());
    }

    /**
     * Both the owner mapping and the field entry must exist; a mapping left behind after the field
     * is removed reads as inactive.
     */
    public static boolean isActive(UUID ownerUuid) {
        UUID sourceId = ownerUuid == null ? null : SANDEVISTAN_FIELDS_BY_OWNER.get(ownerUuid);
        return sourceId != null && ACTIVE_FIELDS.containsKey(sourceId);
    }

    /**
     * Unlike isActive, testing clock owners count here too.
     */
    public static boolean isActiveTimeFieldOwner(class_1297 entity) {
        return entity != null
                && (isActive(entity.method_5667())
                || TEST_CLOCK_FIELDS_BY_OWNER.containsKey(entity.method_5667()));
    }

    public static float modifyOutgoingDamage(class_1297 attacker, float amount) {
        return amount;
    }

    /**
     * Immune entities never count as dilated, even inside a field.
     */
    public static boolean isDilated(class_1297 entity) {
        return entity != null
                && !isImmune(entity)
                && slowdownPercentAt(entity) > 0;
    }

    /**
     * Owners of a Sandevistan or testing clock field are immune to every field, other owners'
     * fields included.
     */
    public static boolean isImmune(class_1297 entity) {
        if (entity == null) {
            return false;
        }
        if (isActive(entity) || TEST_CLOCK_FIELDS_BY_OWNER.containsKey(entity.method_5667())) {
            return true;
        }

        // Holding a testing clock keeps a player outside every time field
        if (entity instanceof class_1657 player) {
            return player.method_6047().method_31574(ModItems.TESTING_CLOCK)
                    || player.method_6079().method_31574(ModItems.TESTING_CLOCK);
        }

        return false;
    }

    public static boolean isDilated(class_1937 world, class_2338 pos) {
        return world != null
                && pos != null
                && slowdownPercentAt(world, pos) > 0;
    }

    /**
     * Reads the coarse chunk map, which marks every chunk the square centre ± halfSize overlaps,
     * so this can be true for a chunk where exact per-position checks through contains are false.
     */
    public static boolean isAffectedChunk(class_1937 world, long chunkPos) {
        return slowdownPercentAt(world, chunkPos) > 0;
    }

    /**
     * Entity queries use the entity's x, method_23323(0.5D) and z, the same point fields are
     * centred on, and return 0 for immune entities.
     */
    public static int slowdownPercentAt(class_1297 entity) {
        if (entity == null || isImmune(entity)) {
            return 0;
        }

        return slowdownPercentAt(entity.method_37908(), entity.method_23317(), entity.method_23323(0.5D), entity.method_23321());
    }

    /**
     * Block queries sample the block's centre: block (3, 64, -2) is tested at (3.5, 64.5, -1.5).
     */
    public static int slowdownPercentAt(class_1937 world, class_2338 pos) {
        return world == null || pos == null
                ? 0
                : slowdownPercentAt(
                        world,
                        pos.method_10263() + 0.5D,
                        pos.method_10264() + 0.5D,
                        pos.method_10260() + 0.5D
                );
    }

    public static int slowdownPercentAt(class_1937 world, long chunkPos) {
        ChunkClock clock = clockAt(world, chunkPos);
        return clock == null ? 0 : clock.slowdownPercent();
    }

    /**
     * Lookup in the prebuilt chunk map; null when the world is null, has no affected chunks, or
     * does not cover this chunk.
     */
    public static ChunkClock clockAt(class_1937 world, long chunkPos) {
        Map<Long, ChunkClock> chunks = world == null ? null : AFFECTED_CHUNKS.get(world.method_27983());
        return chunks == null ? null : chunks.get(chunkPos);
    }

    /**
     * Tests every active field in the world for exact horizontal containment, ignoring
     * limitedHeight, and keeps the strongest through strongerClock; the cost grows with the number
     * of fields, unlike the chunk lookup.
     */
    public static ChunkClock clockAt(class_1937 world, double x, double z) {
        if (world == null) {
            return null;
        }

        ChunkClock strongest = null;
        for (TimeField field : ACTIVE_FIELDS.values()) {
            if (!field.worldKey().equals(world.method_27983()) || !contains(field, x, z, serverTicks)) {
                continue;
            }

            ChunkClock candidate = new ChunkClock(
                    field.slowdownPercent(),
                    field.clockOriginTick(),
                    field.sourceId()
            );
            strongest = strongest == null ? candidate : strongerClock(strongest, candidate);
        }
        return strongest;
    }

    /**
     * Same as the two-coordinate form, except that contains also applies the vertical limit of
     * height-limited fields.
     */
    public static ChunkClock clockAt(class_1937 world, double x, double y, double z) {
        if (world == null) {
            return null;
        }

        ChunkClock strongest = null;
        for (TimeField field : ACTIVE_FIELDS.values()) {
            if (!field.worldKey().equals(world.method_27983()) || !contains(field, x, y, z, serverTicks)) {
                continue;
            }

            ChunkClock candidate = new ChunkClock(
                    field.slowdownPercent(),
                    field.clockOriginTick(),
                    field.sourceId()
            );
            strongest = strongest == null ? candidate : strongerClock(strongest, candidate);
        }
        return strongest;
    }

    public static int slowdownPercentAt(class_1937 world, double x, double z) {
        ChunkClock clock = clockAt(world, x, z);
        return clock == null ? 0 : clock.slowdownPercent();
    }

    public static int slowdownPercentAt(class_1937 world, double x, double y, double z) {
        ChunkClock clock = clockAt(world, x, y, z);
        return clock == null ? 0 : clock.slowdownPercent();
    }

    public static SandevistanClock.TimeSlice timeSlice(class_1937 world, long chunkPos) {
        ChunkClock clock = clockAt(world, chunkPos);
        return clock == null
                ? SandevistanClock.sample(serverTicks, serverTicks, 0)
                : SandevistanClock.sample(serverTicks, clock.originTick(), clock.slowdownPercent());
    }

    /**
     * Null or immune entities always advance; otherwise SandevistanClock decides from serverTicks
     * and the origin tick and slowdown of the clock at the entity's exact position.
     */
    public static boolean shouldAdvance(class_1297 entity) {
        if (entity == null || isImmune(entity)) {
            return true;
        }

        ChunkClock clock = clockAt(
                entity.method_37908(),
                entity.method_23317(),
                entity.method_23323(0.5D),
                entity.method_23321()
        );
        return clock == null
                || SandevistanClock.shouldAdvance(serverTicks, clock.originTick(), clock.slowdownPercent());
    }

    public static boolean shouldAdvance(class_1937 world, class_2338 pos) {
        ChunkClock clock = pos == null
                ? null
                : clockAt(
                        world,
                        pos.method_10263() + 0.5D,
                        pos.method_10264() + 0.5D,
                        pos.method_10260() + 0.5D
                );
        return clock == null || SandevistanClock.shouldAdvance(serverTicks, clock.originTick(), clock.slowdownPercent());
    }

    public static boolean shouldAdvanceChunk(class_1937 world, long chunkPos) {
        ChunkClock clock = clockAt(world, chunkPos);
        // The clock's sourceId leads back to its field, which is the only place limitedHeight is
        // stored; if that field is gone, the clock alone decides.
        TimeField field = clock == null ? null : ACTIVE_FIELDS.get(clock.sourceId());
        // Height-limited fields cover only part of a chunk, so whole-chunk ticking is left alone
        if (field != null && field.limitedHeight()) {
            return true;
        }

        return clock == null
                || SandevistanClock.shouldAdvance(serverTicks, clock.originTick(), clock.slowdownPercent());
    }

    /**
     * Fraction of normal speed: slowdown 30 gives 0.7, slowdown 100 gives 0.0, and immune entities
     * get 1.0.
     */
    public static float timeScaleAt(class_1297 entity) {
        return 1.0F - (slowdownPercentAt(entity) / 100.0F);
    }

    public static float timeScaleAt(class_1937 world, class_2338 pos) {
        return 1.0F - (slowdownPercentAt(world, pos) / 100.0F);
    }

    /**
     * Uses origin 0 instead of any field's origin, so the result depends only on serverTicks and
     * the given slowdown.
     */
    public static boolean shouldAdvance(int slowdownPercent) {
        return SandevistanClock.shouldAdvance(serverTicks, 0L, slowdownPercent);
    }

    public static long serverTicks() {
        return serverTicks;
    }

    public static long expiresAt(TimeField field) {
        return 0L;
    }

    /**
     * The same clock id switches the player's clock field off and returns false; any other id
     * first ends the player's current clock field, then starts this one centred on the player at
     * the current tick and returns true.
     */
    public static boolean toggleTestingClock(class_3222 player, UUID clockId, int slowdownPercent) {
        UUID activeId = TEST_CLOCK_FIELDS_BY_OWNER.get(player.method_5667());
        if (clockId.equals(activeId)) {
            deactivateTestingClock(player);
            return false;
        }

        deactivateTestingClock(player);
        TimeField field = new TimeField(
                clockId,
                FieldType.TEST_CLOCK,
                player.method_5667(),
                player.method_51469().method_27983(),
                player.method_23317(),
                player.method_23323(0.5D),
                player.method_23321(),
                GeneralConfig.current().testingClockFieldRadius,
                slowdownPercent,
                serverTicks,
                false,
                ATrainCustomizations.Preset.DEFAULT
        );
        ACTIVE_FIELDS.put(clockId, field);
        TEST_CLOCK_FIELDS_BY_OWNER.put(player.method_5667(), clockId);
        rebuild(field.worldKey());
        broadcast(field.worldKey(), player.method_5682());
        return true;
    }

    /**
     * Changes only the slowdown of the player's own active clock; centre, origin tick and preset
     * are kept so its timing continues, while the radius is re-read from config.
     */
    public static void updateTestingClock(class_3222 player, UUID clockId, int slowdownPercent) {
        if (!clockId.equals(TEST_CLOCK_FIELDS_BY_OWNER.get(player.method_5667()))) {
            return;
        }

        TimeField field = ACTIVE_FIELDS.get(clockId);
        if (field == null) {
            return;
        }

        ACTIVE_FIELDS.put(clockId, new TimeField(
                clockId,
                FieldType.TEST_CLOCK,
                player.method_5667(),
                field.worldKey(),
                field.centerX(),
                field.centerY(),
                field.centerZ(),
                GeneralConfig.current().testingClockFieldRadius,
                slowdownPercent,
                field.clockOriginTick(),
                false,
                field.preset()
        ));
        rebuild(field.worldKey());
        broadcast(field.worldKey(), player.method_5682());
    }

    /**
     * Clears the active marker on the clock stack even when the field entry is already gone;
     * rebuild and broadcast run only when a field was actually removed.
     */
    public static void deactivateTestingClock(class_3222 player) {
        UUID clockId = TEST_CLOCK_FIELDS_BY_OWNER.remove(player.method_5667());
        if (clockId == null) {
            return;
        }

        TimeField removed = ACTIVE_FIELDS.remove(clockId);
        ItemStackMarker.clear(player, clockId);
        if (removed != null) {
            rebuild(removed.worldKey());
            broadcast(removed.worldKey(), player.method_5682());
        }
    }

    /**
     * Ends the field only when the dropped stack's clock id is the one the player is currently
     * running; other clocks are ignored.
     */
    public static void onTestingClockDropped(class_3222 player, class_1799 stack) {
        if (player == null || stack == null || !stack.method_31574(ModItems.TESTING_CLOCK)) {
            return;
        }

        UUID clockId = TestingClockItem.clockId(stack);
        if (clockId != null && clockId.equals(TEST_CLOCK_FIELDS_BY_OWNER.get(player.method_5667()))) {
            deactivateTestingClock(player);
        }
    }

    private static void deactivateAll(class_3222 player) {
        deactivate(player);
        deactivateTestingClock(player);
    }

    /**
     * Returns a new list, so callers can keep or change it without touching ACTIVE_FIELDS.
     */
    public static Collection<TimeField> fieldsIn(class_5321<class_1937> worldKey) {
        List<TimeField> fields = new ArrayList<>();
        for (TimeField field : ACTIVE_FIELDS.values()) {
            if (field.worldKey().equals(worldKey)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * First strips boosts from players with no live field, then walks every field, collecting
     * removals and the worlds whose chunk map or snapshot changed; after that it applies removals,
     * rebuilds, broadcasts, and every 20 ticks sends a snapshot to every world.
     */
    private static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            clearInactiveOwnerBoosts(player);
        }

        Set<class_5321<class_1937>> changedWorlds = new HashSet<>();
        Set<class_5321<class_1937>> snapshotWorlds = new HashSet<>();
        List<TimeField> remove = new ArrayList<>();
        // Iterates a copy because fields are replaced with put inside the loop; removals wait in
        // the remove list until the loop ends.
        for (TimeField field : List.copyOf(ACTIVE_FIELDS.values())) {
            // The owner is the online player with this id or, failing that, any class_1309 with
            // that id found in the field's world.
            class_3222 player = server.method_3760().method_14602(field.ownerUuid());
            class_3218 ownerWorld = server.method_3847(field.worldKey());
            class_1309 owner = player;
            if (owner == null && ownerWorld != null && ownerWorld.method_14190(field.ownerUuid()) instanceof class_1309 living) {
                owner = living;
            }
            if (field.type() == FieldType.TEST_CLOCK) {
                // A clock field ends when its owner is offline or the clock with this id can no
                // longer be found on the player.
                if (player == null || TestingClockItem.find(player, field.sourceId()).method_7960()) {
                    remove.add(field);
                    changedWorlds.add(field.worldKey());
                    snapshotWorlds.add(field.worldKey());
                } else {
                    // Testing clock fields follow the player carrying the clock
                    class_5321<class_1937> worldKey = player.method_51469().method_27983();
                    double centerX = player.method_23317();
                    double centerY = player.method_23323(0.5D);
                    double centerZ = player.method_23321();
                    double radius = GeneralConfig.current().testingClockFieldRadius;
                    // Comparing exact doubles means any movement at all replaces the record; both
                    // the old and new world are rebuilt and broadcast in case the player changed
                    // worlds.
                    if (!worldKey.equals(field.worldKey())
                            || centerX != field.centerX()
                            || centerY != field.centerY()
                            || centerZ != field.centerZ()
                            || radius != field.radius()) {
                        ACTIVE_FIELDS.put(field.sourceId(), new TimeField(
                                field.sourceId(),
                                field.type(),
                                field.ownerUuid(),
                                worldKey,
                                centerX,
                                centerY,
                                centerZ,
                                radius,
                                field.slowdownPercent(),
                                field.clockOriginTick(),
                                false,
                                field.preset()
                        ));
                        changedWorlds.add(field.worldKey());
                        changedWorlds.add(worldKey);
                        snapshotWorlds.add(field.worldKey());
                        snapshotWorlds.add(worldKey);
                    }
                    // For the first 20 ticks after the origin the chunk map is rebuilt every tick,
                    // since a clock field's halfSize depends on the current tick.
                    if (serverTicks - field.clockOriginTick() <= 20L) {
                        changedWorlds.add(worldKey);
                        snapshotWorlds.add(worldKey);
                    }
                }
                continue;
            }
            // A null owner fails canRemainActive, so the world check is never reached;
            // cleanupOwnerMovement accepts null.
            if (!canRemainActive(owner) || !owner.method_37908().method_27983().equals(field.worldKey())) {
                cleanupOwnerMovement(owner);
                remove.add(field);
                changedWorlds.add(field.worldKey());
                snapshotWorlds.add(field.worldKey());
            } else {
                // Mob owners end at 100 ticks; players have no time cap here.
                if (owner instanceof class_1308
                        && serverTicks - field.clockOriginTick() >= MOB_SANDEVISTAN_DURATION_TICKS) {
                    cleanupOwnerMovement(owner);
                    remove.add(field);
                    changedWorlds.add(field.worldKey());
                    snapshotWorlds.add(field.worldKey());
                    continue;
                }

                // For players this step adds toxicity; class_1308 owners pay a per-tick drain from
                // their caster resources, and a failed payment ends the field with a sound.
                if (!tickSandevistanEnergy(owner)) {
                    playEnergyFailSound(owner);
                    cleanupOwnerMovement(owner);
                    remove.add(field);
                    changedWorlds.add(field.worldKey());
                    snapshotWorlds.add(field.worldKey());
                    continue;
                }

                // When this field is no longer the one mapped to its owner, upkeep is skipped and
                // the owner's boosts are cleared instead.
                UUID currentSource = SANDEVISTAN_FIELDS_BY_OWNER.get(owner.method_5667());
                if (!field.sourceId().equals(currentSource) || !ACTIVE_FIELDS.containsKey(field.sourceId())) {
                    clearInactiveOwnerBoosts(owner);
                    continue;
                }
                SuperSpeedManager.keepSandevistanSpeedSuppressed(owner);
                maintainOwnerBoosts(owner);
                SuperSpeedConfig config = SuperSpeedConfig.current();
                // Config is re-read every tick, so changes to radius and slowdown reach running
                // fields; a class_1308 owner's radius is half the configured one.
                double radius = owner instanceof class_1308
                        ? mobFieldRadius(config)
                        : config.sandevistanFieldRadius;
                boolean limitedHeight = owner instanceof class_1308
                        && !hasNormalMobFieldHeight(owner);
                int slowdownPercent = config.sandevistanSlowdownPercent;
                // The record is replaced only when something differs, and only then is the world
                // marked for rebuild and snapshot.
                if (owner.method_23317() != field.centerX()
                        || owner.method_23323(0.5D) != field.centerY()
                        || owner.method_23321() != field.centerZ()
                        || radius != field.radius()
                        || slowdownPercent != field.slowdownPercent()
                        || limitedHeight != field.limitedHeight()) {
                    ACTIVE_FIELDS.put(field.sourceId(), new TimeField(
                            field.sourceId(),
                            field.type(),
                            field.ownerUuid(),
                            field.worldKey(),
                            owner.method_23317(),
                            owner.method_23323(0.5D),
                            owner.method_23321(),
                            radius,
                            slowdownPercent,
                            field.clockOriginTick(),
                            limitedHeight,
                            field.preset()
                    ));
                    changedWorlds.add(field.worldKey());
                    snapshotWorlds.add(field.worldKey());
                }
                // Same 20-tick rebuild window as for clock fields.
                if (serverTicks - field.clockOriginTick() <= 20L) {
                    changedWorlds.add(field.worldKey());
                    snapshotWorlds.add(field.worldKey());
                }
            }
        }

        // Removals are applied after the loop; two-argument removes leave a newer mapping for the
        // same owner intact, and the cooldown starts only when the entity found in the field's
        // world is a class_1308.
        for (TimeField field : remove) {
            ACTIVE_FIELDS.remove(field.sourceId());
            if (field.type() == FieldType.SANDEVISTAN) {
                SANDEVISTAN_FIELDS_BY_OWNER.remove(field.ownerUuid(), field.sourceId());
                PLAYER_NEXT_TOXICITY_TICK.remove(field.ownerUuid());
                class_3218 fieldWorld = server.method_3847(field.worldKey());
                if (fieldWorld != null && fieldWorld.method_14190(field.ownerUuid()) instanceof class_1308) {
                    startCooldown(field.ownerUuid());
                }
            } else {
                TEST_CLOCK_FIELDS_BY_OWNER.remove(field.ownerUuid(), field.sourceId());
                class_3222 player = server.method_3760().method_14602(field.ownerUuid());
                if (player != null) {
                    ItemStackMarker.clear(player, field.sourceId());
                }
            }
        }

        // Chunk maps are rebuilt before any snapshot goes out, and the sets ensure each world is
        // rebuilt and broadcast at most once per tick.
        for (class_5321<class_1937> worldKey : changedWorlds) {
            rebuild(worldKey);
        }
        for (class_5321<class_1937> worldKey : snapshotWorlds) {
            broadcast(worldKey, server);
        }
        // Every 20th tick, each world gets a snapshot whether or not anything changed.
        if (serverTicks % 20L == 0L) {
            for (class_3218 world : server.method_3738()) {
                SandevistanNetworking.broadcastSnapshot(world);
            }
        }
    }

    /**
     * Players never fail this step. With toxicity off the schedule is dropped, so switching it on
     * later starts with a fresh 20-tick wait.
     */
    private static boolean tickSandevistanEnergy(class_3222 player) {
        if (!SuperSpeedConfig.current().sandevistanToxicity) {
            PLAYER_NEXT_TOXICITY_TICK.remove(player.method_5667());
            return true;
        }

        // computeIfAbsent covers players with no schedule yet, setting their first dose 20 ticks
        // from now.
        long nextDose = PLAYER_NEXT_TOXICITY_TICK.computeIfAbsent(player.method_5667(), id -> serverTicks + 20L);
        if (serverTicks >= nextDose) {
            UUID fieldId = SANDEVISTAN_FIELDS_BY_OWNER.get(player.method_5667());
            TimeField field = fieldId == null ? null : ACTIVE_FIELDS.get(fieldId);
            double activeSeconds = field == null
                    ? 0.0D
                    : Math.max(0L, serverTicks - field.clockOriginTick()) / 20.0D;
            // Toxicity per dose grows the longer the field stays up, up to a cap
            double rate = Math.min(
                    PLAYER_MAXIMUM_TOXICITY_PER_SECOND,
                    PLAYER_INITIAL_TOXICITY_PER_SECOND + activeSeconds * PLAYER_TOXICITY_RAMP_PER_SECOND
            );
            // Example: after 30 active seconds the dose is min(5.0, 0.5 + 30 * 0.1) = 3.5.
            VSystemManager.addTemporaryToxicity(player, rate);
            // Steps forward 20 ticks at a time until past the current tick, so a gap yields only
            // one dose and the schedule stays on its one-second grid. Example: a due tick of 100
            // at tick 145 becomes 160.
            do {
                nextDose += 20L;
            } while (nextDose <= serverTicks);
            PLAYER_NEXT_TOXICITY_TICK.put(player.method_5667(), nextDose);
        }

        return true;
    }

    /**
     * Players go to the toxicity overload; class_1308 owners pay the drain unless infinite energy
     * is on; any other owner fails.
     */
    private static boolean tickSandevistanEnergy(class_1309 owner) {
        if (owner instanceof class_3222 player) {
            return tickSandevistanEnergy(player);
        }

        if (owner instanceof class_1308 mob) {
            if (GeneralConfig.infiniteEnergy()) {
                return true;
            }

            double moving = owner.method_18798().method_1027() > MOVEMENT_EPSILON_SQUARED ? SANDEVISTAN_MOVING_DRAIN_PER_SECOND : 0.0D;
            double drain = MobVSystemManager.adjustResourceCost(mob, (SANDEVISTAN_IDLE_DRAIN_PER_SECOND + moving) / 20.0D);
            return owner instanceof class_1308
                    && new MobPowerCaster(mob, mob.method_5968()).resources().tryConsume(ModPowers.SUPER_SPEED.getId(), drain)
                    && mob.method_37908() != null;
        }

        return false;
    }

    private static void setSandevistanEnergy(class_3222 player, double energy, SuperSpeedConfig config) {
        double normalized = Math.max(0.0D, Math.min(config.maximumEnergy, energy));
        PowerManager.getData(player).setSuperSpeedEnergy(normalized);
        SuperSpeedNetworking.sendEnergy(player, (float) normalized, (float) config.maximumEnergy);
    }

    private static double normalizeEnergy(double energy, SuperSpeedConfig config) {
        if (!Double.isFinite(energy)) {
            return 0.0D;
        }

        return Math.max(0.0D, Math.min(config.maximumEnergy, energy));
    }

    /**
     * Example: a field ending at tick 500 blocks a new start until tick 560.
     */
    private static void startCooldown(UUID ownerUuid) {
        SANDEVISTAN_COOLDOWN_UNTIL.put(ownerUuid, serverTicks + SANDEVISTAN_COOLDOWN_TICKS);
    }

    private static boolean hasSandevistanEnergy(class_3222 player) {
        return true;
    }

    /**
     * A class_1308 owner has energy when infinite energy is on or its SUPER_SPEED resource is
     * above zero; an owner that is neither a player nor a class_1308 has none.
     */
    private static boolean hasSandevistanEnergy(class_1309 owner) {
        if (owner instanceof class_3222 player) {
            return hasSandevistanEnergy(player);
        }

        return owner instanceof class_1308 mob
                && (GeneralConfig.infiniteEnergy()
                || new MobPowerCaster(mob, mob.method_5968()).resources().get(ModPowers.SUPER_SPEED.getId()) > 0.0D);
    }

    /**
     * The first call always plays, since the default deadline is Long.MIN_VALUE; later calls
     * within 10 ticks of method_8510 time are skipped.
     */
    private static void playEnergyFailSound(class_3222 player) {
        long now = player.method_51469().method_8510();
        long nextAllowed = SANDEVISTAN_FAILURE_SOUND_UNTIL.getOrDefault(player.method_5667(), Long.MIN_VALUE);
        if (now < nextAllowed) {
            return;
        }

        SANDEVISTAN_FAILURE_SOUND_UNTIL.put(player.method_5667(), now + SANDEVISTAN_FAILURE_SOUND_COOLDOWN_TICKS);
        player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
        player.method_51469().method_43128(
                null,
                player.method_23317(),
                player.method_23318(),
                player.method_23321(),
                class_3417.field_23117.comp_349(),
                class_3419.field_15248,
                0.85F,
                1.0F
        );
    }

    /**
     * Non-player owners get only the sound, with no rate limit and no message, and only on a
     * class_3218 world.
     */
    private static void playEnergyFailSound(class_1309 owner) {
        if (owner instanceof class_3222 player) {
            playEnergyFailSound(player);
            return;
        }

        if (owner.method_37908() instanceof class_3218 world) {
            world.method_43128(
                    null,
                    owner.method_23317(),
                    owner.method_23318(),
                    owner.method_23321(),
                    class_3417.field_23117.comp_349(),
                    class_3419.field_15248,
                    0.85F,
                    1.0F
            );
        }
    }

    /**
     * A player must be alive, hold SUPER_SPEED through PowerAbilityAccess and not be silenced.
     */
    private static boolean canRemainActive(class_3222 player) {
        return player != null
                && player.method_5805()
                && PowerAbilityAccess.has(player, ModPowers.SUPER_SPEED)
                && !PowerSilenceManager.isSilenced(player);
    }

    /**
     * The class_1309 overload checks silence only for players.
     */
    private static boolean canRemainActive(class_1309 owner) {
        if (owner instanceof class_3222 player) {
            return canRemainActive(player);
        }
        return owner != null
                && owner.method_5805()
                && PowerAbilityAccess.has(owner, ModPowers.SUPER_SPEED);
    }

    /**
     * Builds a fresh chunk map for one world from all its fields and swaps it in whole, so removed
     * fields drop out with no separate cleanup; an empty result removes the world's entry.
     */
    private static void rebuild(class_5321<class_1937> worldKey) {
        if (worldKey == null) {
            return;
        }

        Map<Long, ChunkClock> chunks = new HashMap<>();
        for (TimeField field : ACTIVE_FIELDS.values()) {
            if (!field.worldKey().equals(worldKey)) {
                continue;
            }

            double halfSize = halfSize(field, serverTicks);
            // Each field covers the chunks between centre ± halfSize. Math.nextDown keeps an upper
            // edge that falls exactly on a chunk border out of the next chunk: centreX 0 with
            // halfSize 16 gives chunks -1 to 0, not -1 to 1.
            int minimumChunkX = chunkCoordinate(field.centerX() - halfSize);
            // The max matters at halfSize 0: centre 16.0 gives a lower chunk of 1 but an upper
            // chunk of 0 after nextDown, so the upper bound is raised to 1.
            int maximumChunkX = Math.max(minimumChunkX, chunkCoordinate(Math.nextDown(field.centerX() + halfSize)));
            int minimumChunkZ = chunkCoordinate(field.centerZ() - halfSize);
            int maximumChunkZ = Math.max(minimumChunkZ, chunkCoordinate(Math.nextDown(field.centerZ() + halfSize)));
            for (int x = minimumChunkX; x <= maximumChunkX; x++) {
                for (int z = minimumChunkZ; z <= maximumChunkZ; z++) {
                    long packed = class_1923.method_8331(x, z);
                    ChunkClock candidate = new ChunkClock(
                            field.slowdownPercent(),
                            field.clockOriginTick(),
                            field.sourceId()
                    );
                    // Where fields overlap a chunk, strongerClock decides which clock the chunk
                    // keeps.
                    chunks.merge(packed, candidate, SandevistanManager::strongerClock);
                }
            }
        }

        if (chunks.isEmpty()) {
            AFFECTED_CHUNKS.remove(worldKey);
        } else {
            AFFECTED_CHUNKS.put(worldKey, chunks);
        }
    }

    /**
     * A Sandevistan field's half size is always its radius; a clock field's comes from
     * SandevistanFieldGeometry and depends on the current tick.
     */
    private static double halfSize(TimeField field, long tick) {
        if (field.type() == FieldType.SANDEVISTAN) {
            return field.radius();
        }
        // Testing clock fields grow from their origin tick
        return SandevistanFieldGeometry.halfSize(
                tick,
                0.0D,
                field.clockOriginTick(),
                field.radius(),
                true
        );
    }

    private static boolean contains(TimeField field, double x, double z, long tick) {
        return SandevistanFieldGeometry.contains(
                field.centerX(),
                field.centerZ(),
                x,
                z,
                halfSize(field, tick)
        );
    }

    /**
     * The vertical test applies only to height-limited fields; all others have no limit in y.
     */
    private static boolean contains(TimeField field, double x, double y, double z, long tick) {
        return contains(field, x, z, tick)
                && (!field.limitedHeight()
                || Math.abs(y - field.centerY()) <= UNDERGROUND_MOB_FIELD_HALF_HEIGHT);
    }

    /**
     * Example: a configured radius of 24 gives mob fields 12; negative results clamp to 0.
     */
    private static double mobFieldRadius(SuperSpeedConfig config) {
        return Math.max(0.0D, config.sandevistanFieldRadius * 0.5D);
    }

    /**
     * Height counts as normal at y 80 or above, or when method_8311 holds for the block at the
     * owner's x, method_23320 and z; otherwise the field reaches only 8 blocks up and down.
     */
    private static boolean hasNormalMobFieldHeight(class_1309 owner) {
        return owner.method_23318() >= 80.0D
                || owner.method_37908().method_8311(class_2338.method_49637(
                        owner.method_23317(),
                        owner.method_23320(),
                        owner.method_23321()
                ));
    }

    /**
     * Floor division by 16, so negative coordinates round down: -0.5 gives chunk -1 and 15.9 gives
     * 0.
     */
    private static int chunkCoordinate(double coordinate) {
        return (int) Math.floor(coordinate / 16.0D);
    }

    /**
     * Does nothing when the server has no world for the key.
     */
    private static void broadcast(class_5321<class_1937> worldKey, MinecraftServer server) {
        class_3218 world = server.method_3847(worldKey);
        if (world != null) {
            SandevistanNetworking.broadcastSnapshot(world);
        }
    }

    public enum FieldType {
        SANDEVISTAN,
        TEST_CLOCK
    }

    /**
     * One chunk's clock: its slowdown, the tick its timing counts from, and the field it came
     * from.
     */
    public record ChunkClock(int slowdownPercent, long originTick, UUID sourceId) {}

    private static ChunkClock strongerClock(ChunkClock first, ChunkClock second) {
        // Higher slowdown wins, so 40 beats 25, and the result does not depend on the order in
        // which fields are visited.
        if (second.slowdownPercent() != first.slowdownPercent()) {
            return second.slowdownPercent() > first.slowdownPercent() ? second : first;
        }

        // Equal slowdowns: pick by source id so the choice is stable
        return second.sourceId().toString().compareTo(first.sourceId().toString()) < 0 ? second : first;
    }

    /**
     * Immutable description of one field; tick and updateTestingClock change a field by replacing
     * its record.
     */
    public record TimeField(
            UUID sourceId,
            FieldType type,
            UUID ownerUuid,
            class_5321<class_1937> worldKey,
            double centerX,
            double centerY,
            double centerZ,
            double radius,
            int slowdownPercent,
            long clockOriginTick,
            boolean limitedHeight,
            ATrainCustomizations.Preset preset
    ) {
        /**
         * Clamps every new record: a negative radius becomes 0, slowdown 150 becomes 100 and -5
         * becomes 0, and a null preset becomes DEFAULT.
         */
        public TimeField {
            radius = Math.max(0.0D, radius);
            slowdownPercent = Math.max(0, Math.min(100, slowdownPercent));
            if (preset == null) {
                preset = ATrainCustomizations.Preset.DEFAULT;
            }
        }
    }

    private static final class ItemStackMarker {
        /**
         * Acts only when a matching clock stack is found: it clears that stack's active flag, then
         * calls method_5431 on the player's inventory and method_7623 on field_7512.
         */
        private static void clear(class_3222 player, UUID clockId) {
            class_1799 stack = TestingClockItem.find(player, clockId);
            if (!stack.method_7960()) {
                TestingClockItem.setActive(stack, false);
                player.method_31548().method_5431();
                player.field_7512.method_7623();
            }
        }
    }
}
