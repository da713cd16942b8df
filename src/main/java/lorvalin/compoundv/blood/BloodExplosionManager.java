/*
 * Runs the blood explosion ability on the server for players and for mob casters. A player drives
 * it through setAbilityInput press and release calls plus the per-tick tick(player). A release
 * before the hold threshold fires a quick explosion at whatever is aimed at. Holding past the
 * threshold concentrates on one target, raising progress toward a lethal detonation, and progress
 * decays when aim is lost or the input is released. Player state lives in STATES and includes
 * per-target cooldowns that keep an entry alive after the ability goes idle. Mob casters use
 * MOB_STATES through canStart, start, tick(caster), release and cancel, and state changes reach
 * clients through sync and visual broadcasts.
 */
package lorvalin.compoundv.blood;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.PhysicalBloodEffects;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.power.ForgivingTargeting;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobAimController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;

public final class BloodExplosionManager {
    /**
     * TAP makes start deal the quick explosion at once and mark the state finished. CHARGED leaves
     * the state running so tick(caster) builds progress.
     */
    public enum MobCast {
        TAP,
        CHARGED
    }

    /**
     * Result of tick(caster). ACTIVE means progress is still running. FINISHED covers detonation,
     * release, a timed-out lost aim, or no state. ABORTED covers a null caster, a dead or
     * powerless caster, or a lost target.
     */
    public enum MobPowerTick {
        ACTIVE,
        FINISHED,
        ABORTED
    }

    /**
     * Keyed by player UUID. An entry is created on a press or an uncontrolled explosion. It is
     * removed once the phase is IDLE and no target cooldown remains, or when clear runs.
     */
    private static final Map<UUID, ExplosionState> STATES = new ConcurrentHashMap<>();
    /**
     * Keyed by caster UUID. Finished entries stay in the map until cancel removes them or start
     * replaces them.
     */
    private static final Map<UUID, MobExplosionState> MOB_STATES = new ConcurrentHashMap<>();
    /**
     * Passed to MobAimController.trackDirection each tick as the turn limit in degrees.
     */
    private static final double MOB_CONCENTRATION_TURN_DEGREES = 3.25D;
    /**
     * Maximum angle in degrees between the mob's tracked direction and the line to the target for
     * a tick to count as aimed.
     */
    private static final double MOB_CONCENTRATION_CONE_DEGREES = 6.0D;
    /**
     * Ticks of aim loss a mob may suffer after a valid-aim tick before progress starts decaying.
     */
    private static final int MOB_CONCENTRATION_GRACE_TICKS = 6;

    private BloodExplosionManager() {
    }

