/*
 * Runs the blood-piercing attack on the server for two kinds of caster: players, driven by press
 * and release input, and mobs, driven through PowerCaster by canStart, start and a per-tick tick
 * call that reports ACTIVE, FINISHED or ABORTED. Per-caster progress lives in concurrent maps
 * keyed by UUID. Charging raises compression by spending surface blood near the orb before the
 * reserve. Release fires either a pulse that extends along a fixed line or a sustained beam whose
 * curved path trails the recent aim history. Player beams advance in two calls: prepare builds the
 * paths of firing beams, the caller resolves clashes, and tickPrepared applies damage and visuals.
 * Owner state and visuals are sent to clients as phases change.
 */
package lorvalin.compoundv.blood;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.PhysicalBloodEffects;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.laser.EnergyBeamClashManager;
import lorvalin.compoundv.laser.LaserImpactType;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobAimController;
import lorvalin.compoundv.sound.VanillaAbilitySoundscape;
import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.strength.SuperStrengthNetworking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

/** Server-authoritative compression and delivery for the blood orb. */
public final class BloodPiercingManager {
	/**
	 * Beam shake is sent every 4 beam ticks and lasts 6 ticks (the interval plus 2), so
	 * consecutive shakes overlap slightly.
	 */
	private static final int BEAM_SHAKE_INTERVAL_TICKS = 4;
	private static final float BEAM_SHAKE_INTENSITY = 0.13F;
	/**
	 * Ticks between a player's release and the shot; during them the orb origin and aim keep
	 * following the player.
	 */
	private static final int RELEASE_WINDUP_TICKS = 10;
    private static final double MAX_CURVE_SEGMENT_LENGTH = 1.5D;
	/**
	 * Each control segment is integrated in 4 sub-steps, and the same count is the spline
	 * subdivision, so a path with n control points yields (n - 1) * 4 + 1 points.
	 */
	private static final int CURVE_SUBDIVISIONS = 4;
    private static final int MAX_CURVE_POINTS = 61;
	/**
	 * Aim turning is measured in radians between consecutive samples: turns under 0.1 degrees add
	 * no sway, and turns of 4.5 degrees or more give the full 5.5-block vertical swing.
	 */
	private static final double AIM_SPEED_DEAD_ZONE = Math.toRadians(0.1D);
	private static final double AIM_SPEED_FOR_MAX_FLUCTUATION = Math.toRadians(4.5D);
	private static final double MAX_VERTICAL_FLUCTUATION = 5.5D;
	/**
	 * Smoothing factors: the amplitude closes 68% of the gap to its target per sample while rising
	 * and 10% while falling, so sway builds quickly and fades over many ticks.
	 */
	private static final double FLUCTUATION_ATTACK = 0.68D;
	private static final double FLUCTUATION_RELEASE = 0.10D;
	/**
	 * Phase advance per sample in radians, interpolated between these bounds by how fast the aim
	 * is turning.
	 */
	private static final double MIN_FLUCTUATION_PHASE_SPEED = 0.32D;
	private static final double MAX_FLUCTUATION_PHASE_SPEED = 0.50D;
    /**
     * Distance over which vertical sway eases in from zero, keeping the start of the beam attached
     * to the orb.
     */
    private static final double MUZZLE_FLUCTUATION_RAMP_LENGTH = 14.0D;
    /**
     * Per-tick turn limits in degrees given to MobAimController while a mob charges and while its
     * beam fires.
     */
    private static final double MOB_COMPRESSION_TURN_DEGREES = 1.25D;
    private static final double MOB_BEAM_TURN_DEGREES = 0.90D;
    /**
     * Consecutive ticks a charging mob may go without its target before it releases early or
     * cancels.
     */
    private static final int MOB_INTERRUPTION_GRACE_TICKS = 6;

	/** Total costs for mob-selected blood-piercing variations. */
	public static final double QUICK_VARIATION_BLOOD = 50.0D;
    /**
     * Half compression is also the floor for any release: below it player releases shatter and mob
     * releases cancel, and at or above it a mob charge counts as committed.
     */
    public static final double QUICK_VARIATION_COMPRESSION = 0.5D;
    public static final double FULL_VARIATION_BLOOD = 100.0D;
    public static final double FULL_VARIATION_COMPRESSION = 1.0D;

	/**
	 * Player states by player UUID; an entry exists from the first press until finish or clear
	 * removes it.
	 */
	private static final Map<UUID, PiercingState> STATES = new ConcurrentHashMap<>();
	/**
	 * Players whose attempt was ended by force while the key was held; further presses are ignored
	 * until a release event arrives, so a held key cannot restart charging on its own.
	 */
	private static final Set<UUID> AWAITING_RELEASE = ConcurrentHashMap.newKeySet();
    /**
     * Mob states by caster UUID, kept apart from the player map so both paths run side by side.
     */
    private static final Map<UUID, MobPiercingState> MOB_STATES = new ConcurrentHashMap<>();

    /** Mob-visible variation only. */
    public enum MobVariant { PULSE, SUSTAINED_BEAM }

    /** Mob lifecycle after managed selection/start. */
    public enum MobPowerTick { ACTIVE, FINISHED, ABORTED }

	private BloodPiercingManager() {
	}

