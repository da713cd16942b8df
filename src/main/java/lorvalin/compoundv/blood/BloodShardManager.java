/*
 * Runs the server side of the blood shard ability for players and for mob casters, keeping
 * per-owner state in two concurrent maps keyed by UUID. For players, setAbilityInput records
 * presses and releases, and tick advances a phase machine each tick. A short tap forms one shard
 * that launches once materialized. A hold past the threshold grows a barrage of shards up to the
 * cap, which is released in volleys when the input is let go. Mob casts go through start, tick,
 * release and cancel, forming up to six shards in a ring and launching them at the aim direction.
 * Shard entities are tracked only by UUID and looked up in the world on each use, and IDs whose
 * entity is gone are dropped.
 */
package lorvalin.compoundv.blood;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.entity.ModEntities;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.caster.PowerCaster;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class BloodShardManager {
    /**
     * Per-player state. An entry is created on the first accepted input and removed only when
     * fully idle (no input, IDLE phase, cooldown spent, no shards) or when the ability is
     * cancelled.
     */
    private static final Map<UUID, ShardState> STATES = new ConcurrentHashMap<>();
    /**
     * Per-caster mob state. An entry exists only while a mob cast is running, so isActive and
     * canStart read the presence of a key as "cast in progress".
     */
    private static final Map<UUID, MobShardState> MOB_STATES = new ConcurrentHashMap<>();
    /**
     * Number of random candidate offsets tried before chooseFormationOffset falls back to the
     * fixed arrowhead slots.
     */
    private static final int FORMATION_PLACEMENT_ATTEMPTS = 48;

    private BloodShardManager() {
    }

    /**
     * On disconnect the player's current world is used, and no packet is sent. On a world change
     * the shards are looked up in the origin world, where they were spawned, and the client is
     * then told to reset to IDLE with zero shards.
     */
    public static void register() {
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> cancelInWorld(handler.field_14140, handler.field_14140.method_51469()));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
            cancelInWorld(player, origin);
            BloodManipulationNetworking.sendShardState(player, BloodShardAbilityState.IDLE, 0);
        });
    }

    public static void tick(class_3222 player) {
        ShardState state = STATES.get(player.method_5667());
        // Death, silence or loss of the power aborts any state: cancel shatters unlaunched shards
        // and sends CANCELLING to the client.
        if (!canUse(player)) {
            if (state != null) {
                cancel(player);
            }
            return;
        }
        if (state == null) {
            return;
        }
        // The cooldown only counts down while an entry exists, and the cleanup at the end keeps
        // the entry until the cooldown reaches zero, so presses during the cooldown are ignored by
        // setAbilityInput.
        if (state.cooldownTicks > 0) {
            state.cooldownTicks--;
        }
        // Pruning runs first so that the cap checks, the release loop and the synced count all see
        // only shards that still exist.
        removeMissing(player.method_51469(), state);

        // Hold promotion. With a threshold of 5, the fifth held tick switches to BARRAGE_FORMING
        // and creates the first shard at once. The block below then runs in the same tick and
        // already adds creation progress toward the next shard.
        if (state.inputDown && state.phase == BloodShardAbilityState.IDLE) {
            state.heldTicks++;
            if (state.heldTicks >= BloodManipulationConfig.current().holdThresholdTicks) {
                state.phase = BloodShardAbilityState.BARRAGE_FORMING;
                createHeldShard(player, state);
                sync(player, state);
            }
        }

        if (state.inputDown && (state.phase == BloodShardAbilityState.BARRAGE_FORMING
                || state.phase == BloodShardAbilityState.BARRAGE_HELD)) {
            tickBarrageCreation(player, state);
        }

        // Barrage shards keep following the player even while RELEASING, so shards waiting for
        // their volley stay in formation until launched.
        if (state.phase == BloodShardAbilityState.TAP_FORMING) {
            tickTap(player, state);
        } else if (state.phase == BloodShardAbilityState.BARRAGE_FORMING
                || state.phase == BloodShardAbilityState.BARRAGE_HELD
                || state.phase == BloodShardAbilityState.RELEASING) {
            updateFormation(player, state);
            if (state.phase == BloodShardAbilityState.RELEASING) {
                tickRelease(player, state);
            }
        }

        // All four conditions must hold before the entry is dropped. Removing it earlier would
        // lose a running cooldown or orphan tracked shards.
        if (state.phase == BloodShardAbilityState.IDLE
                && !state.inputDown
                && state.cooldownTicks <= 0
                && state.shards.isEmpty()) {
            STATES.remove(player.method_5667());
            syncIdle(player);
        }
    }

    /**
     * The piercing lock blocks presses only, so a release is still processed. A press first
     * dissolves other blood manipulation. If an explosion is active, the press only cancels it and
     * is consumed there.
     */
    public static void setAbilityInput(class_3222 player, boolean pressed) {
        if (!canUse(player)) {
            return;
        }
        if (pressed && BloodPiercingManager.isInputLocked(player)) {
            return;
        }
        if (pressed) {
            BloodManipulationManager.dissolveForAbilitySwitch(player);
        }
        if (pressed && BloodExplosionManager.isActive(player)) {
            BloodExplosionManager.cancelActive(player);
            return;
        }
        // Repeated presses, or repeated releases, with the same value are ignored here, so only
        // edges change the state.
        ShardState state = STATES.computeIfAbsent(player.method_5667(), ignored -> new ShardState());
        if (state.inputDown == pressed) {
            return;
        }
        if (pressed) {
            // A press is accepted only from IDLE after the cooldown. Otherwise inputDown stays
            // false, and the matching release is dropped at the check below.
            if (state.phase == BloodShardAbilityState.IDLE && state.cooldownTicks <= 0) {
                state.inputDown = true;
                state.heldTicks = 0;
                state.creationTicker = 0;
                state.creationProgress = 0.0D;
                state.creationStopped = false;
            }
            return;
        }
        if (!state.inputDown) {
            return;
        }
        state.inputDown = false;
        // A release before the threshold is a tap. A release during formation starts the volley. A
        // release in the TAP_FORMING or RELEASING phase only clears the input flag.
        if (state.phase == BloodShardAbilityState.IDLE && state.heldTicks < BloodManipulationConfig.current().holdThresholdTicks) {
            startTap(player, state);
        } else if (state.phase == BloodShardAbilityState.BARRAGE_FORMING
                || state.phase == BloodShardAbilityState.BARRAGE_HELD) {
            beginRelease(player, state);
        }
        state.heldTicks = 0;
    }

    /**
     * The blood cost is paid at the spot where the tap shard will appear. If payment fails,
     * nothing is spawned and the phase stays IDLE.
     */
    private static void startTap(class_3222 player, ShardState state) {
        class_243 direction = aimDirection(player);
        class_243 position = tapPosition(player, direction);
        if (!BloodManipulationManager.payBloodCostSurfaceFirst(player, BloodManipulationConfig.current().shardCost, position)) {
            state.phase = BloodShardAbilityState.IDLE;
            return;
        }
        BloodShardEntity shard = createShard(player, BloodShardLifecycle.FORMING_TAP, class_243.field_1353, position, direction);
        if (shard == null) {
            state.phase = BloodShardAbilityState.IDLE;
            return;
        }
        state.shards.add(shard.method_5667());
        state.phase = BloodShardAbilityState.TAP_FORMING;
        formationSound(player, position, 1.0F);
        sync(player, state);
    }

    /**
     * The tap shard keeps tracking the aim each tick until it reports materialized, then flies
     * along the latest aim direction and the cooldown starts.
     */
    private static void tickTap(class_3222 player, ShardState state) {
        BloodShardEntity shard = firstShard(player.method_51469(), state);
        // If the shard entity vanished before launching, finish resets to IDLE without applying a
        // cooldown.
        if (shard == null) {
            finish(state, player);
            return;
        }
        class_243 direction = aimDirection(player);
        shard.updateFormationPosition(tapPosition(player, direction), direction);
        if (shard.isMaterialized()) {
            shard.launch(direction);
            state.shards.clear();
            state.phase = BloodShardAbilityState.IDLE;
            state.cooldownTicks = BloodManipulationConfig.current().shardCooldownTicks;
            sync(player, state);
        }
    }

    /**
     * Gates a mob cast. It needs a living caster with the power, a living locked target other than
     * itself, and no cast already running. Only one shard's cost is checked against reserve blood
     * plus surface blood found within 15.0 of the reserve origin. For example, a cost of 4 with
     * 3.5 reserve and 0.5 surface passes.
     */
    public static boolean canStart(PowerCaster caster, MobCast cast) {
        if (caster == null || cast == null || !caster.alive() || !caster.has(ModPowers.BLOOD_MANIPULATION)) {
            return false;
        }
        class_1309 target = caster.lockedTarget();
        if (target == null || !target.method_5805() || target == caster.entity() || MOB_STATES.containsKey(caster.uuid())) {
            return false;
        }
        // A barrage forms at most six shards even when the configured cap is higher, and a cap of
        // zero or below rejects the cast.
        int targetCount = cast == MobCast.TAP ? 1 : Math.min(6, BloodManipulationConfig.current().shardCap);
        if (targetCount <= 0) {
            return false;
        }
        double required = BloodManipulationManager.adjustedBloodCost(
                caster, BloodManipulationConfig.current().shardCost);
        class_243 origin = BloodManipulationManager.bloodReserveOrigin(caster.entity());
        // The 1e-6 tolerance lets sums that equal the cost up to floating-point rounding still
        // pass. The infinite-energy setting skips the blood check entirely.
        return GeneralConfig.infiniteEnergy()
                || BloodManipulationManager.bloodAmount(caster)
                + BloodSpillManager.availableSurfaceBlood(caster.entity(), origin, 15.0D)
                + 1.0E-6D >= required;
    }

    /**
     * Registers the state before spawning the first shard. On failure, the two-argument remove
     * deletes the entry only if it still maps to this same state object.
     */
    public static boolean start(PowerCaster caster, MobCast cast) {
        if (!canStart(caster, cast)) {
            return false;
        }
        class_1309 owner = caster.entity();
        if (!(owner.method_37908() instanceof class_3218 world)) {
            return false;
        }
        int targetCount = cast == MobCast.TAP ? 1 : Math.min(6, BloodManipulationConfig.current().shardCap);
        MobShardState state = new MobShardState(cast, caster.lockedTarget().method_5667(), targetCount);
        MOB_STATES.put(owner.method_5667(), state);
        if (!createMobShard(caster, state)) {
            MOB_STATES.remove(owner.method_5667(), state);
            return false;
        }
        // A tap never creates more than its single shard, while a barrage keeps adding shards from
        // tick until it reaches targetCount.
        state.creationStopped = cast == MobCast.TAP || state.shards.size() >= state.targetCount;
        return true;
    }

    /**
     * Advances one mob cast per call. Shards are created every formation interval until the count
     * is reached or payment fails. The cast then waits for every shard to materialize, waits a
     * further fixed delay, and launches. ABORTED means the cast was cancelled and its shards
     * shattered.
     */
    public static MobPowerTick tick(PowerCaster caster) {
        if (caster == null) {
            return MobPowerTick.ABORTED;
        }
        if (!caster.alive() || !caster.has(ModPowers.BLOOD_MANIPULATION)) {
            cancel(caster);
            return MobPowerTick.ABORTED;
        }
        MobShardState state = MOB_STATES.get(caster.uuid());
        // No entry means the cast already ended or never started, which callers see as FINISHED
        // rather than aborted.
        if (state == null) {
            return MobPowerTick.FINISHED;
        }
        if (!(caster.entity().method_37908() instanceof class_3218 world)) {
            cancel(caster);
            return MobPowerTick.ABORTED;
        }
        class_1309 owner = caster.entity();
        state.age++;
        class_1309 target = caster.lockedTarget();
        // The target must still be the exact entity captured at start. Switching targets aborts
        // the cast instead of redirecting it.
        if (target == null || !target.method_5805() || !state.targetUuid.equals(target.method_5667())) {
            cancel(caster);
            return MobPowerTick.ABORTED;
        }
        removeMissing(world, state.shards);
        updateMobFormation(owner, state, caster.aimDirection(), world);

        if (!state.creationStopped && state.shards.size() < state.targetCount) {
            state.creationTicker++;
            // The interval is clamped to at least 1. With an interval of 4, a new shard appears on
            // every fourth tick while below the target count.
            int interval = Math.max(1,
                    BloodManipulationConfig.current().shardFormationIntervalTicks);
            if (state.creationTicker >= interval) {
                state.creationTicker = 0;
                createMobShard(caster, state);
            }
        }
        if (state.shards.size() >= state.targetCount) {
            state.creationStopped = true;
        }
        if (!state.creationStopped) {
            return MobPowerTick.ACTIVE;
        }

        // Creation is over but every shard is gone, for example destroyed before materializing, so
        // the cast ends without launching anything.
        if (state.shards.isEmpty()) {
            MOB_STATES.remove(caster.uuid(), state);
            return MobPowerTick.FINISHED;
        }
        if (!allShardsMaterialized(world, state.shards)) {
            return MobPowerTick.ACTIVE;
        }
        // The delay is armed only once. With 20 ticks, the cast returns ACTIVE for 20 more ticks
        // after full materialization and launches on the 21st.
        if (!state.releaseDelayStarted) {
            state.releaseDelayStarted = true;
            state.releaseDelayTicks = MOB_FINAL_FORMATION_DELAY_TICKS;
        }
        if (state.releaseDelayTicks > 0) {
            state.releaseDelayTicks--;
            return MobPowerTick.ACTIVE;
        }
        // Iterates over a copy. Shards already flying or embedded are skipped so that none is
        // launched twice.
        for (UUID shardUuid : List.copyOf(state.shards)) {
            BloodShardEntity shard = shard(world, shardUuid);
            if (shard != null && shard.getLifecycle() != BloodShardLifecycle.FLYING
                    && shard.getLifecycle() != BloodShardLifecycle.EMBEDDED) {
                shard.launch(caster.aimDirection());
            }
        }
        state.launched = true;
        MOB_STATES.remove(caster.uuid(), state);
        return MobPowerTick.FINISHED;
    }

    /**
     * An early release: launches every still-forming shard immediately, without waiting for
     * materialization or the final delay, and ends the cast.
     */
    public static void release(PowerCaster caster) {
        if (caster == null) {
            return;
        }
        MobShardState state = MOB_STATES.get(caster.uuid());
        if (state == null || !(caster.entity().method_37908() instanceof class_3218 world)) {
            return;
        }
        for (UUID shardUuid : List.copyOf(state.shards)) {
            BloodShardEntity shard = shard(world, shardUuid);
            if (shard != null && shard.getLifecycle() != BloodShardLifecycle.FLYING
                    && shard.getLifecycle() != BloodShardLifecycle.EMBEDDED) {
                shard.launch(caster.aimDirection());
            }
        }
        state.launched = true;
        MOB_STATES.remove(caster.uuid(), state);
    }

    /**
     * The state is removed before the world check, so the cast ends even when no shards can be
     * looked up. Unlike the player path, every tracked shard is shattered whatever its lifecycle.
     */
    public static void cancel(PowerCaster caster) {
        if (caster == null) {
            return;
        }
        MobShardState state = MOB_STATES.remove(caster.uuid());
        if (state == null || !(caster.entity().method_37908() instanceof class_3218 world)) {
            return;
        }
        for (UUID shardUuid : state.shards) {
            BloodShardEntity shard = shard(world, shardUuid);
            if (shard != null) {
                shard.shatter();
            }
        }
    }

    public static boolean isActive(PowerCaster caster) {
        return caster != null && MOB_STATES.containsKey(caster.uuid());
    }

    /**
     * A null caster counts as finished, so callers waiting on completion never stall on it.
     */
    public static boolean isFinished(PowerCaster caster) {
        return caster == null || !isActive(caster);
    }

    public static void depower(PowerCaster caster) {
        cancel(caster);
    }

    /**
     * Places a single shard at a fixed point. Otherwise it spreads n shards around a circle by
     * index. For n = 6 and index 1 the angle is 60°, giving x = 0.5, y = 1.05 + 0.45 = 1.50 (odd
     * indices sit higher) and z = 0.55 + 0.55·0.866 ≈ 1.03.
     */
    private static class_243 mobFormationOffset(int index, int targetCount) {
        if (targetCount <= 1) {
            return new class_243(0.0D, 1.15D, 0.70D);
        }
        double angle = Math.PI * 2.0D * index / targetCount;
        return new class_243(Math.cos(angle) * 1.00D, 1.05D + (index % 2) * 0.45D,
                0.55D + Math.sin(angle) * 0.55D);
    }

    /**
     * Every failure sets creationStopped, so the cast stops trying to form shards and moves on to
     * launching whatever exists. Blood is paid before the entity exists, so the later failure
     * paths refund the adjusted cost.
     */
    private static boolean createMobShard(PowerCaster caster, MobShardState state) {
        if (caster == null || state == null || state.shards.size() >= state.targetCount) {
            return false;
        }
        class_1309 owner = caster.entity();
        if (!(owner.method_37908() instanceof class_3218 world)) {
            return false;
        }
        // The index comes from the current list size, so a shard pruned earlier frees its slot for
        // the next one created.
        int index = state.shards.size();
        class_243 offset = mobFormationOffset(index, state.targetCount);
        class_243 position = BloodShardFormation.worldPosition(
                owner.method_19538(), owner.method_36454(), offset, state.age + index * 0.7D);
        if (!BloodManipulationManager.tryConsumeBloodSurfaceFirst(
                caster, BloodManipulationConfig.current().shardCost, position)) {
            state.creationStopped = true;
            return false;
        }
        BloodShardEntity shard = ModEntities.BLOOD_SHARD.method_5883(world);
        if (shard == null) {
            BloodManipulationManager.refundBlood(
                    caster,
                    BloodManipulationManager.adjustedBloodCost(
                            caster, BloodManipulationConfig.current().shardCost));
            state.creationStopped = true;
            return false;
        }
        shard.initialize(
                owner,
                state.cast == MobCast.TAP
                        ? BloodShardLifecycle.FORMING_TAP
                        : BloodShardLifecycle.FORMING_HELD,
                offset,
                position,
                caster.aimDirection());
        // The world refused the spawn, so the cost already taken is refunded and the shard is not
        // tracked.
        if (!world.method_8649(shard)) {
            BloodManipulationManager.refundBlood(
                    caster,
                    BloodManipulationManager.adjustedBloodCost(
                            caster, BloodManipulationConfig.current().shardCost));
            state.creationStopped = true;
            return false;
        }
        state.shards.add(shard.method_5667());
        world.method_43128(null, position.field_1352, position.field_1351,
                position.field_1350, class_3417.field_15148,
                class_3419.field_15248, 0.55F, 0.65F);
        return true;
    }

    /**
     * Only forming shards are repositioned. Each uses its stored offset and an animation time
     * offset by its entity id, so shards move out of phase with one another.
     */
    private static void updateMobFormation(
            class_1309 owner,
            MobShardState state,
            class_243 facing,
            class_3218 world) {
        for (UUID shardUuid : state.shards) {
            BloodShardEntity shard = shard(world, shardUuid);
            if (shard == null || shard.getLifecycle() == BloodShardLifecycle.FLYING
                    || shard.getLifecycle() == BloodShardLifecycle.EMBEDDED) {
                continue;
            }
            class_243 position = BloodShardFormation.worldPosition(
                    owner.method_19538(), owner.method_36454(),
                    shard.getFormationOffset(),
                    state.age + shard.method_5628() * 0.7D);
            shard.updateFormationPosition(position, facing);
        }
    }

    /**
     * At the cap or after a creation failure, the phase switches to BARRAGE_HELD and is synced
     * only on the actual change. Otherwise progress grows by the creation-speed multiplier each
     * tick, with a default of 1.0. With a multiplier of 1.5 and an interval of 4, progress runs
     * 1.5, 3.0, then 4.5, which creates a shard and carries over 0.5.
     */
    private static void tickBarrageCreation(class_3222 player, ShardState state) {
        BloodManipulationConfig config = BloodManipulationConfig.current();
        if (state.shards.size() >= config.shardCap || state.creationStopped) {
            if (state.phase != BloodShardAbilityState.BARRAGE_HELD) {
                state.phase = BloodShardAbilityState.BARRAGE_HELD;
                sync(player, state);
            }
            return;
        }
        state.creationProgress += EmpoweredPowerModifiers.effective(
                player, EmpoweredPowerModifiers.Numeric
                        .BLOOD_SHARD_CREATION_SPEED_MULTIPLIER,
                1.0D);
        int interval = Math.max(1, config.shardFormationIntervalTicks);
        // Subtracting before each creation guarantees the loop ends even when creation fails. A
        // multiplier larger than the interval can create several shards in one tick.
        while (state.creationProgress >= interval
                && state.shards.size() < config.shardCap) {
            state.creationProgress -= interval;
            createHeldShard(player, state);
        }
    }

    /**
     * If no free offset is found, nothing is charged and creation is not stopped, so the next
     * interval tries again. A failed payment stops creation and holds the barrage at its current
     * size.
     */
    private static void createHeldShard(class_3222 player, ShardState state) {
        BloodManipulationConfig config = BloodManipulationConfig.current();
        if (state.shards.size() >= config.shardCap) {
            return;
        }
        class_243 offset = chooseFormationOffset(player, state, null, state.age);
        if (offset == null) {
            return;
        }
        class_243 direction = aimDirection(player);
        class_243 position = formationPosition(player, offset, state.age);
        if (!BloodManipulationManager.payBloodCostSurfaceFirst(player, config.shardCost, position)) {
            state.creationStopped = true;
            state.phase = BloodShardAbilityState.BARRAGE_HELD;
            sync(player, state);
            return;
        }
        BloodShardEntity shard = createShard(player, BloodShardLifecycle.FORMING_HELD, offset, position, direction);
        if (shard == null) {
            state.creationStopped = true;
            return;
        }
        state.shards.add(shard.method_5667());
        formationSound(player, position, 0.55F);
        if (state.shards.size() >= config.shardCap) {
            state.phase = BloodShardAbilityState.BARRAGE_HELD;
        }
        sync(player, state);
    }

    /**
     * The aim is captured once here, so every volley flies the same way even if the player turns
     * afterwards.
     */
    private static void beginRelease(class_3222 player, ShardState state) {
        state.phase = BloodShardAbilityState.RELEASING;
        state.releaseDirection = aimDirection(player);
        state.releaseDelayTicks = 0;
        player.method_51469().method_43128(null, player.method_23317(), player.method_23320(), player.method_23321(),
                class_3417.field_38830, class_3419.field_15248, 0.7F, 1.75F);
        sync(player, state);
    }

    /**
     * Waits until every tracked shard is materialized, then launches up to shardVolleyLaunchRate
     * per tick in list order. For example, 7 shards at a rate of 3 go out as 3, 3 and 1 over three
     * ticks. Vanished entries are removed without counting toward the rate.
     */
    private static void tickRelease(class_3222 player, ShardState state) {
        if (state.shards.isEmpty()) {
            finish(state, player);
            return;
        }
        if (!allShardsMaterialized(player.method_51469(), state.shards)) {
            return;
        }
        if (state.releaseDelayTicks > 0) {
            state.releaseDelayTicks--;
            return;
        }
        int launched = 0;
        Iterator<UUID> iterator = state.shards.iterator();
        while (iterator.hasNext() && launched < BloodManipulationConfig.current().shardVolleyLaunchRate) {
            UUID shardId = iterator.next();
            BloodShardEntity shard = shard(player.method_51469(), shardId);
            if (shard == null) {
                iterator.remove();
                continue;
            }
            if (!shard.isMaterialized()) {
                continue;
            }
            shard.launch(state.releaseDirection);
            iterator.remove();
            launched++;
        }
        if (state.shards.isEmpty()) {
            finish(state, player);
        }
    }

    /**
     * Animation time is the shard's own tick age plus seven per entity id, which desynchronizes
     * the bobbing. The age counter only paces the collision recheck below.
     */
    private static void updateFormation(class_3222 player, ShardState state) {
        state.age++;
        class_243 facing = aimDirection(player);
        for (UUID shardId : state.shards) {
            BloodShardEntity shard = shard(player.method_51469(), shardId);
            if (shard == null) {
                continue;
            }
            class_243 offset = shard.getFormationOffset();
            double animationTime = (double) shard.field_6012 + (double) shard.method_5628() * 7.0D;
            class_243 position = formationPosition(player, offset, animationTime);
            // Every few ticks, move shards that ended up inside blocks to a free slot
            if (state.age % 5L == 0L && !player.method_51469().method_8587(shard,
                    new class_238(position, position).method_1014(0.18D))) {
                // The current shard is excluded, so it neither blocks its own new slot by spacing
                // nor by collision.
                class_243 replacement = chooseFormationOffset(player, state, shard.method_5667(), animationTime);
                if (replacement != null) {
                    offset = replacement;
                    shard.setFormationOffset(offset);
                    position = formationPosition(player, offset, animationTime);
                }
            }
            shard.updateFormationPosition(position, facing);
        }
    }

    /**
     * Returns null only when the entity type produces no entity. The caller then stops or aborts
     * creation.
     */
    private static BloodShardEntity createShard(class_3222 player, BloodShardLifecycle lifecycle,
            class_243 offset, class_243 position, class_243 direction) {
        BloodShardEntity shard = ModEntities.BLOOD_SHARD.method_5883(player.method_51469());
        if (shard == null) {
            return null;
        }
        shard.initialize(player, lifecycle, offset, position, direction);
        player.method_51469().method_8649(shard);
        return shard;
    }

    /**
     * Takes the first valid random candidate. If none is found within the attempts, it takes the
     * valid fixed slot with the largest minimum squared spacing to the other shards. It returns
     * null when nothing is valid, and callers then skip creation or keep the old offset.
     */
    private static class_243 chooseFormationOffset(class_3222 player, ShardState state,
            UUID excludedShard, double animationTime) {
        for (int i = 0; i < FORMATION_PLACEMENT_ATTEMPTS; i++) {
            class_243 candidate = randomArrowheadOffset(player);
            if (isValidFormationOffset(player, state, candidate, excludedShard, animationTime)) {
                return candidate;
            }
        }
        class_243 best = null;
        // Starting below zero lets any valid slot win, including one that sits exactly on another
        // shard's offset.
        double bestClearance = -1.0D;
        for (class_243 candidate : FALLBACK_ARROWHEAD_SLOTS) {
            if (isValidFormationOffset(player, state, candidate, excludedShard, animationTime)) {
                double clearance = minimumClearance(player.method_51469(), state, candidate, excludedShard);
                if (clearance > bestClearance) {
                    best = candidate;
                    bestClearance = clearance;
                }
            }
        }
        return best;
    }

    /**
     * In 80% of cases the candidate falls in a forward wedge: z lies in [0.50, 2.45) and the
     * half-width widens as 0.40 + 0.68z, so it is ±0.74 at the near edge and about ±2.07 at the
     * far edge. Otherwise it sits on a flank slightly behind, with z in [-0.55, 0.25) and |x| in
     * [0.90, 1.75).
     */
    private static class_243 randomArrowheadOffset(class_3222 player) {
        double z;
        double x;
        if (player.method_6051().method_43058() < 0.80D) {
            z = 0.50D + player.method_6051().method_43058() * 1.95D;
            double halfWidth = 0.40D + z * 0.68D;
            x = (player.method_6051().method_43058() * 2.0D - 1.0D) * halfWidth;
        } else {
            z = -0.55D + player.method_6051().method_43058() * 0.80D;
            double side = player.method_6051().method_43056() ? 1.0D : -1.0D;
            x = side * (0.90D + player.method_6051().method_43058() * 0.85D);
        }
        double y;
        // A quarter of the candidates take a low band [0.90, 1.38). The rest take [1.35, 2.70),
        // where raising the random value to the power 0.72 skews heights toward the top.
        if (player.method_6051().method_43058() < 0.25D) {
            y = 0.90D + player.method_6051().method_43058() * 0.48D;
        } else {
            y = 1.35D + Math.pow(player.method_6051().method_43058(), 0.72D) * 1.35D;
        }
        return new class_243(x, y, z);
    }

    /**
     * A candidate must stay at least 0.78 (0.6084 squared) from a point in front of the eyes, and
     * at least 0.80 from every other shard's offset, both measured in local offset space. Its
     * world position, boxed out by 0.18, must also be collision-free, ignoring the excluded shard
     * entity.
     */
    private static boolean isValidFormationOffset(class_3222 player, ShardState state,
            class_243 candidate, UUID excludedShard, double animationTime) {
        double eyeHeight = player.method_23320() - player.method_23318();
        class_243 faceCenter = new class_243(0.0D, eyeHeight, 0.12D);
        if (candidate.method_1025(faceCenter) < 0.6084D) {
            return false;
        }
        double minimumSpacingSquared = 0.80D * 0.80D;
        for (UUID shardId : state.shards) {
            if (shardId.equals(excludedShard)) {
                continue;
            }
            BloodShardEntity existing = shard(player.method_51469(), shardId);
            if (existing != null && candidate.method_1025(existing.getFormationOffset())
                    < minimumSpacingSquared) {
                return false;
            }
        }
        class_243 worldPosition = formationPosition(player, candidate, animationTime);
        net.minecraft.class_1297 excluded = excludedShard == null
                ? null
                : player.method_51469().method_14190(excludedShard);
        return player.method_51469().method_8587(excluded,
                new class_238(worldPosition, worldPosition).method_1014(0.18D));
    }

    /**
     * Returns Double.MAX_VALUE when there are no other shards, so any valid slot then counts as
     * fully clear.
     */
    private static double minimumClearance(class_3218 world, ShardState state,
            class_243 candidate, UUID excludedShard) {
        double minimum = Double.MAX_VALUE;
        for (UUID shardId : state.shards) {
            if (shardId.equals(excludedShard)) {
                continue;
            }
            BloodShardEntity existing = shard(world, shardId);
            if (existing != null) {
                minimum = Math.min(minimum, candidate.method_1025(existing.getFormationOffset()));
            }
        }
        return minimum;
    }

    /**
     * Turns a local offset into a world position from the player's position and yaw, animated by
     * the given time.
     */
    private static class_243 formationPosition(class_3222 player, class_243 local, double animationTime) {
        return BloodShardFormation.worldPosition(
                player.method_19538(), player.method_36454(), local, animationTime);
    }

    /**
     * Places the tap shard 0.80 along the aim from the eyes, lowered by 0.16.
     */
    private static class_243 tapPosition(class_3222 player, class_243 direction) {
        return player.method_33571().method_1019(direction.method_1021(0.80D))
                .method_1031(0.0D, -0.16D, 0.0D);
    }

    /**
     * Falls back to a unit +Z direction when the look vector is near zero, so later normalizing
     * and launching never work on a zero vector.
     */
    private static class_243 aimDirection(class_3222 player) {
        class_243 direction = player.method_5828(1.0F);
        return direction.method_1027() < 1.0E-6D ? new class_243(0.0D, 0.0D, 1.0D) : direction.method_1029();
    }

    /**
     * Pitch varies from 0.65 to 0.83 per shard. The second, fixed-pitch layer plays at 45% of the
     * given volume.
     */
    private static void formationSound(class_3222 player, class_243 position, float volume) {
        class_3218 world = player.method_51469();
        world.method_43128(null, position.field_1352, position.field_1351, position.field_1350,
                class_3417.field_15148, class_3419.field_15248, volume,
                0.65F + player.method_6051().method_43057() * 0.18F);
        world.method_43128(null, position.field_1352, position.field_1351, position.field_1350,
                class_3417.field_28036, class_3419.field_15248, volume * 0.45F, 0.75F);
    }

    /**
     * A state entry that only holds a running cooldown counts as inactive.
     */
    public static boolean isActive(class_3222 player) {
        ShardState state = STATES.get(player.method_5667());
        return state != null && (state.inputDown || state.phase != BloodShardAbilityState.IDLE);
    }

    public static BloodShardAbilityState getState(class_3222 player) {
        ShardState state = STATES.get(player.method_5667());
        return state == null ? BloodShardAbilityState.IDLE : state.phase;
    }

    /**
     * True only while the shard is still in its owner's tracking list. Launch paths drop shards
     * from these lists, so a launched shard reports false. The player map is checked first, then
     * the mob map under the same owner UUID.
     */
    static boolean ownsUnlaunched(BloodShardEntity shard) {
        class_1309 owner = shard.getOwner();
        if (owner == null) {
            return false;
        }
        if (owner instanceof class_3222 player) {
            ShardState state = STATES.get(player.method_5667());
            if (state != null && state.shards.contains(shard.method_5667())) {
                return true;
            }
        }
        MobShardState mobState = MOB_STATES.get(owner.method_5667());
        return mobState != null && mobState.shards.contains(shard.method_5667());
    }

    /**
     * Removing the entry also discards any cooldown. CANCELLING is sent even when no state
     * existed.
     */
    public static void cancel(class_3222 player) {
        ShardState state = STATES.remove(player.method_5667());
        if (state != null) {
            shatterUnlaunched(player.method_51469(), state);
        }
        BloodManipulationNetworking.sendShardState(player, BloodShardAbilityState.CANCELLING, 0);
    }

    /**
     * Sends no packet, unlike cancel, because this runs on disconnect or after the player has
     * already left the world.
     */
    private static void cancelInWorld(class_3222 player, class_3218 world) {
        ShardState state = STATES.remove(player.method_5667());
        if (state != null) {
            shatterUnlaunched(world, state);
        }
    }

    /**
     * Only forming shards shatter, and flying or embedded ones are left alone. The list is cleared
     * so that ownsUnlaunched no longer claims any of them.
     */
    private static void shatterUnlaunched(class_3218 world, ShardState state) {
        for (UUID shardId : state.shards) {
            BloodShardEntity shard = shard(world, shardId);
            if (shard != null && shard.getLifecycle() != BloodShardLifecycle.FLYING
                    && shard.getLifecycle() != BloodShardLifecycle.EMBEDDED) {
                shard.shatter();
            }
        }
        state.shards.clear();
    }

    private static void removeMissing(class_3218 world, ShardState state) {
        state.shards.removeIf(id -> shard(world, id) == null);
    }

    private static void removeMissing(class_3218 world, List<UUID> shardIds) {
        shardIds.removeIf(id -> shard(world, id) == null);
    }

    /**
     * An empty list counts as not materialized. Callers therefore check for emptiness first, or
     * they would wait forever.
     */
    private static boolean allShardsMaterialized(class_3218 world, List<UUID> shardIds) {
        if (shardIds.isEmpty()) {
            return false;
        }
        for (UUID shardId : shardIds) {
            BloodShardEntity shard = shard(world, shardId);
            if (shard == null || !shard.isMaterialized()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the tap path uses this, and it tracks at most one shard.
     */
    private static BloodShardEntity firstShard(class_3218 world, ShardState state) {
        return state.shards.isEmpty() ? null : shard(world, state.shards.get(0));
    }

    /**
     * The lookup is limited to the given world, and any entity that is not a shard counts as
     * missing.
     */
    private static BloodShardEntity shard(class_3218 world, UUID id) {
        net.minecraft.class_1297 entity = world.method_14190(id);
        return entity instanceof BloodShardEntity shard ? shard : null;
    }

    /**
     * Resets to IDLE but leaves the cooldown and age untouched. The state entry itself is removed
     * later by tick's cleanup.
     */
    private static void finish(ShardState state, class_3222 player) {
        state.phase = BloodShardAbilityState.IDLE;
        state.shards.clear();
        state.inputDown = false;
        state.creationStopped = false;
        state.releaseDelayTicks = 0;
        sync(player, state);
    }

    /**
     * The client receives the phase together with the number of tracked shards.
     */
    private static void sync(class_3222 player, ShardState state) {
        BloodManipulationNetworking.sendShardState(player, state.phase, state.shards.size());
    }

    private static void syncIdle(class_3222 player) {
        BloodManipulationNetworking.sendShardState(player, BloodShardAbilityState.IDLE, 0);
    }

    private static boolean canUse(class_3222 player) {
        return player.method_5805() && !PowerSilenceManager.isSilenced(player)
                && PowerAbilityAccess.has(player, ModPowers.BLOOD_MANIPULATION);
    }

    /**
     * TAP forms one shard. BARRAGE forms up to min(6, shard cap).
     */
    public enum MobCast {
        TAP,
        BARRAGE
    }

    /**
     * Result of one mob tick: keep ticking, ended normally, or cancelled with shards shattered.
     */
    public enum MobPowerTick {
        ACTIVE,
        FINISHED,
        ABORTED
    }

    /**
     * Mob cast state. targetUuid pins the target chosen at start, and targetCount is fixed for the
     * whole cast.
     */
    private static final class MobShardState {
        private final MobCast cast;
        private final UUID targetUuid;
        private final int targetCount;
        private final List<UUID> shards = new ArrayList<>();
        private int age;
        private int creationTicker;
        private int releaseDelayTicks;
        private boolean creationStopped;
        private boolean releaseDelayStarted;
        private boolean launched;

        private MobShardState(MobCast cast, UUID targetUuid, int targetCount) {
            this.cast = cast;
            this.targetUuid = targetUuid;
            this.targetCount = targetCount;
        }
    }

    /**
     * Player state. creationProgress carries fractional creation speed between ticks, and
     * releaseDirection defaults to +Z until a release captures the aim.
     */
    private static final class ShardState {
        private final List<UUID> shards = new ArrayList<>();
        private BloodShardAbilityState phase = BloodShardAbilityState.IDLE;
        private boolean inputDown;
        private boolean creationStopped;
        private int heldTicks;
        private int creationTicker;
        private double creationProgress;
        private int cooldownTicks;
        private long age;
        private class_243 releaseDirection = new class_243(0.0D, 0.0D, 1.0D);
        private int releaseDelayTicks;
    }

    /**
     * Ticks a mob waits after all its shards have materialized before launching them.
     */
    private static final int MOB_FINAL_FORMATION_DELAY_TICKS = 20;
    // Fixed arrowhead positions used when no random placement is free
    private static final class_243[] FALLBACK_ARROWHEAD_SLOTS = new class_243[] {
            new class_243(-1.40D, 1.20D, -0.35D),
            new class_243(1.40D, 1.60D, -0.35D),
            new class_243(-0.85D, 2.25D, 0.55D),
            new class_243(0.85D, 1.25D, 0.55D),
            new class_243(-1.35D, 1.65D, 1.10D),
            new class_243(0.00D, 2.45D, 1.10D),
            new class_243(1.35D, 1.85D, 1.10D),
            new class_243(-1.75D, 2.40D, 1.70D),
            new class_243(-0.65D, 1.45D, 1.70D),
            new class_243(0.65D, 2.65D, 1.70D),
            new class_243(1.75D, 1.40D, 1.70D),
            new class_243(-2.00D, 1.55D, 2.35D),
            new class_243(-1.00D, 2.55D, 2.35D),
            new class_243(0.00D, 1.60D, 2.35D),
            new class_243(1.00D, 1.90D, 2.35D),
            new class_243(2.00D, 2.35D, 2.35D),
    };
}