    public static void register() {
        // A disconnect clears the state without sending an owner CANCELLING packet, but the IDLE
        // visual is still broadcast.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.field_14140, false));
        // Passes the origin world so the target warning and IDLE visual reach the world the
        // concentration happened in. clear also resets the visual in the player's new world.
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> clear(player, true, origin));
    }

    /**
     * Per-tick driver for one player. It first checks canUse, then prunes expired cooldowns and
     * counts held ticks, then runs one branch: focus, decay, or idle finish. Example with a
     * threshold of 5: the press sets heldTicks to 0, the next five ticks raise it to 5, and
     * focusing starts on that fifth tick.
     */
    public static void tick(class_3222 player) {
        ExplosionState state = STATES.get(player.method_5667());
        // Losing access mid-use, for example by dying or being silenced, wipes the state and its
        // cooldowns and notifies the owner.
        if (!canUse(player)) {
            if (state != null) {
                clear(player, true);
            }
            return;
        }
        if (state == null) {
            return;
        }
        // Remembered so an expired cooldown forces a sync on this tick even without a phase
        // change.
        boolean cooldownEnded = pruneTargetCooldowns(player, state);
        // Assigns the phase directly instead of calling setPhase, so this step alone never sets
        // phaseChanged.
        if (state.inputDown && state.heldTicks < BloodManipulationConfig.current().bloodExplosionHoldThresholdTicks) {
            state.heldTicks++;
            state.phase = BloodExplosionAbilityState.PRESS_PENDING;
        }
        boolean focusing = state.inputDown && state.heldTicks >= BloodManipulationConfig.current().bloodExplosionHoldThresholdTicks;
        if (focusing) {
            // Reapplied every focusing tick with a 3-tick duration, so it runs out shortly after
            // focusing stops. The amplifier comes from config.
            player.method_6092(new class_1293(class_1294.field_5909, 3, BloodManipulationConfig.current().bloodExplosionCasterSlownessAmplifier, true, false, false));
            tickFocus(player, state);
        } else if (state.progress > 0.0D) {
            decay(player, state);
        } else if (!state.inputDown && !hasCooldown(state)) {
            finishIdle(player, state);
        }
        // The identity check skips the sync when a branch above removed the state, because
        // finishIdle has already synced. Otherwise the state syncs every second tick, or at once
        // after a phase change or an expired cooldown.
        if (STATES.get(player.method_5667()) == state && (++state.syncTicker % 2 == 0 || state.phaseChanged || cooldownEnded)) {
            sync(player, state);
            state.phaseChanged = false;
        }
    }

    /**
     * Handles press and release edges. A press only resets the hold counter. The release decides
     * between a tap and the end of a hold by comparing heldTicks with the threshold. A press is
     * ignored while piercing input is locked. A press dissolves manipulation, and if shards are
     * active it only cancels them.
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
        if (pressed && BloodShardManager.isActive(player)) {
            BloodShardManager.cancel(player);
            return;
        }
        ExplosionState state = STATES.computeIfAbsent(player.method_5667(), ignored -> new ExplosionState());
        // A repeated press or repeated release carries no edge and is ignored.
        if (state.inputDown == pressed) {
            return;
        }
        if (pressed) {
            state.inputDown = true;
            state.heldTicks = 0;
            setPhase(state, BloodExplosionAbilityState.PRESS_PENDING);
            sync(player, state);
            return;
        }
        if (!state.inputDown) {
            return;
        }
        state.inputDown = false;
        // Tap path: the target is picked fresh at release time, and its cooldown is checked first
        // so a recently hit target only shows the remaining time. A bloodless target or no target
        // just returns to IDLE.
        if (state.heldTicks < BloodManipulationConfig.current().bloodExplosionHoldThresholdTicks) {
            clearStoredTarget(player, state);
            class_1309 target = aimedLivingTarget(player);
            int remainingCooldown = targetCooldownTicks(player, state, target);
            if (remainingCooldown > 0) {
                showCooldown(player, remainingCooldown);
                setPhase(state, BloodExplosionAbilityState.IDLE);
            } else if (target != null && !hasBlood(target)) {
                setPhase(state, BloodExplosionAbilityState.IDLE);
            } else if (target != null) {
                quickExplosion(player, target);
                startTargetCooldown(player, state, target);
                setPhase(state, BloodExplosionAbilityState.IDLE);
            } else {
                setPhase(state, BloodExplosionAbilityState.IDLE);
            }
        } else if (state.progress > 0.0D) {
            setPhase(state, BloodExplosionAbilityState.DECAYING);
        } else {
            setPhase(state, BloodExplosionAbilityState.IDLE);
        }
        // Reset after every release so the next press counts from zero and no leftover grace
        // carries over.
        state.heldTicks = 0;
        state.graceTicks = 0;
        sync(player, state);
        // The state is kept while cooldowns are pending, because removing it would forget them.
        if (state.phase == BloodExplosionAbilityState.IDLE && !hasCooldown(state)) {
            STATES.remove(player.method_5667());
        }
    }

    public static boolean isActive(class_3222 player) {
        ExplosionState state = STATES.get(player.method_5667());
        // PRESS_PENDING counts only through inputDown. IDLE and CANCELLING count as inactive
        // unless progress remains.
        return state != null && (state.inputDown || state.progress > 0.0D || state.phase == BloodExplosionAbilityState.SEEKING || state.phase == BloodExplosionAbilityState.CONCENTRATING || state.phase == BloodExplosionAbilityState.DECAYING || state.phase == BloodExplosionAbilityState.DETONATING);
    }

    public static void cancel(class_3222 player) {
        clear(player, true);
    }

    /**
     * Sends CANCELLING to the owner even when no state exists, so the client always resets. The
     * phase passes through CANCELLING and returns to IDLE in the same call, and target cooldowns
     * survive.
     */
    public static void cancelActive(class_3222 player) {
        ExplosionState state = STATES.get(player.method_5667());
        if (state == null) {
            BloodManipulationNetworking.sendExplosionOwnerState(player, BloodExplosionAbilityState.CANCELLING, -1, 0.0F, 0, 0);
            return;
        }
        clearStoredTarget(player, state);
        state.inputDown = false;
        state.heldTicks = 0;
        state.graceTicks = 0;
        setPhase(state, BloodExplosionAbilityState.CANCELLING);
        BloodManipulationNetworking.sendExplosionOwnerState(player, BloodExplosionAbilityState.CANCELLING, -1, 0.0F, 0, 0);
        BloodManipulationNetworking.broadcastExplosionVisual(player, -1, 0.0F, BloodExplosionAbilityState.IDLE);
        setPhase(state, BloodExplosionAbilityState.IDLE);
        if (!hasCooldown(state)) {
            STATES.remove(player.method_5667());
        }
    }

    /**
     * Hits one random eligible living entity near the player with the tap damage and starts its
     * cooldown. An entity is eligible when rawTarget accepts it, it is within range, it has blood,
     * and it is not on cooldown. If no target is found, the new state holds no cooldown, and the
     * next tick(player) removes it through finishIdle or clear.
     */
    public static void fireUncontrolledExplosion(class_3222 player) {
        if (!canUse(player)) {
            return;
        }
        class_3218 world = player.method_51469();
        ExplosionState state = STATES.computeIfAbsent(player.method_5667(), ignored -> new ExplosionState());
        pruneTargetCooldowns(player, state);
        double range = 15.0D;
        class_238 area = player.method_5829().method_1014(range);
        // The box query expands the player's box by 15, and the squared-distance test trims the
        // result to 225 (15 squared).
        List<class_1309> targets = new ArrayList<>(world.method_8390(
                class_1309.class,
                area,
                entity -> rawTarget(player, entity) && entity.method_5858(player) <= range * range && hasBlood(entity) && targetCooldownTicks(player, state, entity) <= 0
        ));
        if (!targets.isEmpty()) {
            // Uniform pick using the world's random source.
            class_1309 target = targets.get(world.field_9229.method_43048(targets.size()));
            quickExplosion(player, target);
            startTargetCooldown(player, state, target);
        }
    }

    /**
     * Requires a live caster that has the power and a locked target that is not the caster, is
     * alive, is not excluded by method_7325, and has blood. A caster with an unfinished cast
     * cannot start another. Both cast kinds share these checks.
     */
    public static boolean canStart(PowerCaster caster, MobCast cast) {
        if (caster == null || cast == null || !caster.alive() || !caster.has(ModPowers.BLOOD_MANIPULATION)) {
            return false;
        }
        class_1309 target = caster.lockedTarget();
        if (target == null || target == caster.entity() || !target.method_5805() || target.method_7325() || !BloodSpillManager.hasBlood(target)) {
            return false;
        }
        MobExplosionState state = MOB_STATES.get(caster.uuid());
        return state == null || state.finished;
    }

    /**
     * Replaces any finished state for this caster. The aim direction is seeded from the caster so
     * tracking turns from where it already looks.
     */
    public static boolean start(PowerCaster caster, MobCast cast) {
        if (!canStart(caster, cast)) {
            return false;
        }
        class_1309 owner = caster.entity();
        class_1309 target = caster.lockedTarget();
        MobExplosionState state = new MobExplosionState(cast, target.method_5667());
        state.direction = caster.aimDirection();
        MOB_STATES.put(owner.method_5667(), state);
        if (cast == MobCast.TAP) {
            quickExplosionGeneric(owner, target);
            state.finished = true;
        }
        return true;
    }

    /**
     * Advances one charged mob cast per tick. Each valid-aim tick adds 1/concentrationTicks, so 40
     * configured ticks need 40 aimed ticks. A miss first spends up to 6 grace ticks holding
     * progress, then decays it. A new state starts with zero grace, so it decays straight away
     * until the first valid-aim tick.
     */
    public static MobPowerTick tick(PowerCaster caster) {
        if (caster == null) {
            return MobPowerTick.ABORTED;
        }
        if (!caster.alive() || !caster.has(ModPowers.BLOOD_MANIPULATION)) {
            cancel(caster);
            return MobPowerTick.ABORTED;
        }
        MobExplosionState state = MOB_STATES.get(caster.uuid());
        if (state == null || state.finished) {
            return MobPowerTick.FINISHED;
        }
        class_1309 target = resolveTarget(caster.entity(), state.targetUuid);
        if (target == null || !target.method_5805() || !BloodSpillManager.hasBlood(target)) {
            cancel(caster);
            return MobPowerTick.ABORTED;
        }

        boolean validAim = updateAndValidateMobConcentrationAim(caster, state, target);
        BloodManipulationConfig config = BloodManipulationConfig.current();
        BloodExplosionAbilityState phase;
        if (validAim) {
            state.graceTicks = MOB_CONCENTRATION_GRACE_TICKS;
            state.lostTicks = 0;
            // Math.max(1, ...) keeps a zero or negative config value from dividing by zero or
            // driving progress down.
            state.progress = Math.min(1.0D, state.progress + 1.0D / Math.max(1, config.bloodExplosionConcentrationTicks));
            applyTargetSlow(target, state.progress);
            phase = BloodExplosionAbilityState.CONCENTRATING;
        } else {
            state.lostTicks++;
            if (state.graceTicks > 0) {
                state.graceTicks--;
                applyTargetSlow(target, state.progress);
                phase = BloodExplosionAbilityState.SEEKING;
            } else {
                // A percent per second turned into a fraction per tick at 20 ticks per second.
                // Example: 50 gives 0.025 per tick, so full progress drains in 40 ticks.
                double decayPerTick = config.bloodExplosionDecayPercentPerSecond / 2000.0D;
                state.progress = Math.max(0.0D, state.progress - decayPerTick);
                applyTargetSlow(target, state.progress);
                phase = BloodExplosionAbilityState.DECAYING;
            }
        }
        BloodManipulationNetworking.broadcastExplosionVisual((class_3218) caster.entity().method_37908(),
                caster.entityId(), target.method_5628(), (float) state.progress, phase);

        // Compared just under 1.0 because summing 1/N N times can fall a hair short of 1.0 in
        // floating point.
        if (state.progress >= 0.99999999D) {
            detonateGeneric(caster.entity(), target);
            state.finished = true;
            return MobPowerTick.FINISHED;
        }
        // Ends the cast once progress is spent and aim has been lost for more than 26 ticks in a
        // row. lostTicks resets on every valid-aim tick.
        if (state.progress <= 1.0E-8D && state.lostTicks > 26) {
            state.finished = true;
            return MobPowerTick.FINISHED;
        }
        return MobPowerTick.ACTIVE;
    }

    /**
     * Turns the mob's tracked direction toward the target and applies it. A tick counts as aimed
     * only when line of sight through method_6057 holds and the angle is within the cone. Example:
     * a dot product of 0.995 gives about 5.7 degrees, which passes the 6-degree cone.
     */
    private static boolean updateAndValidateMobConcentrationAim(PowerCaster caster, MobExplosionState state, class_1309 target) {
        if (!(caster.entity() instanceof class_1308 mob) || target == null || !target.method_5805()) {
            return false;
        }
        state.direction = MobAimController.trackDirection(mob, state.direction, target, MOB_CONCENTRATION_TURN_DEGREES);
        MobAimController.applyDirection(mob, state.direction);
        if (!mob.method_6057(target)) {
            return false;
        }
        class_243 toTarget = target.method_33571().method_1020(mob.method_33571());
        // Eye positions that coincide count as aimed, which avoids normalizing a zero vector.
        if (toTarget.method_1027() < 1.0E-8D) {
            return true;
        }
        // Clamped so rounding can never push acos outside its domain.
        double dot = class_3532.method_15350(state.direction.method_1029().method_1026(toTarget.method_1029()), -1.0D, 1.0D);
        return Math.toDegrees(Math.acos(dot)) <= MOB_CONCENTRATION_CONE_DEGREES;
    }

    /**
     * Ends a cast without detonating. The state stays in MOB_STATES marked finished, which lets
     * canStart accept a new cast.
     */
    public static void release(PowerCaster caster) {
        if (caster == null) {
            return;
        }
        MobExplosionState state = MOB_STATES.get(caster.uuid());
        if (state == null || state.finished) {
            return;
        }
        state.finished = true;
    }

    /**
     * Removes the state and broadcasts the reset visual only when a state existed.
     */
    public static void cancel(PowerCaster caster) {
        if (caster == null) {
            return;
        }
        MobExplosionState state = MOB_STATES.remove(caster.uuid());
        if (state != null) {
            BloodManipulationNetworking.broadcastExplosionVisual((class_3218) caster.entity().method_37908(),
                    caster.entityId(), -1, 0.0F, BloodExplosionAbilityState.IDLE);
        }
    }

    public static boolean isActive(PowerCaster caster) {
        if (caster == null) {
            return false;
        }
        MobExplosionState state = MOB_STATES.get(caster.uuid());
        return state != null && !state.finished;
    }

    public static boolean locksAim(PowerCaster caster) {
        if (caster == null) {
            return false;
        }
        MobExplosionState state = MOB_STATES.get(caster.uuid());
        // Only an unfinished CHARGED cast holds the aim. A TAP state is already finished after
        // start.
        return state != null && !state.finished && state.cast == MobCast.CHARGED;
    }

    public static boolean isFinished(PowerCaster caster) {
        // A null caster reports finished, so callers never wait on it.
        if (caster == null) {
            return true;
        }
        MobExplosionState state = MOB_STATES.get(caster.uuid());
        return state == null || state.finished;
    }

    public static void depower(PowerCaster caster) {
        cancel(caster);
    }

    /**
     * Resolves the stored UUID in the owner's server world. Null when the owner is not in a server
     * world or the entity is missing or not living.
     */
    private static class_1309 resolveTarget(class_1309 owner, UUID uuid) {
        if (uuid == null || !(owner.method_37908() instanceof class_3218 world)) {
            return null;
        }
        class_1297 entity = world.method_14190(uuid);
        return entity instanceof class_1309 living ? living : null;
    }

    /**
     * Mob version of the quick explosion. The target's velocity is captured before the damage and
     * restored after it, so the hit pushes nothing. field_6008 is zeroed before the hit and again
     * in restoreVelocity. A survivor gets a mouth bleed and cough, while a killed target gets a
     * gore burst. Screen shake is broadcast to a 32-block radius instead of sent per player.
     */
    private static void quickExplosionGeneric(class_1309 caster, class_1309 target) {
        class_3218 world = (class_3218) caster.method_37908();
        class_243 velocity = target.method_18798();
        target.field_6008 = 0;
        target.method_5643(ModDamageTypes.indirectSource(world, ModDamageTypes.BLOOD_EXPLOSION_QUICK, caster),
                (float) BloodManipulationConfig.current().bloodExplosionTapDamage);
        restoreVelocity(target, velocity);
        if (target.method_5805()) {
            mouthBleed(world, target, false);
            playBloodCoughSound(world, target);
        } else {
            goreBurst(world, target, false);
        }
        playButcherRipSound(world, target);
        world.method_43128(null, target.method_23317(), target.method_23320(), target.method_23321(), class_3417.field_15148, class_3419.field_15248, 1.15F, 0.48F);
        world.method_43128(null, target.method_23317(), target.method_23323(0.65D), target.method_23321(), class_3417.field_38068, class_3419.field_15248, 0.72F, 0.62F);
        ScreenShakeNetworking.broadcast(world, target.method_19538(), 32.0D, 0.58F, 9, null);
    }

    /**
     * Mob version of detonate, with the lethal damage type and amount, the concentrated visuals
     * and a stronger broadcast shake.
     */
    private static void detonateGeneric(class_1309 caster, class_1309 target) {
        class_3218 world = (class_3218) caster.method_37908();
        class_243 velocity = target.method_18798();
        float damage = (float) BloodManipulationConfig.current().bloodExplosionLethalDamage;
        target.field_6008 = 0;
        target.method_5643(ModDamageTypes.indirectSource(world, ModDamageTypes.BLOOD_EXPLOSION_CONCENTRATED, caster), damage);
        restoreVelocity(target, velocity);
        if (target.method_5805()) {
            mouthBleed(world, target, true);
            playBloodCoughSound(world, target);
        } else {
            goreBurst(world, target, true);
        }
        playButcherRipSound(world, target);
        world.method_43128(null, target.method_23317(), target.method_23323(0.65D), target.method_23321(), class_3417.field_15152, class_3419.field_15248, 1.1F, 0.58F);
        world.method_43128(null, target.method_23317(), target.method_23320(), target.method_23321(), class_3417.field_15095, class_3419.field_15248, 1.2F, 0.46F);
        ScreenShakeNetworking.broadcast(world, target.method_19538(), 32.0D, 1.12F, 18, null);
    }

    /**
     * One focusing tick, checked in this order: aim, blood, cooldown, target change, then progress
     * gain. A different aimed entity resets progress to zero, so progress never carries between
     * targets. Example: with 60 concentration ticks, 60 consecutive aimed ticks on the same target
     * detonate it. Unlike the mob path, the division has no guard against zero.
     */
    private static void tickFocus(class_3222 player, ExplosionState state) {
        class_1309 aimed = aimedLivingTarget(player);
        if (aimed == null) {
            tickLostFocus(player, state, false);
            return;
        }
        if (!hasBlood(aimed)) {
            tickLostFocus(player, state, true);
            return;
        }
        int remainingCooldown = targetCooldownTicks(player, state, aimed);
        // A target on cooldown drops any stored target and shows the remaining time without
        // building progress.
        if (remainingCooldown > 0) {
            if (state.targetUuid != null) {
                clearStoredTarget(player, state);
            }
            setPhase(state, BloodExplosionAbilityState.SEEKING);
            showCooldown(player, remainingCooldown);
            return;
        }
        if (state.targetUuid == null || !state.targetUuid.equals(aimed.method_5667())) {
            clearStoredTarget(player, state);
            state.targetUuid = aimed.method_5667();
            state.targetEntityId = aimed.method_5628();
            state.progress = 0.0D;
        }
        // Grace is refilled on every aimed tick, so it counts only consecutive misses.
        state.graceTicks = BloodManipulationConfig.current().bloodExplosionAimGraceTicks;
        setPhase(state, BloodExplosionAbilityState.CONCENTRATING);
        state.progress = Math.min(1.0D, state.progress + 1.0D / BloodManipulationConfig.current().bloodExplosionConcentrationTicks);
        applyTargetSlow(aimed, state.progress);
        tickConcentrationShake(player, state, aimed);
        showProgress(player, state.progress, false);
        // detonate resets progress, releases the input and sets IDLE, so the player must press
        // again to start a new concentration.
        if (state.progress >= 0.99999999D) {
            detonate(player, state, aimed);
        }
    }

    /**
     * Handles a focusing tick with no usable aimed target. If the stored target is gone or
     * invalid, progress is dropped. If grace remains, progress is held and the stored target stays
     * slowed. If grace is used up, progress decays. With no progress, the player only sees a seek
     * message. The bloodless flag only changes which message is shown.
     */
    private static void tickLostFocus(class_3222 player, ExplosionState state, boolean bloodless) {
        class_1309 stored = state.progress > 0.0D ? storedTarget(player, state) : null;
        if (state.progress > 0.0D && stored == null) {
            clearStoredTarget(player, state);
            setPhase(state, BloodExplosionAbilityState.SEEKING);
            if (bloodless) {
                showBloodless(player);
            } else {
                player.method_7353(class_2561.method_43471("message.compoundv.blood_explosion.no_target"), true);
            }
        } else if (state.progress > 0.0D && state.graceTicks > 0) {
            state.graceTicks--;
            setPhase(state, BloodExplosionAbilityState.SEEKING);
            applyTargetSlow(stored, state.progress);
            if (bloodless) {
                showBloodless(player);
            } else {
                showProgress(player, state.progress, false, " — Holding");
            }
        } else if (state.progress > 0.0D) {
            decay(player, state);
            if (bloodless) {
                showBloodless(player);
            }
        } else {
            setPhase(state, BloodExplosionAbilityState.SEEKING);
            if (bloodless) {
                showBloodless(player);
            } else {
                player.method_7353(class_2561.method_43471("message.compoundv.blood_explosion.no_target"), true);
            }
        }
    }

    /**
     * Drains progress toward zero while the stored target remains valid. It runs during a hold
     * without aim and after a release. Example: progress 0.3 with a decay of 0.025 per tick
     * reaches zero in 12 ticks. At zero, the target is cleared, and the state either returns to
     * seeking or pending, or finishes idle if the input is up.
     */
    private static void decay(class_3222 player, ExplosionState state) {
        class_1309 target = storedTarget(player, state);
        if (target == null) {
            clearStoredTarget(player, state);
            if (state.inputDown) {
                setPhase(state, BloodExplosionAbilityState.SEEKING);
                player.method_7353(class_2561.method_43471("message.compoundv.blood_explosion.no_target"), true);
            } else {
                finishIdle(player, state);
            }
            return;
        }
        setPhase(state, BloodExplosionAbilityState.DECAYING);
        double decayPerTick = BloodManipulationConfig.current().bloodExplosionDecayPercentPerSecond / 2000.0D;
        state.progress = Math.max(0.0D, state.progress - decayPerTick);
        applyTargetSlow(target, state.progress);
        showProgress(player, state.progress, true);
        if (state.progress <= 0.0D) {
            clearStoredTarget(player, state);
            if (state.inputDown) {
                // Still holding: SEEKING past the threshold, otherwise back to PRESS_PENDING.
                setPhase(state, state.heldTicks >= BloodManipulationConfig.current().bloodExplosionHoldThresholdTicks
                        ? BloodExplosionAbilityState.SEEKING
                        : BloodExplosionAbilityState.PRESS_PENDING);
            } else {
                finishIdle(player, state);
            }
        }
    }

    /**
     * Player version of the quick explosion. The same velocity restore keeps it free of knockback.
     * The caster and a player victim each get a separate shake, the victim's being stronger.
     */
    private static void quickExplosion(class_3222 caster, class_1309 target) {
        class_243 velocity = target.method_18798();
        target.field_6008 = 0;
        target.method_5643(ModDamageTypes.indirectSource(caster.method_51469(), ModDamageTypes.BLOOD_EXPLOSION_QUICK, caster),
                (float) BloodManipulationConfig.current().bloodExplosionTapDamage);
        restoreVelocity(target, velocity);
        if (target.method_5805()) {
            mouthBleed(caster.method_51469(), target, false);
            playBloodCoughSound(caster.method_51469(), target);
        } else {
            goreBurst(caster.method_51469(), target, false);
        }
        playButcherRipSound(caster.method_51469(), target);
        caster.method_51469().method_43128(null, target.method_23317(), target.method_23320(), target.method_23321(), class_3417.field_15148, class_3419.field_15248, 1.15F, 0.48F);
        caster.method_51469().method_43128(null, target.method_23317(), target.method_23323(0.65D), target.method_23321(), class_3417.field_38068, class_3419.field_15248, 0.72F, 0.62F);
        ScreenShakeNetworking.send(caster, 0.58F, 9);
        if (target instanceof class_3222 victim) {
            ScreenShakeNetworking.send(victim, 0.82F, 11);
        }
    }

    /**
     * Syncs DETONATING before applying the damage so clients see that phase. Afterwards it starts
     * the target cooldown, clears the target, releases the input and syncs IDLE. The new cooldown
     * keeps the state entry alive afterwards.
     */
    private static void detonate(class_3222 caster, ExplosionState state, class_1309 target) {
        setPhase(state, BloodExplosionAbilityState.DETONATING);
        sync(caster, state);
        class_243 velocity = target.method_18798();
        float damage = (float) BloodManipulationConfig.current().bloodExplosionLethalDamage;
        target.field_6008 = 0;
        target.method_5643(ModDamageTypes.indirectSource(caster.method_51469(), ModDamageTypes.BLOOD_EXPLOSION_CONCENTRATED, caster), damage);
        restoreVelocity(target, velocity);
        if (target.method_5805()) {
            mouthBleed(caster.method_51469(), target, true);
            playBloodCoughSound(caster.method_51469(), target);
        } else {
            goreBurst(caster.method_51469(), target, true);
        }
        playButcherRipSound(caster.method_51469(), target);
        caster.method_51469().method_43128(null, target.method_23317(), target.method_23323(0.65D), target.method_23321(), class_3417.field_15152, class_3419.field_15248, 1.1F, 0.58F);
        caster.method_51469().method_43128(null, target.method_23317(), target.method_23320(), target.method_23321(), class_3417.field_15095, class_3419.field_15248, 1.2F, 0.46F);
        ScreenShakeNetworking.send(caster, 1.12F, 18);
        if (target instanceof class_3222 victim) {
            ScreenShakeNetworking.send(victim, 1.55F, 22);
        }
        startTargetCooldown(caster, state, target);
        clearStoredTarget(caster, state);
        state.inputDown = false;
        state.heldTicks = 0;
        setPhase(state, BloodExplosionAbilityState.IDLE);
        sync(caster, state);
    }

    public static void playReincorporationExplosion(class_3222 source, class_1309 target) {
        playReincorporationExplosion((class_1309) source, target);
    }

    /**
     * Plays only the detonation visuals, sounds and shakes. It deals no damage, and it does
     * nothing unless the source is in a server world.
     */
    public static void playReincorporationExplosion(class_1309 source, class_1309 target) {
        if (source == null || target == null || !(source.method_37908() instanceof class_3218 world)) {
            return;
        }
        if (target.method_5805()) {
            mouthBleed(world, target, true);
            playBloodCoughSound(world, target);
        } else {
            goreBurst(world, target, true);
        }
        playButcherRipSound(world, target);
        world.method_43128(null, target.method_23317(), target.method_23323(0.65D), target.method_23321(), class_3417.field_15152, class_3419.field_15248, 1.1F, 0.58F);
        world.method_43128(null, target.method_23317(), target.method_23320(), target.method_23321(), class_3417.field_15095, class_3419.field_15248, 1.2F, 0.46F);
        if (source instanceof class_3222 player) {
            ScreenShakeNetworking.send(player, 1.12F, 18);
        }
        if (target instanceof class_3222 victim) {
            ScreenShakeNetworking.send(victim, 1.55F, 22);
        }
    }

    private static class_1309 aimedLivingTarget(class_3222 player) {
        // Uses the configured explosion range, with rawTarget as the filter, so bloodless entities
        // can still be aimed at and get a bloodless message.
        return ForgivingTargeting.findLookTarget(
                player,
                BloodManipulationConfig.current().bloodExplosionRange,
                0.45D,
                entity -> rawTarget(player, entity)
        );
    }

    private static boolean rawTarget(class_3222 caster, class_1309 target) {
        // Rejects the caster itself, dead entities, and entities for which method_7325 is true.
        // Blood is checked separately.
        return target != caster && target.method_5805() && !target.method_7325();
    }

    private static boolean validTarget(class_3222 caster, class_1309 target) {
        return rawTarget(caster, target) && hasBlood(target);
    }

    private static boolean hasBlood(class_1309 target) {
        return BloodSpillManager.hasBlood(target);
    }

    /**
     * Re-resolved from the UUID on every call. Null when the entity has left the world or no
     * longer passes validTarget, which callers treat as a lost target.
     */
    private static class_1309 storedTarget(class_3222 player, ExplosionState state) {
        if (state.targetUuid == null) {
            return null;
        }
        class_1297 entity = player.method_51469().method_14190(state.targetUuid);
        return entity instanceof class_1309 living && validTarget(player, living) ? living : null;
    }

    /**
     * Maps progress onto three ascending config thresholds. Example: with thresholds 0.25, 0.5 and
     * 0.75, progress 0.6 gives amplifier 1. Below the first threshold nothing is applied. The
     * 3-tick duration means the slow lasts only while callers keep reapplying it.
     */
    private static void applyTargetSlow(class_1309 target, double progress) {
        BloodManipulationConfig config = BloodManipulationConfig.current();
        int amplifier = progress >= config.bloodExplosionTargetSlowThresholdThree ? 2
                : progress >= config.bloodExplosionTargetSlowThresholdTwo ? 1
                : progress >= config.bloodExplosionTargetSlowThresholdOne ? 0 : -1;
        if (amplifier >= 0) {
            target.method_6092(new class_1293(class_1294.field_5909, 3, amplifier, true, false, false));
        }
    }

    /**
     * Puts back the velocity captured before the hit and zeroes field_6008 again after the damage
     * call.
     */
    private static void restoreVelocity(class_1309 target, class_243 velocity) {
        target.method_18799(velocity);
        target.field_6037 = true;
        target.field_6008 = 0;
    }

    private static void mouthBleed(class_3218 world, class_1309 target, boolean concentrated) {
        PhysicalBloodEffects.mouthJet(world, target, concentrated);
    }

    private static void playButcherRipSound(class_3218 world, class_1309 target) {
        world.method_43128(null, target.method_23317(), target.method_23323(0.5D), target.method_23321(), class_3417.field_14742, class_3419.field_15248, 0.9F, 0.78F);
    }

    private static void playBloodCoughSound(class_3218 world, class_1309 target) {
        world.method_43128(null, target.method_23317(), target.method_23320(), target.method_23321(), class_3417.field_15111, class_3419.field_15248, 0.8F, 0.85F);
    }

    /**
     * Particle spread and count scale with the target's size. Example: a concentrated burst on a
     * target 0.6 wide and 1.8 tall gives a horizontal spread of 0.72 × 2 = 1.44 and a vertical
     * spread of 1.296 × 2 = 2.592. The size score round(45.36) = 45 is clamped to 110 and doubled
     * to 220, giving 44 particles. The non-concentrated burst floors at 28.
     */
    private static void goreBurst(class_3218 world, class_1309 target, boolean concentrated) {
        PhysicalBloodEffects.goreBurst(world, target, concentrated);
        class_238 box = target.method_5829();
        class_243 center = box.method_1005();
        double sizeMultiplier = concentrated ? 2.0D : 1.0D;
        double horizontal = Math.max(0.72D, target.method_17681() * 1.18D) * sizeMultiplier;
        double vertical = Math.max(0.72D, target.method_17682() * 0.72D) * sizeMultiplier;
        int baseScale = class_3532.method_15340((int) Math.round(target.method_17681() * target.method_17682() * 42.0D), 110, 260);
        int scale = Math.min(520, (int) Math.round(baseScale * sizeMultiplier));
        world.method_14199(class_2398.field_11209, center.field_1352, center.field_1351, center.field_1350,
                Math.max(28, scale / 5), horizontal, vertical, horizontal, 0.28D);
    }

    private static void showProgress(class_3222 player, double progress, boolean fading) {
        showProgress(player, progress, fading, "");
    }

    private static void showProgress(class_3222 player, double progress, boolean fading, String suffix) {
        // Rounded to a whole percent and clamped to 0–100. The suffix is appended to the
        // translated text as it stands.
        int percent = class_3532.method_15340((int) Math.round(progress * 100.0D), 0, 100);
        player.method_7353(class_2561.method_43469(fading
                ? "message.compoundv.blood_explosion.concentration_fading"
                : "message.compoundv.blood_explosion.concentration", percent).method_27693(suffix), true);
    }

    private static void showBloodless(class_3222 player) {
        player.method_7353(class_2561.method_43471("message.compoundv.blood_explosion.bloodless"), true);
    }

    /**
     * Rounds ticks up to tenths of a second. Example: 25 ticks gives (250 + 19) / 20 = 13, shown
     * as 1.3. A single tick shows 0.1.
     */
    private static void showCooldown(class_3222 player, int ticks) {
        int tenths = (Math.max(0, ticks) * 10 + 19) / 20;
        player.method_7353(class_2561.method_43469("message.compoundv.blood_explosion.cooldown", String.format(Locale.ROOT, "%.1f", tenths / 10.0D)), true);
    }

    /**
     * No effect below half progress. The interval tightens from 16 to 10 to 6 ticks as progress
     * passes 0.80 and 0.95. shakeTicker counts only ticks at half progress or more and is reset by
     * clearStoredTarget. The caster shakes only from 0.80 upward. Example: at 0.9 the caster's
     * intensity is 0.05 + 0.1 × 0.42 = 0.092.
     */
    private static void tickConcentrationShake(class_3222 caster, ExplosionState state, class_1309 target) {
        if (state.progress < 0.50D) {
            return;
        }
        state.shakeTicker++;
        int interval = state.progress >= 0.95D ? 6 : state.progress >= 0.80D ? 10 : 16;
        if (state.shakeTicker % interval != 0) {
            return;
        }
        caster.method_51469().method_43128(null, target.method_23317(), target.method_23323(0.7D), target.method_23321(), class_3417.field_38068, class_3419.field_15248, (float) (0.28D + state.progress * 0.34D), (float) (0.72D + state.progress * 0.18D));
        if (target instanceof class_3222 victim) {
            float intensity = (float) (0.12D + state.progress * 0.34D);
            ScreenShakeNetworking.send(victim, intensity, state.progress >= 0.95D ? 6 : 4);
        }
        if (state.progress >= 0.80D) {
            float intensity = (float) (0.05D + (state.progress - 0.80D) * 0.42D);
            ScreenShakeNetworking.send(caster, intensity, state.progress >= 0.95D ? 5 : 3);
        }
    }

    private static boolean hasCooldown(ExplosionState state) {
        return !state.targetCooldownUntil.isEmpty();
    }

    /**
     * Remaining ticks are the stored end time minus the world time from method_8510. A null target
     * or an expired entry gives 0, and large gaps are capped at Integer.MAX_VALUE.
     */
    private static int targetCooldownTicks(class_3222 player, ExplosionState state, class_1309 target) {
        if (target == null) {
            return 0;
        }
        long remaining = state.targetCooldownUntil.getOrDefault(target.method_5667(), 0L) - player.method_51469().method_8510();
        return remaining <= 0L ? 0 : (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    private static void startTargetCooldown(class_3222 player, ExplosionState state, class_1309 target) {
        if (target == null) {
            return;
        }
        // An absolute end time. Hitting the same target again overwrites its entry.
        long until = player.method_51469().method_8510() + BloodManipulationConfig.current().explosionTargetCooldown;
        state.targetCooldownUntil.put(target.method_5667(), until);
    }

    /**
     * Drops entries whose end time has passed. It returns true when anything was removed, so
     * tick(player) can sync that change.
     */
    private static boolean pruneTargetCooldowns(class_3222 player, ExplosionState state) {
        int before = state.targetCooldownUntil.size();
        long now = player.method_51469().method_8510();
        state.targetCooldownUntil.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue() <= now);
        return before != state.targetCooldownUntil.size();
    }

    /**
     * phaseChanged is set only on a real change, which lets tick(player) skip redundant syncs.
     */
    private static void setPhase(ExplosionState state, BloodExplosionAbilityState phase) {
        if (state.phase != phase) {
            state.phase = phase;
            state.phaseChanged = true;
        }
    }

    /**
     * Syncs IDLE before the possible removal so clients are told even when the entry disappears.
     */
    private static void finishIdle(class_3222 player, ExplosionState state) {
        setPhase(state, BloodExplosionAbilityState.IDLE);
        state.inputDown = false;
        state.heldTicks = 0;
        state.graceTicks = 0;
        sync(player, state);
        if (!hasCooldown(state)) {
            STATES.remove(player.method_5667());
        }
    }

    /**
     * Turns off the old target's warning before forgetting it. It also resets progress, grace and
     * the shake counter, so nothing carries over to the next target.
     */
    private static void clearStoredTarget(class_3222 player, ExplosionState state) {
        if (state.targetEntityId >= 0) {
            BloodManipulationNetworking.sendExplosionWarning(player.method_51469(), player.method_5628(), state.targetEntityId, 0.0F, false);
        }
        state.targetUuid = null;
        state.targetEntityId = -1;
        state.progress = 0.0D;
        state.graceTicks = 0;
        state.shakeTicker = 0;
    }

    private static void clear(class_3222 player, boolean notify) {
        clear(player, notify, player.method_51469());
    }

    /**
     * Removes the whole entry, so pending target cooldowns are lost too. The warning and the IDLE
     * visual go to stateWorld, and also to the player's current world when that is different.
     */
    private static void clear(class_3222 player, boolean notify, class_3218 stateWorld) {
        ExplosionState state = STATES.remove(player.method_5667());
        if (state != null) {
            if (state.targetEntityId >= 0) {
                BloodManipulationNetworking.sendExplosionWarning(stateWorld, player.method_5628(), state.targetEntityId, 0.0F, false);
            }
            state.targetUuid = null;
            state.targetEntityId = -1;
            state.progress = 0.0D;
        }
        if (notify) {
            BloodManipulationNetworking.sendExplosionOwnerState(player, BloodExplosionAbilityState.CANCELLING, -1, 0.0F, 0, 0);
        }
        BloodManipulationNetworking.broadcastExplosionVisual(stateWorld, player.method_5628(), -1, 0.0F, BloodExplosionAbilityState.IDLE);
        if (stateWorld != player.method_51469()) {
            BloodManipulationNetworking.broadcastExplosionVisual(player, -1, 0.0F, BloodExplosionAbilityState.IDLE);
        }
    }

    /**
     * Sends the owner's phase and progress and broadcasts the visual. When a target is set, its
     * warning is scaled by progress times the configured warning intensity.
     */
    private static void sync(class_3222 player, ExplosionState state) {
        BloodManipulationNetworking.sendExplosionOwnerState(player, state.phase, state.targetEntityId, (float) state.progress, 0, 0);
        BloodManipulationNetworking.broadcastExplosionVisual(player, state.targetEntityId, (float) state.progress, state.phase);
        if (state.targetEntityId >= 0) {
            BloodManipulationNetworking.sendExplosionWarning(player.method_51469(), player.method_5628(), state.targetEntityId, (float) (state.progress * BloodManipulationConfig.current().bloodExplosionWarningIntensity), true);
        }
    }

    private static boolean canUse(class_3222 player) {
        return player.method_5805()
                && !PowerSilenceManager.isSilenced(player)
                && PowerAbilityAccess.has(player, ModPowers.BLOOD_MANIPULATION);
    }

    /**
     * Per-player runtime state. targetEntityId is -1 when no target is held. targetCooldownUntil
     * maps a target's UUID to the world time at which its cooldown ends.
     */
    private static final class ExplosionState {
        private BloodExplosionAbilityState phase = BloodExplosionAbilityState.IDLE;
        private UUID targetUuid;
        private int targetEntityId = -1;
        private boolean inputDown;
        private boolean phaseChanged;
        private int heldTicks;
        private final Map<UUID, Long> targetCooldownUntil = new ConcurrentHashMap<>();
        private int graceTicks;
        private int shakeTicker;
        private int syncTicker;
        private double progress;
    }

    /**
     * Per-mob cast state. direction starts pointing along +Z until start copies the caster's aim.
     */
    private static final class MobExplosionState {
        private final MobCast cast;
        private final UUID targetUuid;
        private double progress;
        private int graceTicks;
        private int lostTicks;
        private class_243 direction = new class_243(0.0D, 0.0D, 1.0D);
        private boolean finished;

        private MobExplosionState(MobCast cast, UUID targetUuid) {
            this.cast = cast;
            this.targetUuid = targetUuid;
        }
    }
}