	/**
	 * Both hooks end the player's attempt with shatter effects when it was charging or winding up.
	 */
	public static void register() {
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			clear(handler.field_14140, true);
			// clear adds the player to the gate if the key was held; removing it right after keeps
			// a first press after reconnecting or arriving in the new world from being blocked.
			AWAITING_RELEASE.remove(handler.field_14140.method_5667());
		});
		ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
			clear(player, true);
			AWAITING_RELEASE.remove(player.method_5667());
		});
	}

    public static boolean canStart(PowerCaster caster) { return canStart(caster, MobVariant.SUSTAINED_BEAM); }
    /**
     * Requires the ability, a live locked target and no running mob charge, then compares reserve
     * plus surface blood around the orb with the adjusted cost of the compression the variant
     * needs. Example: a pulse needs 0.5 of the fixed 100 total, so 50 before adjustment; the
     * sustained cost is the configured total times the clamped sustained threshold.
     */
    public static boolean canStart(PowerCaster caster, MobVariant variant) {
        if (caster == null || !caster.alive() || !caster.has(ModPowers.BLOOD_MANIPULATION))
            return false;
        if (caster.lockedTarget() == null || !caster.lockedTarget().method_5805()
                || MOB_STATES.containsKey(caster.uuid()))
            return false;
        BloodManipulationConfig config = BloodManipulationConfig.current();
        MobVariant selected = variant == null ? MobVariant.SUSTAINED_BEAM : variant;
        double required = BloodManipulationManager.adjustedBloodCost(
                caster, variationTotalCost(config, selected) * requiredCompression(config, selected));
        class_243 origin = orbOrigin(caster.entity());
        double available = BloodManipulationManager.bloodAmount(caster)
                + BloodSpillManager.availableSurfaceBlood(caster.entity(), origin, 15.0D);
        if (selected == MobVariant.PULSE && !GeneralConfig.infiniteEnergy()) {
            double preferredSustained = BloodManipulationManager.adjustedBloodCost(caster,
                    variationTotalCost(config, MobVariant.SUSTAINED_BEAM)
                    * requiredCompression(config, MobVariant.SUSTAINED_BEAM));
            // A full sustained charge is preserved; the pulse is an emergency spend.
            if (available + 1.0E-6D >= preferredSustained) return false;
        }
        // The 1.0E-6 tolerance lets a total that equals the cost after rounding still pass.
        return GeneralConfig.infiniteEnergy() || available + 1.0E-6D >= required;
    }

    public static boolean start(PowerCaster caster) { return start(caster, MobVariant.SUSTAINED_BEAM); }

    /**
     * Builds a fresh mob state in COMPRESSING with the variant's compression goal and total cost,
     * aimed along the caster's current aim, and stores it before the first broadcast so isActive
     * is true at once. The seed drawn here later sets the beam's starting sway phase.
     */
    public static boolean start(PowerCaster caster, MobVariant variant) {
        MobVariant selected = variant == null ? MobVariant.SUSTAINED_BEAM : variant;
        if (!canStart(caster, selected)) return false;
        BloodManipulationConfig config = BloodManipulationConfig.current();
        double required = requiredCompression(config, selected);
        double total = variationTotalCost(config, selected);
        class_243 origin = orbOrigin(caster.entity());
        MobPiercingState state = new MobPiercingState();
        state.variant = selected; state.requiredCompression = required; state.totalCost = total;
        state.targetUuid = caster.lockedTargetUuid(); state.origin = origin;
        state.lastOrigin = origin; state.direction = caster.aimDirection();
        state.visualSeed = caster.entity().method_6051().method_43055();
        MOB_STATES.put(caster.uuid(), state);
        VanillaAbilitySoundscape.bloodCompressionStart(caster.world(), origin);
        broadcastMobVisual(caster, state, BloodPiercingAbilityState.COMPRESSING, origin, origin);
        return true;
    }

    /**
     * Per-tick mob driver, called while it returns ACTIVE. COMPRESSING charges one increment per
     * tick, READY fires on the next call, PULSE_FIRING extends the pulse, and BEAM_FIRING advances
     * the curved beam until its duration is used up. A missing state reads as FINISHED.
     */
    public static MobPowerTick tick(PowerCaster caster) {
        if (caster == null) return MobPowerTick.ABORTED;
        MobPiercingState state = MOB_STATES.get(caster.uuid());
        if (state == null) return MobPowerTick.FINISHED;
        class_1309 target = caster.lockedTarget();
        // A new live locked target replaces the tracked one and resets the interruption counter,
        // so retargeting is not counted as losing the target.
        if (target != null && target.method_5805() && !target.method_5667().equals(state.targetUuid)) {
            state.targetUuid = target.method_5667(); state.interruptionTicks = 0;
        }
        // Once committed (half charge or firing), losing the target no longer aborts; an
        // uncommitted charge aborts as soon as the tracked target is gone.
        boolean committed = ownsCommittedLifecycle(caster);
        boolean targetAtUpdateStart = target != null && target.method_5805()
                && target.method_5667().equals(state.targetUuid);
        if (!caster.alive() || !caster.has(ModPowers.BLOOD_MANIPULATION) || (!committed && !targetAtUpdateStart)) {
            cancel(caster);
            return MobPowerTick.ABORTED;
        }
        BloodManipulationConfig config = BloodManipulationConfig.current();
        if (state.phase == BloodPiercingAbilityState.COMPRESSING) {
            state.age++;
            state.origin = orbOrigin(caster.entity()); state.lastOrigin = state.origin;
            if (targetAtUpdateStart) {
                updateMobAim(caster, state, target, MOB_COMPRESSION_TURN_DEGREES);
                state.interruptionTicks = 0;
            } else state.interruptionTicks++;
            // After 6 ticks without the target, a charge of at least 0.5 fires what it has through
            // releaseInterruptedMobAttack, and a smaller charge is cancelled with a shatter.
            if (state.interruptionTicks >= MOB_INTERRUPTION_GRACE_TICKS) {
                if (state.compression + 1.0E-6D >= QUICK_VARIATION_COMPRESSION) {
                    releaseInterruptedMobAttack(caster, state, config); return MobPowerTick.ACTIVE;
                }
                cancel(caster); return MobPowerTick.ABORTED;
            }
            // Example: 20 compression ticks give an increment of 0.05, and with a total cost of
            // 100 the tick costs 100 * 0.05 = 5 blood; the last step is capped at
            // requiredCompression, so the final tick can cost less.
            double increment = 1.0D / Math.max(1, config.piercingBloodCompressionTicks);
            double next = Math.min(state.requiredCompression, state.compression + increment);
            double cost = state.totalCost * (next - state.compression);
            double before = BloodManipulationManager.bloodAmount(caster);
            // reserveFeed is set from the reserve drop measured around the payment, so visuals can
            // show whether the reserve itself was tapped.
            state.reserveFeed = false;
            // Under infinite energy, surface blood near the orb is still drawn down before the
            // normal payment call.
            if (GeneralConfig.infiniteEnergy()) BloodSpillManager.consumeSurfaceBlood(
                    caster.entity(), state.origin, BloodManipulationManager.adjustedBloodCost(caster, cost));
            // Failing to pay mid-charge is handled like an interruption: fire early at half charge
            // or more, otherwise cancel.
            if (!BloodManipulationManager.tryConsumeBloodSurfaceFirst(caster, cost, state.origin)) {
                if (state.compression + 1.0E-6D >= QUICK_VARIATION_COMPRESSION) {
                    releaseInterruptedMobAttack(caster, state, config); return MobPowerTick.ACTIVE;
                }
                cancel(caster); return MobPowerTick.ABORTED;
            }
            state.reserveFeed = before - BloodManipulationManager.bloodAmount(caster) > 1.0E-6D;
            state.compression = next;
            if (state.age % 10 == 0) VanillaAbilitySoundscape.bloodCompressionLoop(
                    caster.world(), state.origin, (float) state.compression);
            broadcastMobVisual(caster, state, state.compression + 1.0E-6D >= state.requiredCompression
                    ? BloodPiercingAbilityState.READY : BloodPiercingAbilityState.COMPRESSING,
                    state.origin, state.origin);
            // Reaching the goal switches to READY; the next call releases.
            if (state.compression + 1.0E-6D < state.requiredCompression) return MobPowerTick.ACTIVE;
            state.phase = BloodPiercingAbilityState.READY;
            return MobPowerTick.ACTIVE;
        }
        if (state.phase == BloodPiercingAbilityState.READY) {
            release(caster); return MobPowerTick.ACTIVE;
        }
        if (state.phase == BloodPiercingAbilityState.PULSE_FIRING)
            return tickPulse(caster, state, config);
        // Any phase not handled above, such as IDLE, ends the lifecycle.
        if (state.phase != BloodPiercingAbilityState.BEAM_FIRING) return MobPowerTick.FINISHED;
        state.age++;
        state.origin = orbOrigin(caster.entity()); state.lastOrigin = state.origin;
        if (targetAtUpdateStart) updateMobAim(caster, state, target, MOB_BEAM_TURN_DEGREES);
        // Aim and sway are sampled before the path is built, so the path already reflects this
        // tick's turn.
        appendCurveSample(state, config);
        // Unlike player beams, which grow by the extension speed per tick, mob beams are built at
        // full range from their first firing tick.
        List<class_243> beam = buildBeamPath(state, state.origin, config.piercingBloodRange, config);
        // Beam damage lands on every entity the path touches on each tick, with no per-entity
        // deduplication.
        for (class_1309 hit : collectHits(caster.entity(), beam, config.piercingBloodBeamRadius))
            damagePreservingVelocity(caster, hit, ModDamageTypes.BLOOD_PIERCING_BEAM,
                    (float) config.piercingBloodBeamDamagePerTick);
        if (state.age % 5 == 0)
            VanillaAbilitySoundscape.bloodBeamSustain(caster.world(), state.origin);
        broadcastMobVisual(caster, state, BloodPiercingAbilityState.BEAM_FIRING, beam);
        // beamTicks counts up here, whereas player beams count down from the duration.
        if (++state.beamTicks >= config.piercingBloodBeamDurationTicks) {
            finish(caster, state); return MobPowerTick.FINISHED;
        }
        return MobPowerTick.ACTIVE;
    }

    /**
     * Advances the mob pulse one extension step per tick along its fixed direction while
     * re-anchoring the origin to the caster. After full range is reached it lingers for
     * pulseLingerTicks, which is 0 on release, so the following call finishes it.
     */
    private static MobPowerTick tickPulse(
            PowerCaster caster, MobPiercingState state, BloodManipulationConfig config) {
        state.origin = orbOrigin(caster.entity()); state.lastOrigin = state.origin;
        if (state.distance >= config.piercingBloodRange - 1.0E-6D) {
            if (state.pulseLingerTicks-- <= 0) { finish(caster, state); return MobPowerTick.FINISHED; }
            broadcastMobVisual(caster, state, BloodPiercingAbilityState.PULSE_FIRING,
                    state.origin, state.origin.method_1019(state.direction.method_1021(config.piercingBloodRange)));
            return MobPowerTick.ACTIVE;
        }
        double before = state.distance;
        state.distance = Math.min(config.piercingBloodRange,
                state.distance + config.piercingBloodExtensionSpeed);
        class_243 start = state.origin.method_1019(state.direction.method_1021(before));
        class_243 end = state.origin.method_1019(state.direction.method_1021(state.distance));
        // Only the stretch added this tick is tested, and hitEntities keeps one pulse from
        // damaging the same entity twice.
        for (class_1309 hit : collectHits(
                caster.entity(), start, end, config.piercingBloodBeamRadius)) {
            if (state.hitEntities.add(hit.method_5667()))
                damagePreservingVelocity(caster, hit, ModDamageTypes.BLOOD_PIERCING_PULSE,
                        (float) config.piercingBloodPulseDamage);
        }
        broadcastMobVisual(caster, state, BloodPiercingAbilityState.PULSE_FIRING, state.origin, end);
        return MobPowerTick.ACTIVE;
    }

    /**
     * A pulse needs 0.5; a sustained beam needs the configured threshold clamped to 0..1; a null
     * config or variant falls back to full compression.
     */
    private static double requiredCompression(
            BloodManipulationConfig config, MobVariant variant) {
        if (config == null || variant == null) return FULL_VARIATION_COMPRESSION;
        return switch (variant) {
            case PULSE -> QUICK_VARIATION_COMPRESSION;
            case SUSTAINED_BEAM -> class_3532.method_15350(
                    config.piercingBloodSustainedThreshold, 0.0D, 1.0D);
        };
    }

    /**
     * The pulse uses the fixed 100 total while charging only to 0.5, so a full pulse charge costs
     * 50 before adjustment.
     */
    private static double variationTotalCost(
            BloodManipulationConfig config, MobVariant variant) {
        return variant == MobVariant.SUSTAINED_BEAM
                ? config.piercingBloodTotalCost : FULL_VARIATION_BLOOD;
    }

    /**
     * Only mob entities are turned; for other caster entities the stored direction stays as it is.
     * Turning is limited to maxTurnDegrees per call, and the mob's facing is set to the new
     * direction.
     */
    private static void updateMobAim(PowerCaster caster,
            MobPiercingState state, class_1309 target, double maxTurnDegrees) {
        if (!(caster.entity() instanceof class_1308 mob) || target == null) return;
        state.direction = MobAimController.trackDirection(
                mob, state.direction, target, maxTurnDegrees);
        MobAimController.applyDirection(mob, state.direction);
    }

    /**
     * Adds this tick's aim and vertical offset at the newest end of both histories and trims the
     * oldest, so they cover about the time a point takes to travel the full range plus 4 spare
     * samples. Example: range 30 and extension speed 3 give max(4, 10 + 4) = 14 samples.
     */
    private static void appendCurveSample(
            BeamCurveState state, BloodManipulationConfig config) {
        updateMovementFluctuation(state, state.direction);
        state.aimHistory.addLast(state.direction);
        state.verticalOffsetHistory.addLast(
                Math.sin(state.fluctuationPhase) * state.fluctuationAmplitude);
        int maxSamples = Math.max(4, (int) Math.ceil(config.piercingBloodRange
                / config.piercingBloodExtensionSpeed) + 4);
        while (state.aimHistory.size() > maxSamples) state.aimHistory.removeFirst();
        while (state.verticalOffsetHistory.size() > maxSamples)
            state.verticalOffsetHistory.removeFirst();
    }

    /**
     * Turns a mob charge into a pulse from the current orb, resetting distance and the hit set;
     * used when the charge fell short of the sustained threshold.
     */
    private static void releaseMobPulse(PowerCaster caster,
            MobPiercingState state) {
        state.variant = MobVariant.PULSE;
        state.requiredCompression = QUICK_VARIATION_COMPRESSION;
        state.age = 0; state.phase = BloodPiercingAbilityState.PULSE_FIRING;
        state.distance = 0.0D; state.pulseLingerTicks = 0; state.hitEntities.clear();
        state.origin = orbOrigin(caster.entity()); state.lastOrigin = state.origin;
        VanillaAbilitySoundscape.bloodPulseRelease(caster.world(), state.origin);
        broadcastMobVisual(caster, state, state.phase, state.origin, state.origin);
    }

    /**
     * A charge at or above the sustained threshold becomes a beam whose goal is lowered to the
     * charge reached, so release accepts it; a smaller one becomes a pulse. Example: with
     * threshold 0.8, a charge of 0.85 gives a beam and 0.6 a pulse.
     */
    private static void releaseInterruptedMobAttack(PowerCaster caster,
            MobPiercingState state, BloodManipulationConfig config) {
        if (state.compression + 1.0E-6D >= config.piercingBloodSustainedThreshold) {
            state.variant = MobVariant.SUSTAINED_BEAM;
            state.requiredCompression = state.compression;
            release(caster);
        } else {
            releaseMobPulse(caster, state);
        }
    }

	/**
	 * Fires the mob's charge and ignores calls once firing. A charge short of its goal takes the
	 * interrupted path or is cancelled; otherwise origin and direction are refreshed from the
	 * caster before the pulse or beam starts.
	 */
	public static void release(PowerCaster caster) {
		if (caster == null) return;
		MobPiercingState state = MOB_STATES.get(caster.uuid());
        if (state == null || state.phase == BloodPiercingAbilityState.PULSE_FIRING
                || state.phase == BloodPiercingAbilityState.BEAM_FIRING) return;
        if (state.compression + 1.0E-6D < state.requiredCompression) {
            if (state.compression + 1.0E-6D >= QUICK_VARIATION_COMPRESSION)
                releaseInterruptedMobAttack(caster, state, BloodManipulationConfig.current());
            else cancel(caster);
            return;
        }
        state.age = 0; state.origin = orbOrigin(caster.entity());
        state.lastOrigin = state.origin; state.direction = caster.aimDirection();
		if (state.variant == MobVariant.PULSE) {
            state.phase = BloodPiercingAbilityState.PULSE_FIRING; state.distance = 0.0D;
            state.pulseLingerTicks = 0; state.hitEntities.clear();
            VanillaAbilitySoundscape.bloodPulseRelease(caster.world(), state.origin);
            broadcastMobVisual(caster, state, state.phase, state.origin, state.origin);
        } else {
            state.phase = BloodPiercingAbilityState.BEAM_FIRING; state.beamTicks = 0;
            // Both histories restart with a single sample, so the first beam path runs straight
            // along the release aim, and seedPhase gives the same starting sway for the same
            // visual seed.
            state.aimHistory.clear(); state.aimHistory.addLast(state.direction);
            state.verticalOffsetHistory.clear(); state.verticalOffsetHistory.addLast(0.0D);
            state.previousAimDirection = state.direction;
            state.fluctuationAmplitude = 0.0D; state.fluctuationPhase = seedPhase(state.visualSeed);
            VanillaAbilitySoundscape.bloodBeamRelease(caster.world(), state.origin);
            SuperStrengthNetworking.broadcastShockwave(caster.world(), state.origin,
                    state.direction, GeneralConfig.current().superPunchShockwaveRadius);
            broadcastMobVisual(caster, state, state.phase, state.origin, state.origin.method_1019(state.direction.method_1021(
                            BloodManipulationConfig.current().piercingBloodRange)));
        }
    }

	/**
	 * Removes the mob state first so later calls see it as inactive. The shatter effect plays only
	 * if the charge had not fired, and an IDLE visual at the caster clears the effect for clients.
	 */
	public static void cancel(PowerCaster caster) {
        MobPiercingState state = MOB_STATES.remove(caster.uuid());
        if (state == null) return;
        if (state.phase == BloodPiercingAbilityState.COMPRESSING
                || state.phase == BloodPiercingAbilityState.READY)
            PhysicalBloodEffects.shardShatter(caster.world(), state.lastOrigin);
        broadcastMobVisual(caster, state, BloodPiercingAbilityState.IDLE,
                caster.entity().method_19538(), caster.entity().method_19538());
    }

    public static boolean isActive(PowerCaster caster) {
        return caster != null && MOB_STATES.containsKey(caster.uuid());
    }
    /**
     * Aim stays locked for the whole mob lifecycle, from the start of charging to the end of
     * firing.
     */
    public static boolean locksAim(PowerCaster caster) {
        if (caster == null) return false;
        MobPiercingState state = MOB_STATES.get(caster.uuid());
        return state != null;
    }
    /**
     * True once the charge reached half or the attack is firing; tick relies on this to keep going
     * without a target.
     */
    public static boolean ownsCommittedLifecycle(PowerCaster caster) {
        if (caster == null) return false;
        MobPiercingState state = MOB_STATES.get(caster.uuid());
        return state != null && (state.compression + 1.0E-6D
                >= QUICK_VARIATION_COMPRESSION
                || state.phase == BloodPiercingAbilityState.PULSE_FIRING
                || state.phase == BloodPiercingAbilityState.BEAM_FIRING);
    }
    /**
     * isFinished is the inverse of isActive, and depower cancels with the usual shatter effects.
     */
    public static boolean isFinished(PowerCaster caster) { return !isActive(caster); }
    public static void depower(PowerCaster caster) { cancel(caster); }

	/**
	 * Player input for press (down) and release events. Presses are dropped while the
	 * awaiting-release gate is set, and a release clears it. Phases after release ignore input,
	 * charging phases treat a release as the fire command, and a release during PRESS_PENDING ends
	 * the attempt without firing.
	 */
	public static void setAbilityInput(class_3222 player, boolean down) {
		UUID uuid = player.method_5667();
		if (!down) AWAITING_RELEASE.remove(uuid);
		else if (AWAITING_RELEASE.contains(uuid)) return;

		if (!canUse(player)) return;
		PiercingState state = STATES.get(player.method_5667());
		if (state != null
				&& (state.phase == BloodPiercingAbilityState.RELEASE_WINDUP
				|| state.phase == BloodPiercingAbilityState.PULSE_FIRING
				|| state.phase == BloodPiercingAbilityState.BEAM_FIRING
				|| state.phase == BloodPiercingAbilityState.SHATTERING)) return;
		// While charging, a press does nothing, and a release counts only if a press was recorded,
		// so a release without a matching press cannot fire.
		if (state != null && (state.phase == BloodPiercingAbilityState.COMPRESSING
				|| state.phase == BloodPiercingAbilityState.STALLED
				|| state.phase == BloodPiercingAbilityState.READY)) {
			if (!down && state.inputDown) {
				state.inputDown = false;
				release(player, state);
			}
			return;
		}
		if (!down) {
			if (state != null && state.inputDown) {
				state.inputDown = false;
				if (state.phase == BloodPiercingAbilityState.PRESS_PENDING)
					finish(player, state);
			}
			return;
		}

		// A press first cancels any other active blood ability.
		BloodManipulationManager.dissolveForAbilitySwitch(player);
		// If a shard or explosion attack was running, this press only cancels it, and a new press
		// is needed to start piercing.
		if (BloodShardManager.isActive(player)) {
			BloodShardManager.cancel(player);
			return;
		}
		if (BloodExplosionManager.isActive(player)) {
			BloodExplosionManager.cancelActive(player);
			return;
		}
		// A press is ignored while the clash manager holds the player's beam lock at the current
		// world time.
		if (EnergyBeamClashManager.isOwnerLocked(player, player.method_51469().method_8510())) return;

		// A repeated press without a release is ignored; otherwise the press resets the hold count
		// and denial and waits in PRESS_PENDING for the hold threshold.
		state = STATES.computeIfAbsent(player.method_5667(), ignored -> new PiercingState());
		if (state.inputDown) return;
		state.inputDown = true;
		state.heldTicks = 0;
		state.denied = false;
		state.phase = BloodPiercingAbilityState.PRESS_PENDING;
		syncOwner(player, state);
    }

	/**
	 * Per-tick player driver. Dying, being silenced or losing the power clears the state with
	 * shatter effects. Beam growth and damage happen in prepare and tickPrepared, so here the
	 * firing beam only gets its movement effect, screen shake, sound and stored aim.
	 */
	public static void tick(class_3222 player) {
		PiercingState state = STATES.get(player.method_5667());
		if (state == null) return;
		if (!canUse(player)) {
			clear(player, true);
			return;
		}

		switch (state.phase) {
			case PRESS_PENDING -> tickPending(player, state);
			case COMPRESSING, STALLED, READY -> tickCompression(player, state);
			case RELEASE_WINDUP -> tickReleaseWindup(player, state);
			case PULSE_FIRING -> tickPulse(player, state);
			case BEAM_FIRING -> {
				BloodManipulationConfig config = BloodManipulationConfig.current();
				// The 3-tick effect is renewed on each beam tick, so it lapses shortly after the
				// beam stops.
				player.method_6092(new class_1293(
						class_1294.field_5909, 3, config.piercingBloodSlownessAmplifier,
						true, false, false));
				// beamTicks counts down from the duration here, so shakes fall on multiples of 4
				// remaining ticks.
				if (state.beamTicks % BEAM_SHAKE_INTERVAL_TICKS == 0)
					ScreenShakeNetworking.send(player, BEAM_SHAKE_INTENSITY,
							BEAM_SHAKE_INTERVAL_TICKS + 2);
				if (state.beamTicks % 5 == 0)
					VanillaAbilitySoundscape.bloodBeamSustain(player.method_51469(),
							orbOrigin(player));
				// Beam aim remains deliberate and owner-controlled.
				state.direction = aimDirection(player);
			}
			default -> {
			}
		}
	}

	/**
	 * Counts held ticks up to the configured hold threshold, so a tap shorter than that never
	 * starts charging. Starting needs 50 blood across reserve and surface unless energy is
	 * infinite; a denial holds until release, so the message appears once per press.
	 */
	private static void tickPending(class_3222 player, PiercingState state) {
		if (!state.inputDown || state.denied) return;
		state.heldTicks++;
		BloodManipulationConfig config = BloodManipulationConfig.current();
		if (state.heldTicks < config.piercingBloodHoldThresholdTicks) return;

		class_243 origin = orbOrigin(player);
		double currentBlood = PowerManager.getData(player).getBloodReserve()
				+ BloodSpillManager.availableSurfaceBlood(player, origin,
				15.0D);
		// 50 matches the half-compression cost of the fixed 100 total before any adjustment.
		if (!GeneralConfig.infiniteEnergy() && currentBlood + 1.0E-6D < 50.0D) {
			state.denied = true;
			player.method_7353(class_2561.method_43469(
				"message.compoundv.blood_required",
				50), true);
			return;
		}

        state.phase = BloodPiercingAbilityState.COMPRESSING;
		// The seed drawn here travels with every visual broadcast and later sets the beam's
		// starting sway phase.
		state.visualSeed = player.method_6051().method_43055();
		state.lastOrigin = origin;
		VanillaAbilitySoundscape.bloodCompressionStart(
				player.method_51469(), state.lastOrigin);
		syncOwner(player, state);
		broadcastVisual(player, state, state.lastOrigin, state.lastOrigin, LaserImpactType.NONE);
	}

	/**
	 * Charges one increment per held tick against a fixed total of 100 blood for full compression.
	 * If payment fails below half charge the orb shatters; at half or more the state becomes
	 * STALLED and retries on later ticks, returning to COMPRESSING once blood is available. A full
	 * charge sits in READY without spending.
	 */
	private static void tickCompression(class_3222 player, PiercingState state) {
		if (!state.inputDown) return;
		BloodManipulationConfig config = BloodManipulationConfig.current();
		BloodPiercingAbilityState before = state.phase;
		double beforeCompression = state.compression;
		state.lastOrigin = orbOrigin(player);
		state.reserveFeed = false;

		double increment = 1.0D / Math.max(1, config.piercingBloodCompressionTicks);
		if (state.compression + 1.0E-6D < 1.0D) {
			double next = Math.min(1.0D, state.compression + increment);
			// Example: 40 compression ticks give an increment of 0.025 and a cost of 100 * 0.025 =
			// 2.5 blood per tick before the cost adjustment.
			double cost = 100.0D * (next - state.compression);
			if (!spendSurfaceThenReserve(player, state, cost, state.lastOrigin)) {
				if (state.compression + 1.0E-6D < QUICK_VARIATION_COMPRESSION) {
					shatter(player, state);
					return;
				}
				state.phase = BloodPiercingAbilityState.STALLED;
			} else {
				state.compression = next;
				state.phase = state.compression + 1.0E-6D >= 1.0D
						? BloodPiercingAbilityState.READY
						: BloodPiercingAbilityState.COMPRESSING;
			}
		} else {
			state.phase = BloodPiercingAbilityState.READY;
		}

		if (state.phase == BloodPiercingAbilityState.COMPRESSING) {
			state.compressionSoundTicks++;
			if (state.compressionSoundTicks % 10 == 0)
				VanillaAbilitySoundscape.bloodCompressionLoop(player.method_51469(),
						state.lastOrigin, (float) state.compression);
			// Milestones are tested against the charge before and after this tick, so each plays
			// once, on the tick it is crossed.
			playCompressionMilestones(player, beforeCompression, state.compression,
					state.lastOrigin);
		}
		// The release hint is sent only on the tick the charge first stalls, not on later stalled
		// ticks.
		if (state.phase == BloodPiercingAbilityState.STALLED
				&& before != BloodPiercingAbilityState.STALLED) {
			player.method_7353(class_2561.method_43471(
					"message.compoundv.piercing_blood.release"), true);
		}
		syncOwner(player, state);
		broadcastVisual(player, state, state.lastOrigin, state.lastOrigin, LaserImpactType.NONE);
	}

	/**
	 * A release under half charge shatters; otherwise the shot type is fixed now, a sustained beam
	 * if the charge reaches the configured threshold and a pulse if not, and the windup begins.
	 */
	private static void release(class_3222 player, PiercingState state) {
		BloodManipulationConfig config = BloodManipulationConfig.current();
		if (state.compression + 1.0E-6D < QUICK_VARIATION_COMPRESSION) {
			shatter(player, state);
			return;
		}

		state.origin = orbOrigin(player);
		state.lastOrigin = state.origin;
		state.direction = aimDirection(player);
		state.distance = 0.0D;
		state.windupTicks = 0;
		state.pendingSustained = state.compression + 1.0E-6D
				>= config.piercingBloodSustainedThreshold;
		state.phase = BloodPiercingAbilityState.RELEASE_WINDUP;
		syncOwner(player, state);
		broadcastVisual(player, state, state.origin, state.origin, LaserImpactType.NONE);
	}

	private static void tickReleaseWindup(class_3222 player, PiercingState state) {
		// Follow the owner's pose during the windup, then fire from the final pose.
		state.origin = orbOrigin(player);
		state.lastOrigin = state.origin;
		state.direction = aimDirection(player);
		state.windupTicks++;
		// Example: windupTicks reaches 10 on the tenth windup tick, which fires instead of
		// broadcasting.
		if (state.windupTicks < RELEASE_WINDUP_TICKS) {
			syncOwner(player, state);
			broadcastVisual(player, state, state.origin, state.origin, LaserImpactType.NONE);
			return;
		}

		state.origin = orbOrigin(player);
		state.lastOrigin = state.origin;
		state.direction = aimDirection(player);
		state.distance = 0.0D;
		// A pulse fires without a broadcast here; its first visual goes out with the next
		// tickPulse.
		if (!state.pendingSustained) {
			state.phase = BloodPiercingAbilityState.PULSE_FIRING;
			state.hitEntities.clear();
			state.pulseLingerTicks = 0;
			VanillaAbilitySoundscape.bloodPulseRelease(player.method_51469(),
					state.origin);
			syncOwner(player, state);
			return;
		}

		BloodManipulationConfig config = BloodManipulationConfig.current();
		state.phase = BloodPiercingAbilityState.BEAM_FIRING;
		// The player beam counts beamTicks down from the duration, while prepare extends its reach
		// by the extension speed each tick.
		state.beamTicks = config.piercingBloodBeamDurationTicks;
		state.aimHistory.clear();
		state.aimHistory.addLast(state.direction);
		state.verticalOffsetHistory.clear();
		state.verticalOffsetHistory.addLast(0.0D);
		state.previousAimDirection = state.direction;
		state.fluctuationAmplitude = 0.0D;
		state.fluctuationPhase = seedPhase(state.visualSeed);
		VanillaAbilitySoundscape.bloodBeamRelease(player.method_51469(),
				state.origin);
		SuperStrengthNetworking.broadcastShockwave(player.method_51469(),
				state.origin, state.direction,
				GeneralConfig.current().superPunchShockwaveRadius);
		syncOwner(player, state);
	}

	/**
	 * The player's pulse keeps the origin and direction fixed at firing and advances one extension
	 * step per tick, damaging each entity at most once through hitEntities. After full range is
	 * reached, the following tick finishes it, since pulseLingerTicks starts at 0.
	 */
	private static void tickPulse(class_3222 player, PiercingState state) {
		BloodManipulationConfig config = BloodManipulationConfig.current();
		if (state.distance >= config.piercingBloodRange - 1.0E-6D) {
			if (state.pulseLingerTicks-- <= 0) finish(player, state);
			return;
		}

		double before = state.distance;
		state.distance = Math.min(config.piercingBloodRange,
				state.distance + config.piercingBloodExtensionSpeed);
		class_243 start = state.origin.method_1019(state.direction.method_1021(before));
		class_243 end = state.origin.method_1019(state.direction.method_1021(state.distance));
		for (class_1309 target : collectHits(player, start, end, config.piercingBloodBeamRadius)) {
			if (state.hitEntities.add(target.method_5667())) {
				damagePreservingVelocity(player, target, ModDamageTypes.BLOOD_PIERCING_PULSE,
						(float) config.piercingBloodPulseDamage);
			}
		}
		broadcastVisual(player, state, state.origin, end, LaserImpactType.NONE);
	}

	/**
	 * First half of a player beam tick: for each player whose beam is firing, feeds the live aim
	 * into the sway and aim histories, trims them, and builds a path one extension step longer,
	 * capped at range. Players SandevistanManager holds back are skipped unchanged, and players
	 * who lost the ability are cleared without shatter effects. The returned list goes to the
	 * clash step and then to tickPrepared.
	 */
	public static List<PreparedBeam> prepare(MinecraftServer server) {
		List<PreparedBeam> beams = new ArrayList<>();
		BloodManipulationConfig config = BloodManipulationConfig.current();
		for (class_3222 player : server.method_3760().method_14571()) {
			PiercingState state = STATES.get(player.method_5667());
			if (state == null || state.phase != BloodPiercingAbilityState.BEAM_FIRING)
				continue;
			if (!SandevistanManager.shouldAdvance(player)) continue;
			if (!canUse(player)) {
				clear(player, false);
				continue;
			}
			class_243 liveAim = aimDirection(player);
			updateMovementFluctuation(state, liveAim);
			state.direction = liveAim;
			// This repeats the sampling and trimming of appendCurveSample with the live player
			// aim.
			state.aimHistory.addLast(state.direction);
			state.verticalOffsetHistory.addLast(
					Math.sin(state.fluctuationPhase) * state.fluctuationAmplitude);
			int maxSamples = Math.max(4, (int) Math.ceil(config.piercingBloodRange
					/ config.piercingBloodExtensionSpeed) + 4);
			while (state.aimHistory.size() > maxSamples) state.aimHistory.removeFirst();
			while (state.verticalOffsetHistory.size() > maxSamples)
				state.verticalOffsetHistory.removeFirst();
			class_243 origin = orbOrigin(player);
			double newDistance = Math.min(config.piercingBloodRange,
					state.distance + config.piercingBloodExtensionSpeed);
			List<class_243> path = buildBeamPath(
					state, origin, newDistance, config);
			beams.add(new PreparedBeam(player, state, origin, state.direction,
					newDistance, path));
		}
		return beams;
	}

	/**
	 * Second half: applies a prepared beam only if its state is still the stored one and still
	 * firing, since clash handling between the two calls can finish it. A clash result under the
	 * beam's id cuts the path at the contact point and marks the impact; damage then lands along
	 * the possibly shortened path, and the beam finishes when its countdown reaches zero.
	 */
	public static void tickPrepared(List<PreparedBeam> beams,
			Map<String, EnergyBeamClashManager.ClashResult> clashes) {
		for (PreparedBeam prepared : beams) {
			PiercingState state = prepared.state;
			if (STATES.get(prepared.player.method_5667()) != state || state.phase != BloodPiercingAbilityState.BEAM_FIRING) continue;
			BloodManipulationConfig config = BloodManipulationConfig.current();
            // Reach is stored here rather than in prepare, so a beam that is skipped or finished
            // in between does not grow.
            state.distance = prepared.reach;
            state.beamTicks--;
            List<class_243> path = prepared.path;
			LaserImpactType impact = LaserImpactType.NONE;
			EnergyBeamClashManager.ClashResult clash = clashes.get(prepared.clashId());
			if (clash != null) {
				path = truncatePath(path, clash.point());
				impact = LaserImpactType.CLASH;
			}
			for (class_1309 target : collectHits(prepared.player, path,
					config.piercingBloodBeamRadius)) {
				damagePreservingVelocity(prepared.player, target,
						ModDamageTypes.BLOOD_PIERCING_BEAM,
						(float) config.piercingBloodBeamDamagePerTick);
			}
			broadcastVisual(prepared.player, state, path, impact);
			if (state.beamTicks <= 0) finish(prepared.player, state);
		}
	}

	/**
	 * PRESS_PENDING does not lock input; charging, windup, firing and shattering do.
	 */
	public static boolean isInputLocked(class_3222 player) {
		PiercingState state = STATES.get(player.method_5667());
		return state != null && isCommitted(state.phase);
	}

	public static boolean isActive(class_3222 player) {
		PiercingState state = STATES.get(player.method_5667());
		return state != null && state.phase != BloodPiercingAbilityState.IDLE;
	}

	public static boolean isBeamFiring(class_3222 player) {
		PiercingState state = STATES.get(player.method_5667());
		return state != null && state.phase == BloodPiercingAbilityState.BEAM_FIRING;
	}

	public static void cancel(class_3222 player) { clear(player, true); }

    /**
     * Forced stop. If the key is still held, the player enters the awaiting-release gate; with
     * releaseGate set, charging and windup phases leave a shatter effect at the last orb position.
     * The owner receives CANCELLING and observers an IDLE visual at the player.
     */
    private static void clear(class_3222 player, boolean releaseGate) {
		PiercingState state = STATES.remove(player.method_5667());
		if (state == null) return;
		// Death/world changes/disconnects are forced releases for the current press.
		if (state.inputDown) AWAITING_RELEASE.add(player.method_5667());
		if (releaseGate && (state.phase == BloodPiercingAbilityState.COMPRESSING
				|| state.phase == BloodPiercingAbilityState.STALLED
				|| state.phase == BloodPiercingAbilityState.READY
				|| state.phase == BloodPiercingAbilityState.RELEASE_WINDUP)) {
			spawnShatter(player, state.lastOrigin == null
					? orbOrigin(player) : state.lastOrigin);
		}
		BloodManipulationNetworking.sendPiercingOwnerState(player,
				BloodPiercingAbilityState.CANCELLING, 0.0F,
				AWAITING_RELEASE.contains(player.method_5667()));
		BloodManipulationNetworking.broadcastPiercingVisual(player,
				BloodPiercingAbilityState.IDLE, 0.0F, player.method_19538(),
				player.method_19538(), 0L, LaserImpactType.NONE);
	}

	/**
	 * Ends a charge with shatter effects; the extra low-compression sound plays only under half
	 * charge. finish then removes the state, so SHATTERING is seen only in the owner sync sent
	 * just before.
	 */
	private static void shatter(class_3222 player, PiercingState state) {
		if (state.inputDown) AWAITING_RELEASE.add(player.method_5667());
		state.phase = BloodPiercingAbilityState.SHATTERING;
		syncOwner(player, state);
		class_243 origin = state.lastOrigin == null ? orbOrigin(player) : state.lastOrigin;
		if (state.compression + 1.0E-6D < QUICK_VARIATION_COMPRESSION)
			VanillaAbilitySoundscape.bloodLowCompressionShatter(
					player.method_51469(), origin);
		spawnShatter(player, origin);
		finish(player, state);
	}

	private static void spawnShatter(class_3222 player, class_243 origin) {
		PhysicalBloodEffects.shardShatter(player.method_51469(), origin);
		player.method_51469().method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
				class_3417.field_15081, class_3419.field_15248,
				0.50F, 0.72F + player.method_6051().method_43057() * 0.18F);
	}

	/**
	 * Example: a tick from 0.725 to 0.75 plays the 0.75 milestone, and a jump past several
	 * milestones plays each one crossed.
	 */
	private static void playCompressionMilestones(class_3222 player,
			double before, double after, class_243 origin) {
		for (double milestone : new double[]{0.5D, 0.75D, 0.90D}) {
			if (before + 1.0E-6D < milestone && after + 1.0E-6D >= milestone)
				VanillaAbilitySoundscape.bloodCompressionMilestone(player.method_51469(),
						origin, (float) milestone);
		}
	}

	/**
	 * The conditional remove leaves a newer state in place if one replaced this one; owner and
	 * observers both receive IDLE.
	 */
	private static void finish(class_3222 player, PiercingState state) {
		STATES.remove(player.method_5667(), state);
		BloodManipulationNetworking.sendPiercingOwnerState(player,
				BloodPiercingAbilityState.IDLE, 0.0F,
				AWAITING_RELEASE.contains(player.method_5667()));
		BloodManipulationNetworking.broadcastPiercingVisual(player,
				BloodPiercingAbilityState.IDLE, 0.0F, player.method_19538(),
				player.method_19538(), 0L, LaserImpactType.NONE);
	}

	/** With infinite energy the reserve is refilled; otherwise surface blood is spent before the reserve. */
	private static boolean spendSurfaceThenReserve(class_3222 player,
			PiercingState state, double amount, class_243 origin) {
		// The cost is adjusted by VSystemManager first. Example without infinite energy: a cost of
		// 2.5 with 1.0 surface blood and 40 reserve takes 1.0 from the surface and 1.5 from the
		// reserve, leaving 38.5 and setting reserveFeed. Nothing is spent when the combined total
		// falls short.
		amount = VSystemManager.adjustResourceCost(player, amount);
		if (GeneralConfig.infiniteEnergy()) {
			BloodSpillManager.consumeSurfaceBlood(player, origin, amount);
			PowerManager.getData(player).setBloodReserve(200.0D);
			BloodManipulationManager.sync(player); state.reserveFeed = false; return true;
		}
		double reserve = PowerManager.getData(player).getBloodReserve();
		double surface = BloodSpillManager.availableSurfaceBlood(player, origin,
				15.0D);
		if (reserve + surface + 1.0E-6D < amount) return false;
		double surfaceSpent = BloodSpillManager.consumeSurfaceBlood(
				player, origin, Math.min(amount, surface));
		double reserveSpent = Math.max(0.0D, amount - surfaceSpent);
		state.reserveFeed = reserveSpent > 1.0E-6D;
		if (state.reserveFeed) {
			PowerManager.getData(player).setBloodReserve(reserve - reserveSpent);
			BloodManipulationManager.sync(player);
		}
		return true;
	}

	/**
	 * Two-stage test for a straight segment: a box around the segment, padded by at least 1 block,
	 * gathers candidates, then a candidate counts if its own box grown by the radius is crossed by
	 * the segment. The owner, dead entities and those flagged by method_7325 are excluded.
	 */
	private static List<class_1309> collectHits(class_3222 player, class_243 start,
			class_243 end, double radius) {
		class_238 box = new class_238(start, end)
				.method_1014(Math.max(1.0D, radius + 0.5D));
		return player.method_51469().method_8390(class_1309.class, box,
				other -> other != player && other.method_5805() && !other.method_7325()
				&& other.method_5829().method_1014(radius).method_992(
						start, end).isPresent());
	}

    /**
     * Same segment test for a non-player owner, used by the mob pulse.
     */
    private static List<class_1309> collectHits(class_1309 owner, class_243 start,
            class_243 end, double radius) {
        class_238 box = new class_238(start, end)
                .method_1014(Math.max(1.0D, radius + 0.5D));
        return owner.method_37908().method_8390(class_1309.class, box,
                other -> other != owner && other.method_5805() && !other.method_7325()
                && other.method_5829().method_1014(radius).method_992(start, end).isPresent());
    }

	private static List<class_1309> collectHits(class_3222 player,
			List<class_243> path, double radius) { return collectHits((class_1309) player, path, radius); }

    /**
     * For a polyline the candidate box spans every path point plus padding; a path with fewer than
     * two points hits nothing.
     */
    private static List<class_1309> collectHits(class_1309 owner,
            List<class_243> path, double radius) {
		if (path.size() < 2) return List.of();
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;
		for (class_243 point : path) {
			minX = Math.min(minX, point.field_1352); minY = Math.min(minY, point.field_1351);
			minZ = Math.min(minZ, point.field_1350); maxX = Math.max(maxX, point.field_1352);
			maxY = Math.max(maxY, point.field_1351); maxZ = Math.max(maxZ, point.field_1350);
		}
		class_238 box = new class_238(
				minX, minY, minZ, maxX, maxY, maxZ)
				.method_1014(Math.max(1.0D, radius + 0.5D));
        return owner.method_37908().method_8390(class_1309.class, box,
                other -> other != owner && other.method_5805() && !other.method_7325()
				&& intersectsPath(other.method_5829().method_1014(radius), path));
	}

	/**
	 * A path point lying inside the box counts as a hit along with segments crossing it, so an
	 * entity sitting on a vertex is not missed.
	 */
	private static boolean intersectsPath(class_238 box, List<class_243> path) {
		for (int i = 0; i < path.size() - 1; i++) {
			if (box.method_1006(path.get(i)) || box.method_1006(path.get(i + 1))
				|| box.method_992(path.get(i), path.get(i + 1)).isPresent()) return true;
		}
		return false;
	}

	/**
	 * Walks outward from the origin in ceil(distance / 6) control segments, capped at 15: distance
	 * 30 gives 5 segments of 6 blocks. Each sub-step heads along the aim recorded sampleDistance /
	 * extensionSpeed ticks ago, so farther parts follow older aim and the beam trails turns. Each
	 * control point is then lifted along beamUp by the vertical offset of the same age, eased in
	 * near the orb, and catmullRom smooths the controls.
	 */
	private static List<class_243> buildBeamPath(BeamCurveState state, class_243 origin,
			double distance, BloodManipulationConfig config) {
		// A zero-length beam is the origin alone, which collectHits treats as no hit.
		if (distance < 1.0E-6D) return List.of(origin);
        int maxControlSegments = 15;
		int segments = Math.max(1, Math.min(maxControlSegments,
                (int) Math.ceil(distance / 6.0D)));
		double segmentLength = distance / segments;
        List<class_243> controls = new ArrayList<>(segments + 1);
		controls.add(origin);
		class_243 current = origin;
		for (int i = 1; i <= segments; i++) {
			double cumulative = i * segmentLength;
			// Heading is integrated step by step along the stored aim history.
			double localLength = segmentLength / CURVE_SUBDIVISIONS;
			class_243 tangent = state.direction;
			for (int step = 0; step < CURVE_SUBDIVISIONS; step++) {
				double sampleDistance = (i - 1) * segmentLength
						+ (step + 0.5D) * localLength;
				tangent = sampleAimHistory(state.aimHistory,
						sampleDistance / config.piercingBloodExtensionSpeed, state.direction);
				current = current.method_1019(tangent.method_1021(localLength));
			}

			double ticksAgo = cumulative / config.piercingBloodExtensionSpeed;
			double vertical = sampleScalarHistory(state.verticalOffsetHistory, ticksAgo, 0.0D);
			double ramp = class_3532.method_15350(cumulative / MUZZLE_FLUCTUATION_RAMP_LENGTH, 0.0D, 1.0D);
			// Smoothstep of the ramp: 3.5 blocks out gives ramp 0.25 and factor 0.15625, 7 blocks
			// gives 0.5, and 14 blocks or more gives the full offset.
			double muzzleEntry = ramp * ramp * (3.0D - 2.0D * ramp);
			class_243 up = beamUp(tangent);
			controls.add(current.method_1019(up.method_1021(vertical * muzzleEntry)));
		}
		return catmullRom(controls, CURVE_SUBDIVISIONS);
	}

	/**
	 * Stores only the beam's centerline vertical displacement.  Fluctuation grows
	 * with aim movement and decays gradually when movement stops.
	 */
	private static void updateMovementFluctuation(BeamCurveState state,
			class_243 currentDirection) {
		// Zero-length vectors fall back to the stored direction or the current aim so the angle
		// stays defined. Example: a 2.3-degree turn gives activity (2.3 - 0.1) / 4.4 = 0.5, a
		// target of 2.75 blocks and a phase step of 0.41 radians.
		class_243 current = currentDirection.method_1027() < 1.0E-8D
				? state.direction : currentDirection.method_1029();
		class_243 previous = state.previousAimDirection.method_1027() < 1.0E-8D
				? current : state.previousAimDirection.method_1029();
		double speed = Math.acos(class_3532.method_15350(previous.method_1026(current), -1.0D, 1.0D));
		double activity = class_3532.method_15350(
				(speed - AIM_SPEED_DEAD_ZONE) / (AIM_SPEED_FOR_MAX_FLUCTUATION - AIM_SPEED_DEAD_ZONE),
				0.0D, 1.0D);
		double target = MAX_VERTICAL_FLUCTUATION * activity;
		double smoothing = target > state.fluctuationAmplitude
				? FLUCTUATION_ATTACK : FLUCTUATION_RELEASE;
		state.fluctuationAmplitude += (target - state.fluctuationAmplitude) * smoothing;
		double phaseSpeed = class_3532.method_16436(activity,
				MIN_FLUCTUATION_PHASE_SPEED, MAX_FLUCTUATION_PHASE_SPEED);
		state.fluctuationPhase = (state.fluctuationPhase + phaseSpeed) % (Math.PI * 2.0D);
		state.previousAimDirection = current;
	}

	/**
	 * Returns a unit vector perpendicular to the beam in the vertical plane through it, pointing
	 * toward world up for non-vertical beams; for a beam along the vertical axis the x axis is
	 * used as the reference instead.
	 */
	private static class_243 beamUp(class_243 direction) {
		class_243 forward = direction.method_1027() < 1.0E-8D
				? new class_243(0.0D, 0.0D, 1.0D) : direction.method_1029();
		class_243 up = forward.method_1036(new class_243(0.0D, 1.0D, 0.0D));
		if (up.method_1027() < 1.0E-8D)
			up = forward.method_1036(new class_243(1.0D, 0.0D, 0.0D));
		if (up.method_1027() < 1.0E-8D) up = new class_243(1.0D, 0.0D, 0.0D);
		else up = up.method_1029();
		return up.method_1036(forward).method_1029();
	}

	/**
	 * Uniform Catmull-Rom through the controls, with end neighbours clamped by repeating the first
	 * and last control. Each span adds points for t = 0, 1/s, ..., (s - 1)/s and the last control
	 * is appended, so 6 controls at 4 subdivisions give 21 points. Fewer than 3 controls are
	 * returned unchanged.
	 */
	private static List<class_243> catmullRom(List<class_243> controls, int subdivisions) {
		if (controls.size() < 3 || subdivisions <= 1) return List.copyOf(controls);
		List<class_243> result = new ArrayList<>((controls.size() - 1) * subdivisions + 1);
		for (int i = 0; i < controls.size() - 1; i++) {
			class_243 p0 = controls.get(Math.max(0, i - 1));
			class_243 p1 = controls.get(i);
			class_243 p2 = controls.get(i + 1);
			class_243 p3 = controls.get(Math.min(controls.size() - 1, i + 2));
			for (int j = 0; j < subdivisions; j++) {
				double t = (double) j / subdivisions;
				double t2 = t * t;
				double t3 = t2 * t;
				result.add(new class_243(
						0.5D * (2.0D * p1.field_1352 + (-p0.field_1352 + p2.field_1352) * t
						+ (2.0D * p0.field_1352 - 5.0D * p1.field_1352 + 4.0D * p2.field_1352 - p3.field_1352) * t2
						+ (-p0.field_1352 + 3.0D * p1.field_1352 - 3.0D * p2.field_1352 + p3.field_1352) * t3),
						0.5D * (2.0D * p1.field_1351 + (-p0.field_1351 + p2.field_1351) * t
						+ (2.0D * p0.field_1351 - 5.0D * p1.field_1351 + 4.0D * p2.field_1351 - p3.field_1351) * t2
						+ (-p0.field_1351 + 3.0D * p1.field_1351 - 3.0D * p2.field_1351 + p3.field_1351) * t3),
						0.5D * (2.0D * p1.field_1350 + (-p0.field_1350 + p2.field_1350) * t
						+ (2.0D * p0.field_1350 - 5.0D * p1.field_1350 + 4.0D * p2.field_1350 - p3.field_1350) * t2
						+ (-p0.field_1350 + 3.0D * p1.field_1350 - 3.0D * p2.field_1350 + p3.field_1350) * t3)));
			}
		}
		result.add(controls.get(controls.size() - 1));
		return List.copyOf(result);
	}

	/**
	 * The newest sample is last; ticksAgo counts back from it, is clamped to the history, and the
	 * two neighbouring samples are blended and renormalized. Example: 10 samples at 2.5 ticks ago
	 * give index 6.5, an even mix of samples 6 and 7. A blend that cancels to near zero returns
	 * the fallback.
	 */
	private static class_243 sampleAimHistory(Deque<class_243> samples, double ticksAgo,
			class_243 fallback) {
		if (samples.isEmpty()) return fallback;
		List<class_243> ordered = new ArrayList<>(samples);
		double fractional = class_3532.method_15350(
				(double) ordered.size() - 1.0D - ticksAgo, 0.0D, (double) ordered.size() - 1.0D);
		int first = (int) Math.floor(fractional);
		int second = Math.min(ordered.size() - 1, first + 1);
		double weight = fractional - first;
		class_243 sum = ordered.get(first).method_1021(1.0D - weight)
				.method_1019(ordered.get(second).method_1021(weight));
		return sum.method_1027() < 1.0E-8D ? fallback : sum.method_1029();
	}

	/**
	 * Same indexing as sampleAimHistory, with linear interpolation of the scalar offsets.
	 */
	private static double sampleScalarHistory(Deque<Double> samples, double ticksAgo,
			double fallback) {
		if (samples.isEmpty()) return fallback;
		List<Double> ordered = new ArrayList<>(samples);
		double fractional = class_3532.method_15350(
				(double) ordered.size() - 1.0D - ticksAgo, 0.0D, (double) ordered.size() - 1.0D);
		int first = (int) Math.floor(fractional);
		int second = Math.min(ordered.size() - 1, first + 1);
		return class_3532.method_16436(fractional - first, ordered.get(first), ordered.get(second));
	}

	/**
	 * Cuts a path at a clash contact: finds the segment whose closest point lies nearest the
	 * contact, keeps the points up to that segment's start, then appends that closest point and
	 * the contact where they differ. A path with under two points becomes a two-point line ending
	 * at the contact.
	 */
	private static List<class_243> truncatePath(List<class_243> path, class_243 contact) {
		if (path.size() < 2) return List.of(path.isEmpty() ? contact : path.get(0), contact);
		int bestIndex = 0;
		double bestDistance = Double.POSITIVE_INFINITY;
		class_243 nearest = path.get(0);
		for (int i = 0; i < path.size() - 1; i++) {
			class_243 candidate = closestPoint(path.get(i), path.get(i + 1), contact);
			double distance = candidate.method_1025(contact);
			if (distance < bestDistance) {
				bestDistance = distance; bestIndex = i; nearest = candidate;
			}
		}
		List<class_243> truncated = new ArrayList<>(bestIndex + 3);
		for (int i = 0; i <= bestIndex; i++) truncated.add(path.get(i));
		if (truncated.get(truncated.size() - 1).method_1025(nearest) > 1.0E-8D)
			truncated.add(nearest);
		if (nearest.method_1025(contact) > 1.0E-8D) truncated.add(contact);
		return List.copyOf(truncated);
	}

	/**
	 * Projects the point onto the segment and clamps the fraction to 0..1; a degenerate segment
	 * returns start. Example: start (0,0,0), end (10,0,0) and point (4,3,0) give (4,0,0).
	 */
	private static class_243 closestPoint(class_243 start, class_243 end, class_243 point) {
		class_243 segment = end.method_1020(start);
		double lengthSquared = segment.method_1027();
		if (lengthSquared < 1.0E-10D) return start;
		double weight = class_3532.method_15350(point.method_1020(start).method_1026(segment)
				/ lengthSquared, 0.0D, 1.0D);
		return start.method_1019(segment.method_1021(weight));
	}

	/**
	 * Gives each beam its own starting sway phase derived from its visual seed.
	 */
	private static double seedPhase(long seed) {
        // Mix the seed bits and map 53 of them onto a phase in [0, 2π).
        long mixed = seed;
        mixed ^= mixed >>> 33;
        mixed *= -49064778989728563L;
        mixed ^= mixed >>> 33;
        mixed *= -0x3b314601e57a13adL;
        mixed ^= mixed >>> 33;
		return (mixed & ((1L << 53) - 1L)) / (double) (1L << 53)
				* Math.PI * 2.0D;
	}

	private static void damagePreservingVelocity(class_3222 player,
			class_1309 target, class_5321<class_8110> type,
			float amount) {
		class_243 velocity = target.method_18798();
		// Reset invulnerability frames so every hit lands.
		target.field_6008 = 0; target.method_5643(
				ModDamageTypes.source(player.method_51469(), type, player), amount);
		// Restore velocity so the hit adds no knockback.
		target.method_18799(velocity); target.field_6037 = true;
	}

    /**
     * Mob form of the same routine, with the caster's world and entity named in the damage source.
     */
    private static void damagePreservingVelocity(PowerCaster caster, class_1309 target,
            class_5321<class_8110> type,
            float amount) {
        class_243 velocity = target.method_18798(); target.field_6008 = 0;
        target.method_5643(ModDamageTypes.source(caster.world(), type, caster.entity()), amount);
        target.method_18799(velocity); target.field_6037 = true;
    }

	/**
	 * Orb position from the entity's position, height and rotation with the configured height
	 * fraction and forward offset, computed by BloodPiercingAim; it is recomputed on many ticks so
	 * the orb follows the caster.
	 */
	public static class_243 orbOrigin(class_3222 player) {
		BloodManipulationConfig config = BloodManipulationConfig.current();
		return BloodPiercingAim.orbOrigin(player.method_19538(), player.method_17682(),
				player.method_36454(), player.method_36455(),
				config.piercingBloodOrbHeightFraction, config.piercingBloodOrbForwardOffset);
	}

    public static class_243 orbOrigin(class_1309 entity) {
        BloodManipulationConfig config = BloodManipulationConfig.current();
        return BloodPiercingAim.orbOrigin(entity.method_19538(), entity.method_17682(),
                entity.method_36454(), entity.method_36455(),
                config.piercingBloodOrbHeightFraction, config.piercingBloodOrbForwardOffset);
    }
    /**
     * Player aim from the same two rotation values used for the orb.
     */
    public static class_243 aimDirection(class_3222 player) {
		return BloodPiercingAim.direction(player.method_36454(), player.method_36455());
	}

    private static void broadcastMobVisual(PowerCaster caster, MobPiercingState state,
            BloodPiercingAbilityState phase, class_243 origin, class_243 end) {
        BloodManipulationNetworking.broadcastPiercingVisual(caster.entity(), phase,
                (float) state.compression, origin, end, state.visualSeed,
                LaserImpactType.NONE, state.reserveFeed);
    }

    /**
     * An empty path falls back to the caster's position for both ends.
     */
    private static void broadcastMobVisual(PowerCaster caster, MobPiercingState state,
            BloodPiercingAbilityState phase, List<class_243> path) {
        class_243 origin = path.isEmpty() ? caster.entity().method_19538() : path.get(0);
        class_243 end = path.isEmpty() ? origin : path.get(path.size() - 1);
        BloodManipulationNetworking.broadcastPiercingVisual(caster.entity(), phase,
                (float) state.compression, origin, end, path, state.visualSeed,
                LaserImpactType.NONE, state.reserveFeed);
    }

    /**
     * The conditional removal means a second finish, or a finish after cancel, sends nothing.
     */
    private static void finish(PowerCaster caster, MobPiercingState state) {
        if (!MOB_STATES.remove(caster.uuid(), state)) return;
        broadcastMobVisual(caster, state, BloodPiercingAbilityState.IDLE,
                caster.entity().method_19538(), caster.entity().method_19538());
    }
	/**
	 * Checked every player tick and in prepare; failing it clears the player's state.
	 */
	private static boolean canUse(class_3222 player) {
		return player.method_5805() && !PowerSilenceManager.isSilenced(player)
				&& PowerAbilityAccess.has(player, ModPowers.BLOOD_MANIPULATION);
	}

	private static boolean isCommitted(BloodPiercingAbilityState phase) {
		return phase == BloodPiercingAbilityState.COMPRESSING
				|| phase == BloodPiercingAbilityState.STALLED
				|| phase == BloodPiercingAbilityState.READY
				|| phase == BloodPiercingAbilityState.RELEASE_WINDUP
				|| phase == BloodPiercingAbilityState.PULSE_FIRING
				|| phase == BloodPiercingAbilityState.BEAM_FIRING
				|| phase == BloodPiercingAbilityState.SHATTERING;
	}

	/**
	 * The awaiting-release flag travels with each owner update so the client knows a new press
	 * will be ignored.
	 */
	private static void syncOwner(class_3222 player, PiercingState state) {
		BloodManipulationNetworking.sendPiercingOwnerState(player, state.phase,
				(float) state.compression,
				AWAITING_RELEASE.contains(player.method_5667()));
	}

	private static void broadcastVisual(class_3222 player, PiercingState state,
			class_243 origin, class_243 end, LaserImpactType impact) {
		BloodManipulationNetworking.broadcastPiercingVisual(player, state.phase,
				(float) state.compression, origin, end, state.visualSeed, impact,
				state.reserveFeed);
	}

	private static void broadcastVisual(class_3222 player, PiercingState state,
			List<class_243> path, LaserImpactType impact) {
		class_243 origin = path.isEmpty() ? player.method_19538() : path.get(0);
		class_243 end = path.isEmpty() ? origin : path.get(path.size() - 1);
		BloodManipulationNetworking.broadcastPiercingVisual(player, state.phase,
				(float) state.compression, origin, end, path, state.visualSeed,
				impact, state.reserveFeed);
	}

    /**
     * Shared by PreparedBeam and its clash participant, so tickPrepared finds clash results under
     * the same key.
     */
    private static String clashId(class_3222 player) { return "blood_piercing:" + player.method_5667(); }

	/**
	 * Aim and sway data shared by player and mob states for path building. Both histories gain one
	 * entry per beam tick, newest last, and are trimmed together so one age indexes both.
	 */
	private static class BeamCurveState {
		protected class_243 direction = new class_243(0.0D, 0.0D, 1.0D);
		protected class_243 previousAimDirection = new class_243(0.0D, 0.0D, 1.0D);
		protected double fluctuationAmplitude;
		protected double fluctuationPhase;
		protected final Deque<class_243> aimHistory = new ArrayDeque<>();
		protected final Deque<Double> verticalOffsetHistory = new ArrayDeque<>();
	}

	/**
	 * Player charge and firing data; compression runs from 0 to 1, and distance grows toward the
	 * configured range.
	 */
	private static final class PiercingState extends BeamCurveState {
		private BloodPiercingAbilityState phase = BloodPiercingAbilityState.IDLE;
		private boolean inputDown;
		private boolean denied;
		private int heldTicks;
		private int windupTicks;
		private int beamTicks;
		private int pulseLingerTicks;
		private int compressionSoundTicks;
		private double compression;
		private double distance;
		private long visualSeed;
		private boolean pendingSustained;
		private boolean reserveFeed;
		private class_243 origin = class_243.field_1353;
		private class_243 lastOrigin = class_243.field_1353;
		private final Set<UUID> hitEntities = new HashSet<>();
	}

    /**
     * Mob counterpart: it starts in COMPRESSING rather than IDLE, and requiredCompression stays at
     * 1.0 until start sets it from the variant.
     */
    private static final class MobPiercingState extends BeamCurveState {
        private BloodPiercingAbilityState phase = BloodPiercingAbilityState.COMPRESSING;
        private MobVariant variant = MobVariant.SUSTAINED_BEAM;
        private UUID targetUuid;
        private int age;
        private int beamTicks;
        private int pulseLingerTicks;
        private int interruptionTicks;
        private double compression;
        private double requiredCompression = QUICK_VARIATION_COMPRESSION * 2.0D;
        private double totalCost = FULL_VARIATION_BLOOD;
        private double distance;
        private long visualSeed;
        private boolean reserveFeed;
        private class_243 origin = class_243.field_1353;
        private class_243 lastOrigin = class_243.field_1353;
        private final Set<UUID> hitEntities = new HashSet<>();
    }

	/**
	 * Snapshot taken by prepare and passed to the clash step and back to tickPrepared; reach is
	 * the distance the beam will have after this tick.
	 */
	public static final class PreparedBeam {
		private final class_3222 player;
		private final PiercingState state;
		private final class_243 origin;
		private final class_243 direction;
		private final double reach;
		private final List<class_243> path;

		private PreparedBeam(class_3222 player, PiercingState state,
				class_243 origin, class_243 direction, double reach,
				List<class_243> path) {
			this.player = player;
			this.state = state;
			this.origin = origin;
			this.direction = direction;
			this.reach = reach;
			this.path = path;
		}

		public EnergyBeamClashManager.Participant clashParticipant() {
			return new BloodClashParticipant(this);
		}
		public String clashId() { return BloodPiercingManager.clashId(player); }
	}

	/**
	 * Adapts a prepared beam to the clash manager: id, geometry and reach come from the snapshot,
	 * strength and radius from the current config.
	 */
	private record BloodClashParticipant(PreparedBeam beam)
			implements EnergyBeamClashManager.Participant {
		@Override public String id() { return beam.clashId(); }
		@Override public UUID ownerUuid() { return beam.player.method_5667(); }
		@Override public class_1309 entity() { return beam.player; }
		@Override public class_243 origin() { return beam.origin; }
		@Override public class_243 direction() { return beam.direction; }
		@Override public double reach() { return beam.reach; }
		@Override public List<class_243> collisionPath() { return beam.path; }
		@Override public float intensityFraction() { return 1.0F; }
		@Override public float clashStrength() {
			return (float) BloodManipulationConfig.current().piercingBloodClashStrength;
		}
		@Override public int beamColorRgb() { return 0xFF2149; }
		@Override public float clashVisualSizeMultiplier(EnergyBeamClashManager.Participant opponent) { return 1.0F; }
		@Override public EnergyBeamClashManager.ClashProfile clashProfile() {
			return EnergyBeamClashManager.ClashProfile.BLOOD_PIERCING;
		}
		@Override public float collisionRadius() {
			return (float) BloodManipulationConfig.current().piercingBloodBeamRadius;
		}
		/**
		 * The identity check drops beams whose state was replaced or finished since prepare.
		 */
		@Override public boolean active() {
			return STATES.get(beam.player.method_5667()) == beam.state
					&& beam.state.phase == BloodPiercingAbilityState.BEAM_FIRING;
		}
		@Override public void beginClash() { }
		/**
		 * A clash stop finishes the beam at once; lockedUntil is not used here.
		 */
		@Override public void stopForClash(long lockedUntil) {
			BloodPiercingManager.finish(beam.player, beam.state);
		}
	}
}
