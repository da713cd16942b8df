/*
 * Drives powered flight for mobs on the server: tick picks a flight source through select, creates
 * or reuses a MobFlightRuntime stored per mob UUID in RUNTIMES, reshapes the combat director's
 * directive and dispatches to a per-mode tick method. POWERED non-native combat flight runs a
 * homing cycle (ascend, approach, attack, overshoot, recover), while other cases use mode handlers
 * for takeoff, intercept, strafe, orbit, contact passes, dives and landing. Most movement requests
 * pass through applySteeredToPoint or applyHomingMovement into applyMovement, which caps speed,
 * avoids or escapes blocks and writes the mob velocity. Landing leads to a ground lockout and then
 * cleanup, which removes the runtime, restores the saved movement flags and may grant a short
 * fall-damage grace. Other systems read the runtime through the public predicates to decide who
 * owns movement, aim and goals.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.config.MobPowersConfig;
import lorvalin.compoundv.flight.FlightAerodynamicsManager;
import lorvalin.compoundv.flight.FlightManager;
import lorvalin.compoundv.flight.FlightPhase;
import lorvalin.compoundv.flight.FlightTerrainBreaker;
import lorvalin.compoundv.laser.EnergyBeamClashManager;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.strength.SuperStrengthConfig;
import lorvalin.compoundv.strength.SuperStrengthManager;
import lorvalin.compoundv.strength.SuperStrengthShockwave;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/**
 * Server-side mob locomotion authority.
 */
public final class MobFlightController {
	/**
	 * Hard ceiling applied last in maximumSpeed, after the profile speed and the config
	 * multiplier; for example a profile speed of 1.2 with multiplier 2.0 gives 2.4, which is cut
	 * to 1.6.
	 */
	private static final double MAXIMUM_MOB_FLIGHT_SPEED = 1.6;
	/**
	 * Per-mob flight state keyed by the mob's UUID. Entries are added only in tick and
	 * requestPoweredBurst and removed only by cleanup, so a runtime outlives single ticks and its
	 * presence is what the public queries test.
	 */
	private static final Map<UUID, MobFlightRuntime> RUNTIMES = new HashMap<>();
	/**
	 * Game time until which fall distance is ignored for a mob, set to now + 30 by cleanup and
	 * enterGroundLockout. tick prunes expired entries on each call, and hasFallDamageGrace treats
	 * the bound as inclusive.
	 */
	private static final Map<UUID, Long> FALL_DAMAGE_GRACE = new HashMap<>();
	/**
	 * Deadline of a targetless idle hover. While a key is present and the mob has no target, tick
	 * routes through tickIdleHoverRuntime; acquiring a target removes the key so combat flight
	 * takes over, and cleanup removes it too.
	 */
	private static final Map<UUID, Long> IDLE_HOVER_UNTIL = new HashMap<>();

	/**
	 * Stall count at which tickTakeoff gives up on a normal rise and either lands or forces
	 * ASCEND.
	 */
	private static final int TAKEOFF_STALL_LIMIT = 48;
	/**
	 * Stall count for waypoint progress in orbits and contact passes; tickHomingAttack also reuses
	 * it as the stage tick count after which an uncommitted homing attack commits.
	 */
	private static final int WAYPOINT_STALL_LIMIT = 14;
	/**
	 * Path failure count at which orbit, pass and direct pursuit land, and homing movement falls
	 * back to RECOVERING.
	 */
	private static final int MAX_PATH_FAILURES = 3;
	/**
	 * Tick limits of the contact-pass stages: SETUP stops waiting for a staging position after 36
	 * ticks, COMMITTED and OVERSHOOT end the pass after 30 and 18 ticks, and the 18-tick cooldown
	 * then blocks new passes, dives and homing contacts.
	 */
	private static final int CONTACT_PASS_SETUP_MAX_TICKS = 36;
	private static final int CONTACT_PASS_COMMIT_MAX_TICKS = 30;
	private static final int CONTACT_PASS_OVERSHOOT_MAX_TICKS = 18;
	private static final int CONTACT_PASS_COOLDOWN = 18;
	/**
	 * RECOVER resists directive changes for this many ticks of phase dwell, through
	 * holdsCommittedManeuver.
	 */
	private static final int RECOVERY_COMMIT_TICKS = 14;
	/**
	 * Per-stage tick caps of the homing cycle; ascent, approach and attack can end earlier on
	 * geometry, while overshoot and recovery last exactly their counts.
	 */
	private static final int HOMING_ASCENT_MAX_TICKS = 22;
	private static final int HOMING_APPROACH_MAX_TICKS = 34;
	private static final int HOMING_ATTACK_MAX_TICKS = 34;
	private static final int HOMING_OVERSHOOT_TICKS = 14;
	private static final int HOMING_RECOVERY_TICKS = 10;
	/**
	 * An obstacle-escape waypoint is dropped and recorded as a failure after more than 56 ticks in
	 * total or more than 12 ticks without progress.
	 */
	private static final int OBSTACLE_ESCAPE_MAX_TICKS = 56;
	private static final int OBSTACLE_ESCAPE_STALL_TICKS = 12;
	/**
	 * Length of the idle-hover start cycle; each mob gets one start tick per cycle, offset by
	 * idleHoverSeed.
	 */
	private static final int IDLE_HOVER_CYCLE_TICKS = 360;
	/**
	 * Clamp band for directive altitudes in preferredAltitude; the minimum is also the fallback
	 * minimum combat altitude, and the maximum plus 8 bounds maximumCombatAltitude.
	 */
	private static final double MIN_AERIAL_ALTITUDE = 4.0;
	private static final double MAX_AERIAL_ALTITUDE = 16.0;
	/**
	 * Base tolerance for keeping a firing-lane waypoint: usefulFiringLane allows 3.375 blocks of
	 * radius error (x0.75) and 2.925 blocks of altitude error (x0.65).
	 */
	private static final double FIRING_LANE_MAX_ERROR = 4.5;
	/**
	 * A pursuit waypoint is kept while it lies within 4 blocks of the freshly computed ranged
	 * point, so small target moves do not re-steer the mob every tick.
	 */
	private static final double PURSUIT_POINT_MAX_ERROR = 4.0;
	/**
	 * Resource fraction needed before a recovery descent may end and the mob climb again; aborting
	 * a landing needs only 0.08.
	 */
	private static final double RESOURCE_RECOVERY_RELEASE_FRACTION = 0.30;
	/**
	 * A recovery descent falls at 0.62 per tick until it is within 2.5 blocks of the ground, then
	 * slows in proportion to the remaining distance.
	 */
	private static final double RESOURCE_RECOVERY_DESCENT_SPEED = 0.62;
	private static final double RESOURCE_RECOVERY_BRAKE_HEIGHT = 2.5;
	/**
	 * Speed at which a mob held in a beam clash drifts away from the clash point.
	 */
	private static final double CLASH_DRIFT_SPEED = 0.025;
	/**
	 * Extra margin added to both the swept mob box and the target box in contact checks, on top of
	 * the profile padding and reach.
	 */
	private static final double CONTACT_MOTION_PADDING = 0.30;
	/**
	 * Threshold below which vectors are treated as zero in direction, sweep and contact math.
	 */
	private static final double EPSILON = 1.0E-8;

	private MobFlightController() {
	}

	/**
	 * Per-tick entry. The order matters: expired fall grace is pruned before any early exit, dead
	 * mobs are cleaned up, grab maneuvers take priority, a lost flight source forces a landing,
	 * and otherwise a runtime is created only for idle hover or for POWERED non-native flight the
	 * directive asks for. Each branch records the position and ticks the runtime before the mode
	 * logic, so per-tick counters and travel are current.
	 */
	public static void tick(class_1308 mob) {
		// Returns at once when the world's method_8608 is true, so no runtime is created or ticked
		// on that side.
		if (mob == null || mob.method_37908().method_8608()) {
			return;
		}
		long now = mob.method_37908().method_8510();
		// Expired grace entries of every mob are pruned here, before the alive check, so the map
		// also shrinks on ticks where this mob exits early.
		FALL_DAMAGE_GRACE.entrySet().removeIf(entry -> entry.getValue() < now);
		// A mob failing method_5805 loses its runtime through cleanup, which may leave a 30-tick
		// fall grace behind.
		if (!mob.method_5805()) {
			cleanup(mob);
			return;
		}

		// validTarget yields null for a missing, dead or other-world target, and the rest of tick
		// treats null as targetless.
		var target = validTarget(mob);

		Power power = MobPowerManager.getEffectivePower(mob);
		MobPowerCaster caster = new MobPowerCaster(mob, target);
		MobFlightRuntime runtime = RUNTIMES.get(mob.method_5667());
		// directiveFor returns a grounded directive without a live same-world target, so
		// requestsPoweredFlight later refuses to create a combat runtime.
		MobFlightDirective directive = directiveFor(mob, target);
		FlightSelection selection = select(caster, power);
		// A target ends any idle hover at once; the runtime is then driven by the combat path
		// below.
		if (target != null) {
			IDLE_HOVER_UNTIL.remove(mob.method_5667());
		}
		// While MobGrabManager owns the maneuver only bookkeeping runs here; the actual steering
		// comes from steerGrabManeuver calls.
		if (runtime != null && MobGrabManager.ownsFlightManeuver(mob)) {
			runtime.observeMobPosition(mob.method_19538());
			runtime.tick();
			maintainGrabFlight(mob, caster, runtime, target);
			return;
		}
		// No flight source: an existing runtime is switched to a landing directive and ticked
		// down, with the capability taken from its own spec, where NONE or null count as POWERED.
		// Without a runtime nothing happens.
		if (selection == null) {
			if (runtime == null) {
				return;
			}
			directive = MobFlightDirective.landing(target == null ? class_243.field_1353 : target.method_33571());
			runtime.setDirective(directive);
			runtime.observeMobPosition(mob.method_19538());
			runtime.tick();
			tickRuntime(mob, caster, runtime, target, flightCapability(runtime.spec()), now);
			return;
		}
		if (runtime == null) {
			// An idle hover may begin only without a target and only on the one tick per cycle
			// chosen by shouldBeginIdleHover; the anchor is the current position and the hover
			// lasts 180 to 300 ticks.
			if (target == null && shouldBeginIdleHover(mob, caster, selection, now)) {
				runtime = create(selection, caster, false);
				runtime.setIdleHoverAnchor(mob.method_19538());
				runtime.setDirective(idleHoverDirective(runtime));
				IDLE_HOVER_UNTIL.put(mob.method_5667(), now + idleHoverDuration(mob));
				RUNTIMES.put(mob.method_5667(), runtime);
			}
			else if (selection.capability() == MobAbilitySpec.FlightCapability.BURST
					|| selection.profile().isNativeFlyer(mob)
					|| !selection.profile().canStartFlight(caster, selection.spec())
					|| !requestsPoweredFlight(directive)) {
				// Burst sources, native flyers, profiles that refuse to start and directives
				// asking for GROUNDED or LAND get no runtime here; native bursts start only
				// through requestPoweredBurst.
				return;
			}
			else {
				runtime = create(selection, caster, false);
				RUNTIMES.put(mob.method_5667(), runtime);
			}
		}
		// The spec is refreshed every tick so the profile hooks see the current selection.
		runtime.setSpec(selection.spec());
		// The idle-hover directive is renewed unless the runtime is already landing or locked out,
		// so a deadline landing is not overwritten.
		if (target == null && IDLE_HOVER_UNTIL.containsKey(mob.method_5667())) {
			if (runtime.phase() != FlightPhase.LANDING && runtime.phase() != FlightPhase.GROUND_LOCKOUT) {
				runtime.setDirective(idleHoverDirective(runtime));
			}
			runtime.observeMobPosition(mob.method_19538());
			runtime.tick();
			tickIdleHoverRuntime(mob, caster, runtime, selection.capability(), now);
			return;
		}
		// Combat path: the director's directive is reshaped by the profile in adaptDirective
		// before the runtime sees it.
		runtime.setDirective(adaptDirective(directive, caster, runtime, target));
		runtime.observeMobPosition(mob.method_19538());
		runtime.tick();
		tickRuntime(mob, caster, runtime, target, selection.capability(), now);
	}

	/**
	 * Starts or extends a powered burst for a native flyer whose selection is BURST and whose
	 * adapter and profile both allow it, returning false without side effects otherwise. A
	 * GROUNDED runtime is pushed into takeoff at once; an airborne one only gets its burst ticks
	 * and powered flag renewed.
	 */
	public static boolean requestPoweredBurst(class_1308 mob, int ticks) {
		if (mob == null || mob.method_37908().method_8608()) {
			return false;
		}
		MobPowerCaster caster = new MobPowerCaster(mob, validTarget(mob));
		FlightSelection selection = select(caster, MobPowerManager.getEffectivePower(mob));
		if (selection == null || selection.capability() != MobAbilitySpec.FlightCapability.BURST || !selection.profile().isNativeFlyer(mob)
				|| !selection.profile().canStartFlight(caster, selection.spec()) || !selection.adapter().permitsFlightBurst(caster, selection.spec())) {
			return false;
		}
		if (!selection.profile().permitsNativePoweredBurst(caster, selection.spec())) {
			return false;
		}
		MobFlightRuntime runtime = RUNTIMES.get(mob.method_5667());
		if (runtime == null) {
			// A runtime created here starts with poweredFlight true through create's burst
			// argument.
			runtime = create(selection, caster, true);
			RUNTIMES.put(mob.method_5667(), runtime);
		}
		runtime.requestBurst(ticks);
		runtime.setPoweredFlight(true);
		mob.method_5875(true);
		// Takeoff is begun only from GROUNDED. validTarget is evaluated twice, and the directive
		// focus is the target's method_33571 or field_1353 when there is none.
		if (runtime.phase() == FlightPhase.GROUNDED) {
			runtime.setDirective(new MobFlightDirective(MobFlightDirective.Mode.TAKEOFF,
					validTarget(mob) == null ? class_243.field_1353 : validTarget(mob).method_33571(), 0.0, 0.0, false));
			runtime.beginTakeoff(mob.method_23318());
			enterMode(caster, runtime, MobFlightDirective.Mode.TAKEOFF);
		}
		return true;
	}

	public static MobFlightRuntime runtime(class_1308 mob) {
		return mob == null ? null : RUNTIMES.get(mob.method_5667());
	}

	/**
	 * Grab steering needs a live mob whose runtime is not locked out, not in a resource descent
	 * and not in impact recovery, and which is either non-native or already powered.
	 */
	public static boolean canSteerGrabManeuver(class_1308 mob) {
		MobFlightRuntime runtime = runtime(mob);
		return mob != null && runtime != null && mob.method_5805()
				&& runtime.phase() != FlightPhase.GROUND_LOCKOUT
				&& !runtime.resourceRecoveryDescent()
				&& runtime.entityImpactRecoveryTicks() <= 0
				&& (!runtime.nativeLocomotion() || runtime.poweredFlight());
	}

	/**
	 * Steers a grab maneuver toward destination for one tick. Landing, escape, directive, mode and
	 * navigation are reset first and flight energy is spent afterwards; a failed spend returns
	 * false after those changes without moving. The directive altitude holds how far destination
	 * lies above method_23318, floored at 0: destination y 80 from 72 gives 8.
	 */
	public static boolean steerGrabManeuver(class_1308 mob, class_1309 combatTarget, class_243 destination,
			boolean ascending, double speedRatio) {
		if (!canSteerGrabManeuver(mob) || !finite(destination)) {
			return false;
		}

		MobFlightRuntime runtime = runtime(mob);
		MobPowerCaster caster = new MobPowerCaster(mob, combatTarget);
		runtime.setTarget(combatTarget);
		runtime.setPoweredFlight(true);
		runtime.setControlledLanding(false);
		runtime.clearLandingWaypoint();
		runtime.clearObstacleEscape();
		runtime.setDirective(new MobFlightDirective(
				ascending ? MobFlightDirective.Mode.ASCEND : MobFlightDirective.Mode.INTERCEPT,
				destination,
				0.0,
				Math.max(0.0, destination.field_1351 - mob.method_23318()),
				false));
		enterMode(caster, runtime, ascending ? MobFlightDirective.Mode.ASCEND : MobFlightDirective.Mode.INTERCEPT);
		mob.method_5942().method_6340();
		mob.method_5875(true);
		mob.field_6017 = 0.0f;
		if (!runtime.profile().spendFlightEnergy(caster, runtime, runtime.phase())) {
			return false;
		}

		// speedRatio is clamped to 0.05..1 so the maneuver neither stalls nor exceeds the profile
		// speed; ascents turn at most 14 degrees per tick, intercepts 20.
		applySteeredToPoint(
				mob,
				runtime,
				destination,
				caster,
				Math.max(0.05, Math.min(1.0, speedRatio)),
				ascending ? 14.0 : 20.0);
		runtime.profile().onFlightTick(caster, runtime);
		// Flight visuals are rebroadcast every fourth runtime tick, as in the other tick paths.
		if (runtime.age() % 4 == 0) {
			runtime.profile().broadcastFlightVisual(caster, runtime.phase());
		}
		return true;
	}

	/**
	 * Keeps the runtime alive while the grab system steers: navigation is stopped, sortie counters
	 * advance and a live target is remembered, but no movement is applied here.
	 */
	private static void maintainGrabFlight(class_1308 mob, MobPowerCaster caster, MobFlightRuntime runtime,
			class_1309 target) {
		mob.method_5942().method_6340();
		runtime.tickSortie();
		if (target != null && target.method_5805()) {
			runtime.rememberTarget(target, caster.aimDirection());
		}
		// The powered-flight flags are asserted only while steering is still allowed, so a
		// locked-out or recovering runtime is not forced airborne.
		if (canSteerGrabManeuver(mob)) {
			runtime.setPoweredFlight(true);
			mob.method_5875(true);
			mob.field_6017 = 0.0f;
		}
	}

	/**
	 * A mob without a runtime reads as GROUNDED.
	 */
	public static FlightPhase phase(class_1308 mob) {
		MobFlightRuntime runtime = runtime(mob);
		return runtime == null ? FlightPhase.GROUNDED : runtime.phase();
	}

	/**
	 * Counts LANDING as aerial in addition to isAirborne; isFlying is the same query.
	 */
	public static boolean isAerial(class_1308 mob) {
		MobFlightRuntime runtime = runtime(mob);
		return runtime != null && (runtime.isAirborne() || runtime.phase() == FlightPhase.LANDING);
	}

	public static boolean isFlying(class_1308 mob) {
		return isAerial(mob);
	}

	/**
	 * Movement is under controller authority both in the air and while following
	 * the landing path. Ground lockout is excluded so ordinary pathfinding resumes
	 * after touchdown.
	 */
	public static boolean ownsMovement(class_1308 mob) {
		MobFlightRuntime runtime = runtime(mob);
		if (runtime == null) {
			return false;
		}
		if (runtime.phase() == FlightPhase.GROUND_LOCKOUT) {
			return false;
		}
		// A native flyer without powered flight keeps its own locomotion, so the controller does
		// not claim its movement.
		if (runtime.nativeLocomotion() && !runtime.poweredFlight()) {
			return false;
		}
		return runtime.isAirborne() || runtime.phase() == FlightPhase.LANDING;
	}

	/**
	 * Aim is owned only while airborne with a target and outside ground lockout.
	 */
	public static boolean ownsAim(class_1308 mob) {
		MobFlightRuntime runtime = runtime(mob);
		return runtime != null
				&& runtime.phase() != FlightPhase.GROUND_LOCKOUT
				&& runtime.isAirborne()
				&& !runtime.targetless();
	}

	public static boolean isGroundLocked(class_1308 mob) {
		MobFlightRuntime runtime = runtime(mob);
		return runtime != null && runtime.phase() == FlightPhase.GROUND_LOCKOUT;
	}

	/** True only while movement is following the resource-recovery descent. */
	public static boolean isRecoveringFlightResource(class_1308 mob) {
		MobFlightRuntime runtime = runtime(mob);
		return runtime != null && runtime.resourceRecoveryDescent();
	}

	/**
	 * During resource recovery airborne actions are paused; once on the ground the
	 * profile decides whether grounded abilities may still be used.
	 */
	public static boolean pausesCombatForFlightResourceRecovery(class_1308 mob) {
		MobFlightRuntime runtime = runtime(mob);
		if (runtime == null || !runtime.resourceRecoveryDescent()) {
			return false;
		}
		// A caster is built only to consult the profile; its target may be null.
		MobPowerCaster caster = new MobPowerCaster(mob, validTarget(mob));
		return !mob.method_24828()
				|| !runtime.profile().allowsGroundedAbilitiesDuringResourceRecovery(caster, runtime);
	}

	/** Close-range melee is available only while airborne in an orbit, recovery or strafe mode. */
	public static boolean canPerformAerialMelee(class_1308 mob, class_1309 target) {
		MobFlightRuntime runtime = runtime(mob);
		// Besides a live target and an airborne runtime, the mob's method_42150 check on the
		// target must pass.
		if (runtime == null || target == null || !target.method_5805() || !runtime.isAirborne()
				|| !mob.method_42150(target)) {
			return false;
		}
		return runtime.mode() == MobFlightDirective.Mode.ORBIT
				|| runtime.mode() == MobFlightDirective.Mode.RECOVER
				|| runtime.mode() == MobFlightDirective.Mode.STRAFE;
	}

	/**
	 * Committed dives, contact passes and homing attacks suppress the mob's ordinary
	 * goals so they cannot pull it out of the trajectory.
	 */
	public static boolean suppressesOrdinaryGoals(class_1308 mob) {
		MobFlightRuntime runtime = runtime(mob);
		if (runtime == null || !runtime.isAirborne()) {
			return false;
		}
		return runtime.phase() == FlightPhase.DIVE
				|| runtime.mode() == MobFlightDirective.Mode.DIVE
				|| runtime.mode() == MobFlightDirective.Mode.CONTACT_PASS
				|| runtime.homingStage() == MobFlightRuntime.HomingStage.ATTACKING;
	}

	/**
	 * Mobile-burst guard: the mob must be airborne and moving, outside resource
	 * recovery and beam clashes, and in the approach or attack stage of a homing cycle.
	 */
	public static boolean canUseMobileLaserBurst(class_1308 mob, class_1309 target) {
		// A velocity whose method_1027 is under 0.04 counts as not moving. Hover, landing and
		// lockout phases are excluded even if a homing stage is still recorded.
		MobFlightRuntime runtime = runtime(mob);
		if (runtime == null || target == null || !target.method_5805() || !runtime.isAirborne()
				|| runtime.resourceRecoveryDescent()
				|| EnergyBeamClashManager.isOwnerInActiveClash(mob.method_5667())
				|| mob.method_18798().method_1027() < 0.04
				|| runtime.phase() == FlightPhase.ATTACK_HOVER
				|| runtime.phase() == FlightPhase.LANDING
				|| runtime.phase() == FlightPhase.GROUND_LOCKOUT) {
			return false;
		}
		return runtime.homingStage() == MobFlightRuntime.HomingStage.APPROACHING
				|| runtime.homingStage() == MobFlightRuntime.HomingStage.ATTACKING;
	}

	/**
	 * The bound is inclusive: a grace set to now + 30 still holds on tick now + 30. Calls where
	 * method_8608 is true return false.
	 */
	public static boolean hasFallDamageGrace(class_1308 mob) {
		if (mob == null || mob.method_37908().method_8608()) {
			return false;
		}
		long now = mob.method_37908().method_8510();
		var until = FALL_DAMAGE_GRACE.get(mob.method_5667());
		return until != null && now <= until;
	}

	/**
	 * Returns 0 during the grace window, otherwise the given fall distance unchanged.
	 */
	public static float adjustFallDistance(class_1308 mob, float fallDistance) {
		return hasFallDamageGrace(mob) ? 0.0f : fallDistance;
	}

	/**
	 * Applies the aim of the current maneuver: a stable ability aim, or the travel
	 * direction while flying.
	 */
	public static void synchronizeAim(class_1308 mob) {
		// Grab aim has priority; after it, this method acts only while ownsAim holds.
		if (MobGrabManager.ownsAim(mob)) {
			return;
		}
		MobFlightRuntime runtime = runtime(mob);
		if (runtime == null || !ownsAim(mob)) {
			return;
		}
		var target = validTarget(mob);
		MobPowerCaster caster = target == null ? null : new MobPowerCaster(mob, target);
		// A mobile laser burst keeps travel-based aim even while the beam runs; any other active
		// beam or stable-aim ability defers to MobAimController.synchronize.
		boolean mobileLaserBurst = caster != null && LaserVisionManager.usesMobileMobBurst(caster);
		if (!mobileLaserBurst && (MobCombatDirector.activeAbilityPrefersStableAim(mob)
				|| (caster != null && LaserVisionManager.isActive(caster)))) {
			MobAimController.synchronize(mob);
			return;
		}

		// A velocity with method_1027 below 0.0025 gives no usable travel direction, so the
		// current aim is kept.
		class_243 travel = mob.method_18798();
		if (!finite(travel) || travel.method_1027() < 0.0025) {
			return;
		}
		MobAimController.Angles travelAngles = MobAimController.angles(travel);
		// A locked ability aim keeps the head on the body; only the body follows travel.
		if (target != null && MobCombatDirector.activeAbilityLocksAim(mob, target)) {
			mob.method_5636(travelAngles.yaw());
			mob.method_5847(mob.method_36454());
			return;
		}
		MobAimController.applyDirection(mob, travel);
	}

	/**
	 * Tears down a mob's flight: removes its runtime and idle-hover entry, grants a 30-tick fall
	 * grace if it was airborne, landing or rebounding, stops navigation and restores the captured
	 * gravity flag and pose. The profile hooks run before runtime.reset so they still see the
	 * final state. Without a runtime only the idle-hover entry is removed.
	 */
	public static void cleanup(class_1308 mob) {
		if (mob == null) {
			return;
		}
		MobFlightRuntime runtime = RUNTIMES.remove(mob.method_5667());
		IDLE_HOVER_UNTIL.remove(mob.method_5667());
		if (runtime == null) {
			return;
		}
		if (runtime.isAirborne() || runtime.phase() == FlightPhase.LANDING
				|| runtime.phase() == FlightPhase.REBOUND) {
			long now = mob.method_37908().method_8510();
			FALL_DAMAGE_GRACE.put(mob.method_5667(), now + 30L);
			mob.field_6017 = 0.0f;
		}
		mob.method_5942().method_6340();
		restoreMovementFlags(mob, runtime);
		MobPowerCaster caster = new MobPowerCaster(mob, validTarget(mob));
		runtime.profile().clearFlightVisual(caster);
		runtime.profile().onCleanup(caster, runtime);
		runtime.reset();
	}

	/**
	 * An idle hover starts only for a mob on the ground with a POWERED, non-native source that can
	 * start flight, and only on the tick where (now + seed) mod 360 is 0; a seed of 100 gives
	 * ticks 260, 620, 980 and so on.
	 */
	private static boolean shouldBeginIdleHover(class_1308 mob, MobPowerCaster caster,
			FlightSelection selection, long now) {
		if (mob == null || selection == null
				|| !mob.method_24828()
				|| selection.capability() != MobAbilitySpec.FlightCapability.POWERED
				|| selection.profile().isNativeFlyer(mob)
				|| !selection.profile().canStartFlight(caster, selection.spec())) {
			return false;
		}
		// Each mob starts an idle hover once per cycle, offset by its UUID.
		long phase = Math.floorMod(now + idleHoverSeed(mob), IDLE_HOVER_CYCLE_TICKS);
		return phase == 0L;
	}

	/**
	 * Folds the UUID's two halves with XOR into 0..359, giving each mob a fixed offset in the
	 * cycle; floorMod keeps the result non-negative.
	 */
	private static long idleHoverSeed(class_1308 mob) {
		long mixed = mob.method_5667().getMostSignificantBits() ^ mob.method_5667().getLeastSignificantBits();
		return Math.floorMod(mixed, IDLE_HOVER_CYCLE_TICKS);
	}

	/**
	 * 180 plus the seed mod 121, so 180..300 ticks; a seed of 250 gives 250 mod 121 = 8 and a
	 * 188-tick hover.
	 */
	private static int idleHoverDuration(class_1308 mob) {
		return 180 + (int) Math.floorMod(idleHoverSeed(mob), 121L);
	}

	/**
	 * Without an anchor the focus falls back to field_1353. The 12.0 altitude is carried in the
	 * directive, while tickIdleHover computes its own height.
	 */
	private static MobFlightDirective idleHoverDirective(MobFlightRuntime runtime) {
		class_243 anchor = runtime == null || runtime.idleHoverAnchor() == null
				? class_243.field_1353 : runtime.idleHoverAnchor();
		return new MobFlightDirective(MobFlightDirective.Mode.IDLE_HOVER, anchor, 0.0, 12.0, false);
	}

	/**
	 * Runs one tick of a targetless hover: lockout first, then the deadline, then a GROUNDED
	 * restart or cleanup, then the TAKEOFF, IDLE_HOVER or LAND handler. Energy is charged only
	 * while the phase is TAKEOFF, so the IDLE_HOVER phase itself is free. A runtime without a
	 * deadline entry does nothing.
	 */
	private static void tickIdleHoverRuntime(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, MobAbilitySpec.FlightCapability capability, long now) {
		Long until = IDLE_HOVER_UNTIL.get(mob.method_5667());
		if (until == null) {
			return;
		}

		// Once the lockout expires tickGroundLockout moves to GROUNDED and, with no target, does
		// not take off, so the runtime is removed here.
		if (runtime.phase() == FlightPhase.GROUND_LOCKOUT) {
			tickGroundLockout(mob, caster, runtime, null, now);
			if (runtime.phase() == FlightPhase.GROUNDED) {
				cleanup(mob);
			}
			return;
		}

		// The deadline starts one landing; later calls are ignored by beginLanding while LANDING.
		if (now >= until && runtime.phase() != FlightPhase.LANDING) {
			beginLanding(mob, caster, runtime, now);
		}
		// From GROUNDED the hover takes off again only before its deadline, while the capability
		// is POWERED, the profile allows flight and the mob stands on the ground. Otherwise the
		// runtime is dropped.
		if (runtime.phase() == FlightPhase.GROUNDED) {
			if (now >= until || capability != MobAbilitySpec.FlightCapability.POWERED
					|| !runtime.profile().canStartFlight(caster, runtime.spec()) || !mob.method_24828()) {
				cleanup(mob);
				return;
			}
			beginTakeoff(mob, caster, runtime);
		}

		mob.method_5942().method_6340();
		// A mode left over from combat is replaced by IDLE_HOVER.
		boolean active = switch (runtime.mode()) {
			case TAKEOFF -> tickTakeoff(mob, caster, runtime);
			case IDLE_HOVER -> tickIdleHover(mob, caster, runtime, now);
			case LAND -> tickLanding(mob, caster, runtime);
			default -> {
				enterMode(caster, runtime, MobFlightDirective.Mode.IDLE_HOVER);
				yield tickIdleHover(mob, caster, runtime, now);
			}
		};
		// tickLanding returns false after touching down into lockout, which skips the energy and
		// visual work.
		if (!active) {
			return;
		}

		if (runtime.phase() == FlightPhase.TAKEOFF
				&& !runtime.profile().spendFlightEnergy(caster, runtime, runtime.phase())) {
			beginLanding(mob, caster, runtime, now);
			return;
		}
		runtime.profile().onFlightTick(caster, runtime);
		if (runtime.age() % 4 == 0) {
			runtime.profile().broadcastFlightVisual(caster, runtime.phase());
		}
	}

	/**
	 * Holds a height of 10..15 above the ground (10 + method_5628 mod 6) and circles the anchor at
	 * radius 2.5. Vertical speed is 0.10 per block of error clamped to ±0.22: an error of 3 gives
	 * 0.22, an error of 1 gives 0.10, and within 0.65 the current vertical speed is damped to 35%
	 * instead.
	 */
	private static boolean tickIdleHover(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, long now) {
		mob.method_5875(true);
		class_243 anchor = runtime.idleHoverAnchor();
		if (anchor == null) {
			anchor = mob.method_19538();
			runtime.setIdleHoverAnchor(anchor);
		}
		double desiredHeight = 10.0 + Math.floorMod(mob.method_5628(), 6);
		double groundDistance = FlightManager.distanceToGround(mob, 24.0);
		double verticalError = desiredHeight - groundDistance;
		double vertical = Math.max(-0.22, Math.min(0.22, verticalError * 0.10));
		if (Math.abs(verticalError) < 0.65) {
			vertical = mob.method_18798().field_1351 * 0.35;
		}

		// Drift slowly on a small circle around the anchor, phased per entity.
		double angle = now * 0.018 + Math.floorMod(mob.method_5628(), 16) * Math.PI / 8.0;
		class_243 driftPoint = anchor.method_1031(Math.cos(angle) * 2.5, 0.0, Math.sin(angle) * 2.5);
		class_243 horizontal = new class_243(driftPoint.field_1352 - mob.method_23317(), 0.0,
				driftPoint.field_1350 - mob.method_23321());
		// 0.0256 equals 0.16 * 0.16: a larger offset is scaled to 0.16, a smaller one is used as
		// is so the mob settles onto the drift point.
		if (horizontal.method_1027() > 0.0256) {
			horizontal = horizontal.method_1029().method_1021(0.16);
		}
		applyMovement(mob, runtime, new class_243(horizontal.field_1352, vertical, horizontal.field_1350), caster);
		return true;
	}

	/**
	 * Main per-tick state machine for non-idle flight. Early exits run in priority order: impact
	 * recovery, ground lockout, lost target, beam-clash hold and resource-recovery descent. Then a
	 * GROUNDED runtime may take off, ground contact is resolved, the requested mode is entered
	 * unless a committed maneuver holds, and the mode handler moves the mob. Only handlers
	 * returning true reach energy spending, visuals and burst accounting.
	 */
	private static void tickRuntime(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target,
			MobAbilitySpec.FlightCapability capability, long now) {
		// Re-applies the pose captured at takeoff whenever something changed it; native flyers are
		// left alone.
		if (!runtime.nativeLocomotion() && runtime.savedPose() != null && mob.method_18376() != runtime.savedPose()) {
			mob.method_18380(runtime.savedPose());
			mob.method_18382();
		}

		if (runtime.entityImpactRecoveryTicks() > 0) {
			tickMobEntityImpactRecovery(mob, caster, runtime, target);
			return;
		}
		if (runtime.phase() == FlightPhase.GROUND_LOCKOUT) {
			tickGroundLockout(mob, caster, runtime, target, now);
			return;
		}

		runtime.tickSortie();
		// Only a live, same-world target refreshes the runtime's memory; otherwise the runtime
		// becomes targetless and lands, or is removed if it is neither airborne nor landing.
		if (target != null && target.method_5805() && target.method_37908() == mob.method_37908()) {
			runtime.rememberTarget(target, caster.aimDirection());
			MobFlightDirective.Mode requested = runtime.directive().mode();
			if (requested == MobFlightDirective.Mode.LAND
					|| shouldLandForResource(caster, runtime)) {
				// A LAND request while GROUNDED needs no landing, so the runtime is removed.
				if (runtime.phase() == FlightPhase.GROUNDED) {
					cleanup(mob);
					return;
				}
				beginLanding(mob, caster, runtime, now);
			}
		}
		else {
			runtime.markTargetless();
			if (!runtime.isAirborne() && runtime.phase() != FlightPhase.LANDING) {
				cleanup(mob);
				return;
			}
			runtime.setDirective(MobFlightDirective.landing());
			beginLanding(mob, caster, runtime, now);
		}

		// beginLanding may already have entered lockout when the mob was standing on the ground.
		if (runtime.phase() == FlightPhase.GROUND_LOCKOUT) {
			return;
		}

		// Hold position near the clash point while an energy beam clash is active.
		if (EnergyBeamClashManager.isOwnerInActiveClash(mob.method_5667())) {
			tickClashHold(mob, caster, runtime, target);
			return;
		}
		if (runtime.resourceRecoveryDescent()) {
			// Leaving recovery restarts the homing cycle from scratch and climbs through ASCEND.
			if (canLeaveResourceRecovery(caster, runtime)) {
				runtime.setResourceRecoveryDescent(false);
				runtime.resetHomingCycle();
				enterMode(caster, runtime, MobFlightDirective.Mode.ASCEND);
			} else {
				tickResourceRecoveryDescent(mob, caster, runtime, target);
				return;
			}
		}

		// A GROUNDED runtime with a target takes off when the source is POWERED, the profile
		// allows it and the mob is on the ground; otherwise it waits while on the ground, or
		// resumes the requested mode directly if already off it.
		if (runtime.phase() == FlightPhase.GROUNDED) {
			MobFlightDirective.Mode requested = runtime.directive().mode();
			if (target == null || requested == MobFlightDirective.Mode.GROUNDED
					|| requested == MobFlightDirective.Mode.LAND) {
				cleanup(mob);
				return;
			}
			if (capability == MobAbilitySpec.FlightCapability.POWERED
					&& runtime.profile().canStartFlight(caster, runtime.spec())
					&& mob.method_24828()) {
				beginTakeoff(mob, caster, runtime);
			}
			else {
				if (mob.method_24828()) {
					return;
				}
				runtime.setPoweredFlight(true);
				mob.method_5875(true);
				enterMode(caster, runtime, requested);
			}
		}

		// Ground contact outside TAKEOFF and GROUNDED ends a landing in lockout, bounces a
		// fighting mob back up, or starts a landing.
		if (mob.method_24828() && runtime.phase() != FlightPhase.TAKEOFF
				&& runtime.phase() != FlightPhase.GROUNDED) {
			handleGroundContact(mob, caster, runtime, target, now);
			if (runtime.phase() == FlightPhase.GROUND_LOCKOUT) {
				return;
			}
		}

		// While the controller owns movement, pathfinding is stopped and the move control is
		// pinned to the current position at speed 0 so it does not fight the velocity set below.
		if (ownsMovement(mob)) {
			mob.method_5942().method_6340();
			if (mob.method_5962() != null && mob.method_5962().method_6241()) {
				mob.method_5962().method_6239(mob.method_23317(), mob.method_23318(), mob.method_23321(), 0.0);
			}
		}

		// POWERED non-native combat uses the homing cycle instead of the directive's modes.
		boolean graniteCombat = usesGraniteCombatFlight(runtime, capability, target);
		MobFlightDirective.Mode requested = runtime.directive().mode();
		// The requested mode is entered only when not homing, not mid-takeoff, not leaving a
		// landing unless LAND is requested or canAbortLanding allows it, not holding a dive setup
		// and not inside a committed maneuver. The takeoff guard needs both mode and phase
		// TAKEOFF.
		if (!graniteCombat
				&& (runtime.mode() != MobFlightDirective.Mode.TAKEOFF
				|| runtime.phase() != FlightPhase.TAKEOFF)
				&& (runtime.mode() != MobFlightDirective.Mode.LAND || requested == MobFlightDirective.Mode.LAND
				|| canAbortLanding(caster, runtime, target))
				&& !holdSetupMode(mob, runtime, target)
				&& !holdsCommittedManeuver(runtime)) {
			// Aborting a landing discards its waypoint and failure history so they do not carry
			// into the new mode.
			if (runtime.mode() == MobFlightDirective.Mode.LAND && requested != MobFlightDirective.Mode.LAND) {
				runtime.setControlledLanding(false);
				runtime.clearLandingWaypoint();
				runtime.clearPathFailures();
			}
			enterMode(caster, runtime, requested);
		}

		// Handlers return false when they end in lockout or GROUNDED, which skips the bookkeeping
		// below.
		boolean active = graniteCombat
				? tickGraniteCombatFlight(mob, caster, runtime, target)
				: switch (runtime.mode()) {
					case TAKEOFF -> tickTakeoff(mob, caster, runtime);
					case IDLE_HOVER -> tickIdleHover(mob, caster, runtime, now);
					case LAND -> tickLanding(mob, caster, runtime);
					case ASCEND -> tickAscend(mob, caster, runtime, target);
					case INTERCEPT -> tickIntercept(mob, caster, runtime, target);
					case ORBIT -> tickOrbit(mob, caster, runtime, target,
							runtime.profile().orbitSpeedRatio(caster, runtime), 12.0);
					case STRAFE -> tickStrafe(mob, caster, runtime, target);
					case CONTACT_PASS -> tickContactPass(mob, caster, runtime, target);
					case DIVE -> tickDive(mob, caster, runtime, target);
					case RECOVER -> tickRecover(mob, caster, runtime, target);
					case GROUNDED -> false;
				};
		if (!active) {
			return;
		}

		// Hover phases (PREP_HOVER, ATTACK_HOVER, IDLE_HOVER) cost nothing; elsewhere a failed
		// spend turns the flight into a recovery descent on the same tick.
		if (!isFreeHoverPhase(runtime.phase())
				&& !runtime.profile().spendFlightEnergy(caster, runtime, runtime.phase())) {
			beginResourceRecoveryDescent(mob, caster, runtime, target);
			return;
		}
		runtime.updatePeakY(mob.method_23318());
		runtime.profile().onFlightTick(caster, runtime);
		if (runtime.age() % 4 == 0) {
			runtime.profile().broadcastFlightVisual(caster, runtime.phase());
		}

		// A native burst counts down only on ticks that reach this point; once its ticks are used
		// up for a BURST source the runtime is removed.
		if (runtime.nativeLocomotion() && runtime.burstRequested()) {
			runtime.tickBurst();
		}
		if (runtime.nativeLocomotion() && runtime.burstTicks() <= 0
				&& capability == MobAbilitySpec.FlightCapability.BURST) {
			cleanup(mob);
		}
	}

	/**
	 * Restores the gravity flag and pose on every lockout tick. When the lockout time has passed,
	 * the runtime is reset to GROUNDED with powered flight and burst cleared, and with a target
	 * and a flight-requesting directive it takes off again at once.
	 */
	private static void tickGroundLockout(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target, long now) {
		restoreMovementFlags(mob, runtime);
		if (now < runtime.groundLockoutUntil()) {
			return;
		}

		runtime.setPoweredFlight(false);
		runtime.clearBurst();
		runtime.transitionMode(MobFlightDirective.Mode.GROUNDED);
		runtime.transitionTo(FlightPhase.GROUNDED);
		if (target == null) {
			runtime.markTargetless();
			return;
		}
		if (requestsPoweredFlight(runtime.directive()) && runtime.profile().canStartFlight(caster, runtime.spec())) {
			beginTakeoff(mob, caster, runtime);
		}
	}

	private static boolean shouldLandForResource(MobPowerCaster caster, MobFlightRuntime runtime) {
		return false;
	}

	/**
	 * Homing flight applies only to POWERED, non-native runtimes fighting a live target while not
	 * landing, locked out or directed to LAND.
	 */
	private static boolean usesGraniteCombatFlight(MobFlightRuntime runtime,
			MobAbilitySpec.FlightCapability capability, class_1309 target) {
		return runtime != null
				&& capability == MobAbilitySpec.FlightCapability.POWERED
				&& !runtime.nativeLocomotion()
				&& target != null
				&& target.method_5805()
				&& runtime.directive().mode() != MobFlightDirective.Mode.LAND
				&& runtime.phase() != FlightPhase.LANDING
				&& runtime.phase() != FlightPhase.GROUND_LOCKOUT;
	}

	/**
	 * One tick of the homing cycle: a stable-aim ability or active beam freezes the mob into a
	 * hover, otherwise the cycle is seeded if needed and the current stage steers. Stages run
	 * ASCENDING, APPROACHING, ATTACKING, OVERSHOOT, RECOVERING and back to ASCENDING or
	 * APPROACHING.
	 */
	private static boolean tickGraniteCombatFlight(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target) {
		if (target == null || !target.method_5805()) {
			beginLanding(mob, caster, runtime, mob.method_37908().method_8510());
			return runtime.phase() == FlightPhase.LANDING && tickLanding(mob, caster, runtime);
		}

		mob.method_5875(true);
		trackAim(caster, runtime, target);
		boolean mobileLaserBurst = LaserVisionManager.usesMobileMobBurst(caster);
		if (!mobileLaserBurst && (MobCombatDirector.activeAbilityPrefersStableAim(mob)
				|| LaserVisionManager.isActive(caster))) {
			// Hold a steady hover while a stable-aim ability or a beam is active.
			return tickStableAerialAim(mob, caster, runtime);
		}
		initializeHomingCycleIfNeeded(mob, caster, runtime, target);

		return switch (runtime.homingStage()) {
			case ASCENDING -> tickHomingAscent(mob, caster, runtime, target);
			case APPROACHING -> tickHomingApproach(mob, caster, runtime, target);
			case ATTACKING -> tickHomingAttack(mob, caster, runtime, target);
			case OVERSHOOT -> tickHomingOvershoot(mob, caster, runtime, target);
			case RECOVERING -> tickHomingRecovery(mob, caster, runtime, target);
		};
	}

	/**
	 * Seeds the launch direction and apex height of a homing cycle when they are not set.
	 */
	private static void initializeHomingCycleIfNeeded(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target) {
		// The launch direction keeps 42% of the horizontal heading and adds a unit climb: forward
		// (1,0,0) gives (0.42,1,0), normalized to about (0.39,0.92,0). A near-still mob uses the
		// direction to the target.
		if (runtime.homingDirection() == null) {
			class_243 forward = mob.method_18798();
			if (forward.method_1027() < 0.01) {
				forward = target.method_33571().method_1020(mob.method_33571());
			}
			class_243 launch = safeDirection(new class_243(forward.field_1352 * 0.42, 1.0, forward.field_1350 * 0.42),
					new class_243(0.0, 1.0, 0.0));
			runtime.setHomingDirection(launch);
		}
		// A non-finite apex marks a cycle whose height has not been chosen yet.
		if (!Double.isFinite(runtime.homingApexY())) {
			runtime.setHomingApexY(homingApexY(mob, caster, runtime, target));
		}
	}

	/**
	 * Climbs along the launch direction mixed with a pull toward the target (0.48 launch, 0.24
	 * horizontal, 0.95 straight up, plus weave) at 78% speed with a 10-degree turn, moving on at
	 * the apex or after 22 ticks.
	 */
	private static boolean tickHomingAscent(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target) {
		ensureHomingMode(caster, runtime, MobFlightDirective.Mode.ASCEND);
		class_243 toTarget = target.method_33571().method_1020(mob.method_33571());
		class_243 horizontal = new class_243(toTarget.field_1352, 0.0, toTarget.field_1350);
		if (horizontal.method_1027() > EPSILON) {
			horizontal = horizontal.method_1029();
		}
		class_243 launch = runtime.homingDirection() == null ? new class_243(0.0, 1.0, 0.0) : runtime.homingDirection();
		class_243 weave = homingWeave(launch, runtime, 0.10, 0.37);
		class_243 desired = safeDirection(launch.method_1021(0.48)
				.method_1019(horizontal.method_1021(0.24))
				.method_1031(0.0, 0.95, 0.0)
				.method_1019(weave), new class_243(0.0, 1.0, 0.0));
		applyHomingMovement(mob, caster, runtime, desired, 0.78, 10.0);
		if (mob.method_23320() >= runtime.homingApexY() || runtime.homingStageTicks() >= HOMING_ASCENT_MAX_TICKS) {
			transitionHomingStage(caster, runtime, MobFlightRuntime.HomingStage.APPROACHING);
		}
		return true;
	}

	/**
	 * Flies to a cached point beside and above the target, switching to ATTACKING within max(2,
	 * method_17681), once it recedes 1.25 past a closest distance under 5, or after 34 ticks.
	 */
	private static boolean tickHomingApproach(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target) {
		ensureHomingMode(caster, runtime, MobFlightDirective.Mode.INTERCEPT);
		class_243 point = runtime.homingTargetPoint();
		if (point == null) {
			point = homingApproachPoint(mob, caster, runtime, target);
			runtime.setHomingTargetPoint(point);
		}
		class_243 desired = point.method_1020(mob.method_19538());
		desired = safeDirection(desired.method_1019(homingWeave(desired, runtime, 0.16, 0.43)), runtime.homingDirection());
		applyHomingMovement(mob, caster, runtime, desired, 0.90, 13.0);
		double distance = mob.method_19538().method_1022(point);
		// closest is read before observeHomingTargetDistance so the test compares with the best
		// distance of earlier ticks.
		double closest = runtime.homingClosestTargetDistance();
		runtime.observeHomingTargetDistance(distance);
		if (distance <= Math.max(2.0, mob.method_17681())
				|| (closest < 5.0 && distance > closest + 1.25)
				|| runtime.homingStageTicks() >= HOMING_APPROACH_MAX_TICKS) {
			transitionHomingStage(caster, runtime, MobFlightRuntime.HomingStage.ATTACKING);
		}
		return true;
	}

	/**
	 * Chooses the attack kind once per cycle, aims at a recomputed point until it commits, then
	 * flies at a fixed point. The commit distance is 6 x max speed clamped to 4..7: speed 1.0
	 * gives 6, speed 1.6 gives 7, speed 0.5 gives 4.
	 */
	private static boolean tickHomingAttack(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target) {
		// UNDECIDED is replaced once; later ticks of the stage reuse the choice.
		if (runtime.homingAttackKind() == MobFlightRuntime.HomingAttackKind.UNDECIDED) {
			runtime.chooseHomingAttack(chooseHomingAttack(caster, runtime, target));
		}
		MobFlightRuntime.HomingAttackKind attackKind = runtime.homingAttackKind();
		boolean contactRun = attackKind != MobFlightRuntime.HomingAttackKind.FIRING_PASS;
		MobFlightDirective.Mode attackMode = switch (attackKind) {
			case DIVE -> MobFlightDirective.Mode.DIVE;
			case CONTACT_PASS -> MobFlightDirective.Mode.CONTACT_PASS;
			case FIRING_PASS, UNDECIDED -> MobFlightDirective.Mode.STRAFE;
		};
		ensureHomingMode(caster, runtime, attackMode);

		// Recompute a predictive point while the attack can still be aborted.
		// Once committed, the waypoint is left untouched so live target motion
		// cannot bend the pass.
		double targetDistance = mob.method_33571().method_1022(target.method_5829().method_1005());
		if (!runtime.homingAttackCommitted()) {
			runtime.setHomingTargetPoint(homingAttackPoint(mob, caster, runtime, target, contactRun));
			double commitDistance = Math.max(4.0, Math.min(7.0,
					maximumSpeed(caster, runtime) * 6.0));
			if (targetDistance <= commitDistance
					|| runtime.homingStageTicks() >= WAYPOINT_STALL_LIMIT) {
				runtime.commitHomingAttack();
			}
		}

		class_243 point = runtime.homingTargetPoint();
		if (point == null) {
			point = target.method_5829().method_1005();
		}
		class_243 desired = point.method_1020(mob.method_19538());
		// Weave, and the wider 18-degree turn toward airborne targets, apply only before
		// commitment; a committed run turns 12 degrees without weave.
		double weaveScale = runtime.homingAttackCommitted() ? 0.0 : 0.10;
		desired = safeDirection(desired.method_1019(homingWeave(desired, runtime, weaveScale, 0.49)), runtime.homingDirection());
		double turn = isAirborneTarget(target) && !runtime.homingAttackCommitted() ? 18.0 : 12.0;
		class_243 movement = applyHomingMovement(mob, caster, runtime, desired, 1.0, turn);
		// Only dives and contact passes test for contact; a firing pass just flies by.
		if (contactRun) {
			FlightPhase contactPhase = attackKind == MobFlightRuntime.HomingAttackKind.DIVE
					? FlightPhase.DIVE : FlightPhase.ATTACK_RUN;
			resolveHomingContact(mob, caster, runtime, target, movement, contactPhase);
		}
		// Contact resolution may already have moved the cycle on, in which case the overshoot test
		// is skipped.
		if (runtime.homingStage() != MobFlightRuntime.HomingStage.ATTACKING) {
			return true;
		}
		double distance = mob.method_19538().method_1022(point);
		double closest = runtime.homingClosestTargetDistance();
		runtime.observeHomingTargetDistance(distance);
		// Overshoot starts within max(1, 0.6 x method_17681), after receding 1.5 past a closest
		// distance under 5, or after 34 ticks.
		if (distance <= Math.max(1.0, mob.method_17681() * 0.6)
				|| (closest < 5.0 && distance > closest + 1.5)
				|| runtime.homingStageTicks() >= HOMING_ATTACK_MAX_TICKS) {
			transitionHomingStage(caster, runtime, MobFlightRuntime.HomingStage.OVERSHOOT);
		}
		return true;
	}

	/**
	 * Keeps flying along the last homing direction, turning at most 4 degrees a tick, for 14
	 * ticks; then flips the orbit side and recovers so the next approach comes from the other
	 * side.
	 */
	private static boolean tickHomingOvershoot(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target) {
		ensureHomingMode(caster, runtime, MobFlightDirective.Mode.STRAFE);
		class_243 direction = runtime.homingDirection();
		if (direction == null) {
			direction = safeDirection(mob.method_18798(), mob.method_5720());
		}
		applyHomingMovement(mob, caster, runtime, direction, 1.0, 4.0);
		if (runtime.homingStageTicks() >= HOMING_OVERSHOOT_TICKS) {
			runtime.reverseOrbitSide();
			transitionHomingStage(caster, runtime, MobFlightRuntime.HomingStage.RECOVERING);
		}
		return true;
	}

	/**
	 * Banks toward the orbit side with a slight climb (0.72 forward, 0.32 sideways, 0.38 up) for
	 * 10 ticks, then recomputes the apex: an eye height more than 2 below it restarts with
	 * ASCENDING, otherwise APPROACHING.
	 */
	private static boolean tickHomingRecovery(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target) {
		ensureHomingMode(caster, runtime, MobFlightDirective.Mode.RECOVER);
		class_243 forward = runtime.homingDirection() == null
				? safeDirection(mob.method_18798(), mob.method_5720())
				: runtime.homingDirection();
		class_243 right = horizontalRight(forward).method_1021(runtime.orbitSide() * 0.32);
		class_243 desired = safeDirection(forward.method_1021(0.72)
				.method_1019(right)
				.method_1031(0.0, 0.38, 0.0), forward);
		applyHomingMovement(mob, caster, runtime, desired, 0.84, 10.0);
		if (runtime.homingStageTicks() >= HOMING_RECOVERY_TICKS) {
			double apex = homingApexY(mob, caster, runtime, target);
			runtime.setHomingApexY(apex);
			MobFlightRuntime.HomingStage next = mob.method_23320() < apex - 2.0
					? MobFlightRuntime.HomingStage.ASCENDING
					: MobFlightRuntime.HomingStage.APPROACHING;
			transitionHomingStage(caster, runtime, next);
		}
		return true;
	}

	/**
	 * Turns the stored homing direction toward the avoidance-adjusted desired direction by at most
	 * turnDegrees, and eases speed toward speedRatio x max speed by max(0.08, 0.24 x max) per
	 * tick, so 0.24 at max 1.0. Progress stores the applied velocity as the new heading; a blocked
	 * tick notes a failure 3 blocks ahead, and a failure count of 3 switches to RECOVERING.
	 */
	private static class_243 applyHomingMovement(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_243 desiredDirection, double speedRatio, double turnDegrees) {
		class_243 current = runtime.homingDirection();
		if (current == null) {
			current = safeDirection(mob.method_18798(), desiredDirection);
		}
		class_243 desired = chooseHomingAvoidance(mob, caster, runtime, safeDirection(desiredDirection, current));
		class_243 direction = turnDirection(current, desired, turnDegrees);
		double maximum = maximumSpeed(caster, runtime);
		double targetSpeed = maximum * Math.max(0.0, Math.min(1.0, speedRatio));
		double currentSpeed = mob.method_18798().method_1033();
		double speed = approach(currentSpeed, targetSpeed, Math.max(0.08, maximum * 0.24));
		class_243 applied = applyMovement(mob, runtime, direction.method_1021(speed), caster);
		if (applied.method_1027() > 0.0025) {
			runtime.setHomingDirection(applied);
			runtime.clearPathFailures();
		}
		else {
			runtime.notePathFailure(mob.method_19538().method_1019(direction.method_1021(3.0)));
			if (runtime.pathFailureCount() >= MAX_PATH_FAILURES) {
				transitionHomingStage(caster, runtime, MobFlightRuntime.HomingStage.RECOVERING);
			}
		}
		return applied;
	}

	/**
	 * Picks a steering direction in order: a committed escape waypoint, the desired direction if
	 * its lookahead sweep is clear or the terrain breaker can clear it, a newly chosen escape
	 * waypoint, then six fixed nudges. The lookahead is 4 x max speed clamped to 3..8, 6.4 at
	 * speed 1.6. With nothing clear the desired direction is returned unchanged.
	 */
	private static class_243 chooseHomingAvoidance(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_243 desired) {
		class_243 committedEscape = runtime.obstacleEscapeWaypoint();
		if (committedEscape != null) {
			return safeDirection(committedEscape.method_1020(mob.method_19538()), desired);
		}
		double lookahead = Math.max(3.0, Math.min(8.0, maximumSpeed(caster, runtime) * 4.0));
		if (isSweptSpaceEmpty(mob, desired.method_1021(lookahead), runtime.profile().obstaclePadding(caster, runtime))) {
			return desired;
		}
		if (FlightTerrainBreaker.canClearMobAttackPath(mob, caster, runtime, desired.method_1021(lookahead))) {
			return desired;
		}

		class_243 waypoint = chooseObstacleEscapeWaypoint(mob, runtime, desired.method_1021(lookahead),
				caster, runtime.profile().obstaclePadding(caster, runtime));
		if (waypoint != null) {
			runtime.beginObstacleEscape(waypoint);
			return safeDirection(waypoint.method_1020(mob.method_19538()), desired);
		}
		class_243 right = horizontalRight(desired);
		// up is perpendicular to both right and the desired direction, so the nudges lie in the
		// plane across the travel.
		class_243 up = safeDirection(right.method_1036(desired), new class_243(0.0, 1.0, 0.0));
		double[][] offsets = {
				{1.0, 0.0}, {-1.0, 0.0}, {0.0, 1.0}, {0.75, 0.65}, {-0.75, 0.65}, {0.0, -0.75}
		};
		// The first nudge tried rotates with the cycle count and orbit side, so successive cycles
		// try different escapes first.
		int start = Math.floorMod(runtime.homingCycles() + runtime.orbitSide(), offsets.length);
		for (int index = 0; index < offsets.length; index++) {
			double[] offset = offsets[(start + index) % offsets.length];
			class_243 candidate = safeDirection(desired.method_1019(right.method_1021(offset[0]))
					.method_1019(up.method_1021(offset[1])), desired);
			if (isSweptSpaceEmpty(mob, candidate.method_1021(lookahead), runtime.profile().obstaclePadding(caster, runtime))) {
				return candidate;
			}
		}
		return desired;
	}

	/**
	 * Sweeps this tick's and last tick's travel against the target's motion-extended
	 * box; a homing cycle makes at most one contact attempt.
	 */
	private static void resolveHomingContact(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target, class_243 movement, FlightPhase contactPhase) {
		// A repeat attempt in the same cycle, missing movement or near-zero movement skips the
		// test.
		if (runtime.homingContactAttempted() || movement == null || movement.method_1027() < EPSILON) {
			return;
		}
		double padding = Math.max(0.0, runtime.profile().obstaclePadding(caster, runtime));
		double reach = Math.max(0.0,
				runtime.profile().flightContactDistance(caster, runtime, target, contactPhase));
		class_238 currentBox = mob.method_5829();
		class_238 swept = FlightManager.sweptBox(currentBox, movement);
		class_243 completedTravel = runtime.mobTravelSinceLastTick();
		// Last tick's completed travel is swept as well, so a fast run that passed through the
		// target between ticks still counts.
		if (completedTravel != null && completedTravel.method_1027() >= EPSILON) {
			class_238 previousBox = currentBox.method_997(completedTravel.method_22882());
			swept = swept.method_991(FlightManager.sweptBox(previousBox, completedTravel));
		}
		swept = swept.method_1014(padding + reach + CONTACT_MOTION_PADDING);

		class_238 targetSweep = target.method_5829();
		class_243 targetTravel = runtime.targetMotion();
		// Runtime target motion with method_1027 above 16 is replaced by the target's
		// method_18798; if that is also out of range the target box is not extended.
		if (!finite(targetTravel) || targetTravel.method_1027() > 16.0) {
			targetTravel = target.method_18798();
		}
		if (finite(targetTravel) && targetTravel.method_1027() >= EPSILON
				&& targetTravel.method_1027() <= 16.0) {
			targetSweep = targetSweep
					.method_991(targetSweep.method_997(targetTravel.method_22882()))
					.method_991(targetSweep.method_997(targetTravel));
		}
		if (!swept.method_994(targetSweep.method_1014(CONTACT_MOTION_PADDING))) {
			return;
		}
		// Whatever the result, the cycle's one attempt is used and the 18-tick cooldown starts; a
		// hit recoils into RECOVERING, a miss continues into OVERSHOOT.
		boolean successful = runtime.profile().onFlightContact(caster, runtime, target, contactPhase);
		triggerSuperPunchOnFlightContact(mob, target, successful);
		runtime.markHomingContactAttempted();
		runtime.setPassCooldown(CONTACT_PASS_COOLDOWN);
		if (successful) {
			beginMobFlightImpactRecovery(mob, caster, runtime, movement);
			transitionHomingStage(caster, runtime, MobFlightRuntime.HomingStage.RECOVERING);
		}
		else {
			transitionHomingStage(caster, runtime, MobFlightRuntime.HomingStage.OVERSHOOT);
		}
	}

	/**
	 * Places the approach point on a ring around the target centre, rotated 0.42 rad toward the
	 * orbit side from the mob's bearing. The radius is 0.58 x combat range clamped to 5..14, so
	 * range 12 gives 6.96; the altitude above the target eye is the combat altitude, cut to 42%
	 * (at least 2.5) for airborne targets.
	 */
	private static class_243 homingApproachPoint(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target) {
		class_243 center = target.method_5829().method_1005();
		class_243 radial = mob.method_19538().method_1020(center);
		double baseAngle = Math.atan2(radial.field_1350, radial.field_1352);
		if (!Double.isFinite(baseAngle)) {
			baseAngle = 0.0;
		}
		double radius = Math.max(5.0, Math.min(14.0, homingCombatRange(caster, runtime) * 0.58));
		double angle = baseAngle + runtime.orbitSide() * 0.42;
		double altitude = homingCombatAltitude(caster, runtime);
		if (isAirborneTarget(target)) {
			altitude = Math.max(2.5, altitude * 0.42);
		}
		class_243 eyePoint = new class_243(
				center.field_1352 + Math.cos(angle) * radius,
				target.method_23320() + altitude,
				center.field_1350 + Math.sin(angle) * radius);
		return mobPositionForEye(mob, eyePoint);
	}

	/**
	 * Contact runs aim at the predicted target centre, lowered by half of method_17682 so the
	 * bodies overlap. Lead time is distance / speed clamped to 1..6 ticks with speed at least
	 * 0.25: 10 blocks at speed 1.0 gives 6 ticks, and motion (0.2,0,0) then leads 1.2 blocks.
	 * Firing passes aim beside the target eye instead.
	 */
	private static class_243 homingAttackPoint(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target, boolean contactRun) {
		class_243 center = target.method_33571();
		if (contactRun) {
			class_243 targetCenter = target.method_5829().method_1005();
			class_243 motion = runtime.targetMotion();
			if (!finite(motion) || motion.method_1027() > 16.0) {
				motion = target.method_18798();
			}
			if (!finite(motion) || motion.method_1027() > 16.0) {
				motion = class_243.field_1353;
			}
			double speed = Math.max(0.25, maximumSpeed(caster, runtime));
			double leadTicks = Math.max(1.0, Math.min(6.0,
					mob.method_19538().method_1022(targetCenter) / speed));
			class_243 lead = motion.method_1021(leadTicks);
			// A lead whose method_1027 exceeds 36 is rescaled to 6 through method_1029.
			if (lead.method_1027() > 36.0) {
				lead = lead.method_1029().method_1021(6.0);
			}
			class_243 predictedCenter = targetCenter.method_1019(lead);
			return new class_243(predictedCenter.field_1352,
					predictedCenter.field_1351 - mob.method_17682() * 0.5,
					predictedCenter.field_1350);
		}
		class_243 direct = center.method_1020(mob.method_33571());
		class_243 right = horizontalRight(direct).method_1021(runtime.orbitSide());
		double range = runtime.profile().preferredCombatRange(caster, runtime);
		if (!Double.isFinite(range) || range <= 0.0) {
			range = 10.0;
		}
		// Firing passes miss sideways on the orbit side by 0.22 x range clamped to 2.5..5 (range
		// 16 gives 3.52), 0.6 above the target eye.
		double miss = Math.max(2.5, Math.min(5.0, range * 0.22));
		return mobPositionForEye(mob, center.method_1019(right.method_1021(miss)).method_1031(0.0, 0.6, 0.0));
	}

	/**
	 * Damps aerial drift into a steady hover while an ability wants a stable aim.
	 */
	private static boolean tickStableAerialAim(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime) {
		if (runtime.phase() != FlightPhase.ATTACK_HOVER) {
			changePhase(caster, runtime, FlightPhase.ATTACK_HOVER);
		}
		class_243 velocity = mob.method_18798();
		// Horizontal velocity keeps 16% each tick and vertical eases to 0 by 0.12; a remainder
		// with method_1027 under 0.0025 is zeroed so the hover settles.
		double vertical = approach(velocity.field_1351, 0.0, 0.12);
		class_243 held = new class_243(velocity.field_1352 * 0.16, vertical, velocity.field_1350 * 0.16);
		if (held.method_1027() < 0.0025) {
			held = class_243.field_1353;
		}
		applyMovement(mob, runtime, held, caster);
		return true;
	}

	/**
	 * Marks the descent and moves the mob on the same tick, so a failed energy spend never leaves
	 * a tick without movement.
	 */
	private static void beginResourceRecoveryDescent(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target) {
		runtime.setResourceRecoveryDescent(true);
		enterMode(caster, runtime, MobFlightDirective.Mode.RECOVER);
		tickResourceRecoveryDescent(mob, caster, runtime, target);
	}

	/**
	 * Falls in the LANDING phase without going through tickLanding, so touchdown starts no
	 * lockout; the mob rests on the ground until canLeaveResourceRecovery lets tickRuntime climb
	 * again.
	 */
	private static void tickResourceRecoveryDescent(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target) {
		mob.method_5875(true);
		if (target != null && target.method_5805()) {
			trackAim(caster, runtime, target);
		}
		if (runtime.phase() != FlightPhase.LANDING) {
			changePhase(caster, runtime, FlightPhase.LANDING);
		}

		if (mob.method_24828()) {
			applyMovement(mob, runtime, class_243.field_1353, caster);
			if (runtime.age() % 4 == 0) {
				runtime.profile().broadcastFlightVisual(caster, FlightPhase.LANDING);
			}
			return;
		}

		class_243 velocity = mob.method_18798();
		double groundDistance = FlightManager.distanceToGround(mob, 12.0);
		// Brake close to the ground; otherwise descend at a fixed rate.
		double targetFallSpeed = groundDistance <= RESOURCE_RECOVERY_BRAKE_HEIGHT
				? -Math.max(0.10, groundDistance * 0.16)
				: -RESOURCE_RECOVERY_DESCENT_SPEED;
		// Fall speed eases toward its target by 0.10 a tick; 2 blocks up the target is -0.32, at
		// 0.5 it is the -0.10 floor, and above 2.5 it is -0.62.
		double vertical = approach(velocity.field_1351, targetFallSpeed, 0.10);
		// Horizontal velocity is cut to 30% each tick, so the mob drops nearly straight.
		applyMovement(mob, runtime,
				new class_243(velocity.field_1352 * 0.3, vertical, velocity.field_1350 * 0.3),
				caster);
		if (runtime.age() % 4 == 0) {
			runtime.profile().broadcastFlightVisual(caster, FlightPhase.LANDING);
		}
	}

	/**
	 * Recovery ends once flight can start again with at least the release fraction
	 * of the flight resource left.
	 */
	private static boolean canLeaveResourceRecovery(MobPowerCaster caster,
			MobFlightRuntime runtime) {
		if (caster == null || runtime == null
				|| !runtime.profile().canStartFlight(caster, runtime.spec())) {
			return false;
		}
		// A non-finite fraction keeps the mob in recovery.
		double reserve = runtime.profile().remainingResourceFraction(caster, runtime);
		return Double.isFinite(reserve) && reserve >= RESOURCE_RECOVERY_RELEASE_FRACTION;
	}

	/**
	 * Keeps 8% of the current velocity and adds a 0.025 push away from the clash point, with
	 * vertical speed clamped to ±0.04, so the mob hangs almost still; without a clash point only
	 * the damping applies.
	 */
	private static void tickClashHold(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target) {
		mob.method_5942().method_6340();
		mob.method_5875(true);
		if (runtime.phase() != FlightPhase.ATTACK_HOVER) {
			changePhase(caster, runtime, FlightPhase.ATTACK_HOVER);
		}
		class_243 clashPoint = EnergyBeamClashManager.activeClashPoint(mob.method_5667());
		class_243 center = mob.method_5829().method_1005();
		class_243 away = clashPoint == null ? class_243.field_1353 : center.method_1020(clashPoint);
		if (away.method_1027() > EPSILON) {
			away = away.method_1029().method_1021(CLASH_DRIFT_SPEED);
		}
		class_243 velocity = mob.method_18798().method_1021(0.08).method_1019(away);
		velocity = new class_243(velocity.field_1352, Math.max(-0.04, Math.min(0.04, velocity.field_1351)),
				velocity.field_1350);
		applyMovement(mob, runtime, velocity, caster);
		if (target != null && target.method_5805()) {
			runtime.rememberTarget(target, caster.aimDirection());
		}
	}

	/**
	 * An active pass cooldown forces a firing pass; otherwise a profile dive wins over an attack
	 * run, and neither yields a firing pass.
	 */
	private static MobFlightRuntime.HomingAttackKind chooseHomingAttack(MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target) {
		if (runtime.passCooldown() > 0) {
			return MobFlightRuntime.HomingAttackKind.FIRING_PASS;
		}
		if (runtime.profile().shouldDive(caster, runtime, target)) {
			return MobFlightRuntime.HomingAttackKind.DIVE;
		}
		return runtime.profile().shouldUseAttackRun(caster, runtime, target)
				? MobFlightRuntime.HomingAttackKind.CONTACT_PASS
				: MobFlightRuntime.HomingAttackKind.FIRING_PASS;
	}

	/**
	 * Apex = target height plus the preferred altitude (42% for airborne targets), at least the
	 * mob's height plus a minimum rise, at most the target height plus the maximum altitude.
	 * Preferred 8, minimum 4 (rise max(3, 2.2) = 3), target 64, mob 70, maximum 16: desired 72,
	 * floor 73, ceiling 80, apex 73.
	 */
	private static double homingApexY(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target) {
		double preferred = homingCombatAltitude(caster, runtime);
		double minimumRise = Math.max(3.0, minimumCombatAltitude(caster, runtime) * 0.55);
		double desired = target.method_23320() + (isAirborneTarget(target) ? preferred * 0.42 : preferred);
		double ceiling = target.method_23320() + maximumCombatAltitude(caster, runtime);
		return Math.min(ceiling, Math.max(mob.method_23320() + minimumRise, desired));
	}

	/**
	 * Profile range first, then the directive range, then 10.
	 */
	private static double homingCombatRange(MobPowerCaster caster, MobFlightRuntime runtime) {
		double value = runtime.profile().preferredCombatRange(caster, runtime);
		if (!Double.isFinite(value) || value <= 0.0) {
			value = preferredRange(runtime.directive());
		}
		return Double.isFinite(value) && value > 0.0 ? value : 10.0;
	}

	/**
	 * Profile altitude, or the directive altitude when that is not positive, clamped between the
	 * minimum and maximum combat altitudes.
	 */
	private static double homingCombatAltitude(MobPowerCaster caster, MobFlightRuntime runtime) {
		double value = runtime.profile().preferredCombatAltitude(caster, runtime);
		if (!Double.isFinite(value) || value <= 0.0) {
			value = preferredAltitude(runtime.directive());
		}
		return Math.max(minimumCombatAltitude(caster, runtime),
				Math.min(maximumCombatAltitude(caster, runtime), value));
	}

	/** Small sideways/vertical oscillation added to homing paths, phased per cycle. */
	private static class_243 homingWeave(class_243 forward, MobFlightRuntime runtime, double amplitude,
			double frequency) {
		// Zero amplitude returns field_1353, which switches weave off after commitment. The phase
		// advances with age and jumps by 17 per cycle; the second component runs at 0.77 of the
		// frequency with 45% of the amplitude.
		if (amplitude <= 0.0) {
			return class_243.field_1353;
		}
		class_243 direction = safeDirection(forward, new class_243(0.0, 0.0, 1.0));
		class_243 right = horizontalRight(direction);
		class_243 secondary = safeDirection(right.method_1036(direction), new class_243(0.0, 1.0, 0.0));
		double phase = (runtime.age() + runtime.homingCycles() * 17) * frequency;
		return right.method_1021(Math.sin(phase) * amplitude)
				.method_1019(secondary.method_1021(Math.cos(phase * 0.77) * amplitude * 0.45));
	}

	private static void transitionHomingStage(MobPowerCaster caster, MobFlightRuntime runtime,
			MobFlightRuntime.HomingStage next) {
		// ATTACKING enters STRAFE here; tickHomingAttack's ensureHomingMode later swaps in DIVE or
		// CONTACT_PASS for the chosen attack.
		runtime.transitionHomingStage(next);
		MobFlightDirective.Mode mode = switch (next) {
			case ASCENDING -> MobFlightDirective.Mode.ASCEND;
			case APPROACHING -> MobFlightDirective.Mode.INTERCEPT;
			case ATTACKING, OVERSHOOT -> MobFlightDirective.Mode.STRAFE;
			case RECOVERING -> MobFlightDirective.Mode.RECOVER;
		};
		enterMode(caster, runtime, mode);
	}

	private static void ensureHomingMode(MobPowerCaster caster, MobFlightRuntime runtime,
			MobFlightDirective.Mode mode) {
		// Skips enterMode, and its visual rebroadcast, when the mode already matches.
		if (runtime.mode() != mode) {
			enterMode(caster, runtime, mode);
		}
	}

	private static boolean isAirborneTarget(class_1309 target) {
		// Needs method_24828 and method_5799 false, plus one of method_5740, method_6128, a
		// vertical velocity beyond 0.08 or a positive field_6017.
		return target != null && !target.method_24828() && !target.method_5799()
				&& (target.method_5740() || target.method_6128()
				|| Math.abs(target.method_18798().field_1351) > 0.08 || target.field_6017 > 0.0f);
	}

	/**
	 * Crosses the direction with straight up; a vertical direction has no horizontal right, so
	 * (1,0,0) is returned.
	 */
	private static class_243 horizontalRight(class_243 direction) {
		class_243 safe = safeDirection(direction, new class_243(0.0, 0.0, 1.0));
		class_243 right = safe.method_1036(new class_243(0.0, 1.0, 0.0));
		return right.method_1027() < EPSILON ? new class_243(1.0, 0.0, 0.0) : right.method_1029();
	}

	/**
	 * Returns a normalized direction, falling back to fallback and then to (0,0,1) when a vector
	 * is non-finite or near zero, so callers do not receive NaN.
	 */
	private static class_243 safeDirection(class_243 direction, class_243 fallback) {
		class_243 candidate = finite(direction) && direction.method_1027() > EPSILON ? direction : fallback;
		if (!finite(candidate) || candidate.method_1027() <= EPSILON) {
			candidate = new class_243(0.0, 0.0, 1.0);
		}
		return candidate.method_1029();
	}

	/**
	 * Limits the turn from current to desired to turnDegrees clamped to 1..45: a 90-degree change
	 * with a 10-degree limit is blended by 10/90 through method_35590 and renormalized.
	 */
	private static class_243 turnDirection(class_243 current, class_243 desired, double turnDegrees) {
		class_243 from = safeDirection(current, desired);
		class_243 to = safeDirection(desired, from);
		double dot = Math.max(-1.0, Math.min(1.0, from.method_1026(to)));
		double angle = Math.acos(dot);
		double maximum = Math.toRadians(Math.max(1.0, Math.min(45.0, turnDegrees)));
		if (!Double.isFinite(angle) || angle <= maximum) {
			return to;
		}
		return safeDirection(from.method_35590(to, maximum / angle), to);
	}

	/**
	 * Captures the gravity flag and pose before changing them so restoreMovementFlags can undo the
	 * takeoff.
	 */
	private static void beginTakeoff(class_1308 mob, MobPowerCaster caster, MobFlightRuntime runtime) {
		runtime.captureNoGravity(mob.method_5740());
		runtime.capturePose(mob.method_18376());
		runtime.beginTakeoff(mob.method_23318());
		runtime.setPoweredFlight(true);
		mob.method_5875(true);
		enterMode(caster, runtime, MobFlightDirective.Mode.TAKEOFF);
	}

	/**
	 * Climbs straight up, adding the profile acceleration to the current upward speed, capped by
	 * the profile takeoff speed and half the max speed: max 1.2 caps at 0.6, and speed 0.5,
	 * acceleration 0.1, vy 0.3 give 0.4. Success needs a rise of 0.65 x hover height clamped to
	 * 0.8..4 plus clear headroom.
	 */
	private static boolean tickTakeoff(class_1308 mob, MobPowerCaster caster, MobFlightRuntime runtime) {
		mob.method_5875(true);
		class_1309 target = caster == null ? null : caster.lockedTarget();
		double desiredHeight = hoverHeight(mob, caster, runtime);
		double acceleration = Math.max(0.0, runtime.profile().takeoffUpwardAcceleration(caster, runtime));
		double takeoffSpeed = Math.min(maximumSpeed(caster, runtime) * 0.5,
				Math.max(0.0, runtime.profile().takeoffUpwardSpeed(caster, runtime)));
		class_243 velocity = mob.method_18798();
		double vertical = Math.min(takeoffSpeed, Math.max(0.0, velocity.field_1351) + acceleration);
		class_243 desired = new class_243(0.0, vertical, 0.0);
		applyTakeoffMovement(mob, runtime, desired, caster);
		runtime.recordTakeoffProgress(mob.method_23318());
		double requiredRise = Math.max(0.8, Math.min(4.0, desiredHeight * 0.65));
		if (mob.method_23318() - runtime.takeoffStartY() >= requiredRise && hasTakeoffClearance(mob, caster, runtime)) {
			// Takeoff hands over to the directive's mode, but TAKEOFF, GROUNDED and LAND become
			// ASCEND.
			MobFlightDirective.Mode next = runtime.directive().mode();
			if (next == MobFlightDirective.Mode.TAKEOFF || next == MobFlightDirective.Mode.GROUNDED
					|| next == MobFlightDirective.Mode.LAND) {
				next = MobFlightDirective.Mode.ASCEND;
			}
			enterMode(caster, runtime, next);
		}
		else if (runtime.takeoffStallTicks() >= TAKEOFF_STALL_LIMIT
				|| runtime.phaseTicks() >= 80 && mob.method_23318() - runtime.takeoffStartY() < 0.5) {
			// The stall test reads as stall ticks >= 48, or 80 phase ticks with under 0.5 rise. A
			// stalled takeoff lands unless a live locked target exists and the mob has risen at
			// least 0.5, in which case ASCEND is forced.
			if (target == null || !target.method_5805() || !(mob.method_23318() - runtime.takeoffStartY() >= 0.5)) {
				beginLanding(mob, caster, runtime, mob.method_37908().method_8510());
				return runtime.phase() == FlightPhase.LANDING && tickLanding(mob, caster, runtime);
			}
			enterMode(caster, runtime, MobFlightDirective.Mode.ASCEND);
		}
		return true;
	}

	/**
	 * Sweeps the body straight up by the hover height clamped to 1.2..8, without padding.
	 */
	private static boolean hasTakeoffClearance(class_1308 mob, MobPowerCaster caster, MobFlightRuntime runtime) {
		double height = Math.max(1.2, Math.min(8.0, hoverHeight(mob, caster, runtime)));
		return isSweptSpaceEmpty(mob, new class_243(0.0, height, 0.0), 0.0);
	}

	/**
	 * Each call also stores the adaptive height in the runtime.
	 */
	private static double hoverHeight(class_1308 mob, MobPowerCaster caster, MobFlightRuntime runtime) {
		double desired = Math.max(0.0, runtime.profile().hoverHeight(caster, runtime));
		double minimum = Math.max(0.0, runtime.profile().minimumHoverHeight(caster, runtime));
		double adaptive = FlightManager.adaptiveHoverHeight(mob, desired, minimum,
				runtime.profile().maximumHoverProbeDistance(caster, runtime),
				runtime.profile().ceilingClearance(caster, runtime));
		runtime.setHoverHeight(adaptive);
		return adaptive;
	}

	/**
	 * Flies to the ranged setup point but never below the current height, at 58% speed with a
	 * 14-degree turn; a non-finite setup point counts as a path failure.
	 */
	private static boolean tickAscend(class_1308 mob, MobPowerCaster caster, MobFlightRuntime runtime,
			class_1309 target) {
		if (target == null || !target.method_5805()) {
			beginLanding(mob, caster, runtime, mob.method_37908().method_8510());
			return runtime.phase() == FlightPhase.LANDING && tickLanding(mob, caster, runtime);
		}

		trackAim(caster, runtime, target);
		class_243 setup = rangedPoint(mob, target, runtime);
		if (!finite(setup)) {
			return handleDirectPathFailure(mob, caster, runtime, null);
		}
		setup = new class_243(setup.field_1352, Math.max(mob.method_23318(), setup.field_1351), setup.field_1350);
		class_243 movement = applySteeredToPoint(mob, runtime, setup, caster, 0.58, 14.0);
		if (movement.method_1027() > 0.001) {
			runtime.clearPathFailures();
		}
		return true;
	}

	/**
	 * Switches into a contact pass when allowed, off cooldown and within max(3, 0.8 x range) of
	 * the target eye (range 10 gives 8); otherwise pursues a stable ranged point at 68% speed.
	 */
	private static boolean tickIntercept(class_1308 mob, MobPowerCaster caster, MobFlightRuntime runtime,
			class_1309 target) {
		if (target == null || !target.method_5805()) {
			beginLanding(mob, caster, runtime, mob.method_37908().method_8510());
			return runtime.phase() == FlightPhase.LANDING && tickLanding(mob, caster, runtime);
		}

		trackAim(caster, runtime, target);
		if (runtime.directive().allowContactPass()
				&& runtime.passCooldown() <= 0
				&& canUseContactRun(caster, runtime, target)
				&& mob.method_33571().method_1022(target.method_33571()) <= Math.max(3.0,
				preferredRange(runtime.directive()) * 0.8)) {
			enterMode(caster, runtime, MobFlightDirective.Mode.CONTACT_PASS);
			return tickContactPass(mob, caster, runtime, target);
		}

		class_243 point = stablePursuitPoint(mob, target, runtime, caster);
		if (point == null) {
			return handleDirectPathFailure(mob, caster, runtime, null);
		}
		class_243 movement = applySteeredToPoint(mob, runtime, point, caster, 0.68, 16.0);
		if (movement.method_1027() > 0.001) {
			runtime.clearPathFailures();
		}
		return true;
	}

	/**
	 * Uses the same contact-pass switch as tickIntercept; otherwise moves to a firing lane at the
	 * profile strafe speed with a 17-degree turn.
	 */
	private static boolean tickStrafe(class_1308 mob, MobPowerCaster caster, MobFlightRuntime runtime,
			class_1309 target) {
		if (target == null || !target.method_5805()) {
			beginLanding(mob, caster, runtime, mob.method_37908().method_8510());
			return runtime.phase() == FlightPhase.LANDING && tickLanding(mob, caster, runtime);
		}

		trackAim(caster, runtime, target);
		if (runtime.directive().allowContactPass()
				&& runtime.passCooldown() <= 0
				&& canUseContactRun(caster, runtime, target)
				&& mob.method_33571().method_1022(target.method_33571()) <= Math.max(3.0,
				preferredRange(runtime.directive()) * 0.8)) {
			enterMode(caster, runtime, MobFlightDirective.Mode.CONTACT_PASS);
			return tickContactPass(mob, caster, runtime, target);
		}

		class_243 point = firingLanePoint(mob, target, runtime, caster);
		if (point == null) {
			// Switch sides only when no clear firing lane exists.
			runtime.reverseOrbitSide();
			return tickOrbit(mob, caster, runtime, target, Math.max(0.55,
					runtime.profile().orbitSpeedRatio(caster, runtime)), 14.0);
		}
		class_243 movement = applySteeredToPoint(mob, runtime, point, caster,
				runtime.profile().strafeSpeedRatio(caster, runtime), 17.0);
		if (movement.method_1027() > 0.001) {
			runtime.clearPathFailures();
		}
		return true;
	}

	/**
	 * Contact pass in two stages: fly to a staging point, then commit to a straight
	 * run through the predicted target position and past it.
	 */
	private static boolean tickContactPass(class_1308 mob, MobPowerCaster caster, MobFlightRuntime runtime,
			class_1309 target) {
		if (target == null || !target.method_5805()) {
			beginLanding(mob, caster, runtime, mob.method_37908().method_8510());
			return runtime.phase() == FlightPhase.LANDING && tickLanding(mob, caster, runtime);
		}
		if (runtime.phase() != FlightPhase.ATTACK_RUN) {
			changePhase(caster, runtime, FlightPhase.ATTACK_RUN);
		}
		trackAim(caster, runtime, target);
		// A pass starts only off cooldown and with the profile allowing an attack run; otherwise
		// the mob orbits in ATTACK_HOVER while the mode stays CONTACT_PASS.
		if (!runtime.contactPassStarted()) {
			if (runtime.passCooldown() > 0 || !canUseContactRun(caster, runtime, target)) {
				changePhase(caster, runtime, FlightPhase.ATTACK_HOVER);
				return tickOrbit(mob, caster, runtime, target,
						runtime.profile().orbitSpeedRatio(caster, runtime), 12.0);
			}
			runtime.setContactPassStarted(true);
			runtime.transitionPassStage(MobFlightRuntime.PassStage.SETUP);
			runtime.setPassWaypoint(null);
			runtime.resetStrikeContact();
		}

		// SETUP flies to a staging waypoint until in position or 36 ticks pass; a blocked waypoint
		// is replaced, trying the other orbit side once before counting a failure.
		if (runtime.passStage() == MobFlightRuntime.PassStage.SETUP) {
			if (!hasContactPassSetup(mob, caster, target, runtime)
					&& runtime.passStageTicks() < CONTACT_PASS_SETUP_MAX_TICKS) {
				class_243 setup = runtime.passWaypoint();
				if (setup == null || !routeIsClear(mob, setup, runtime, caster)) {
					setup = contactPassStagingPoint(mob, caster, target, runtime);
					if (setup == null) {
						runtime.reverseOrbitSide();
						setup = contactPassStagingPoint(mob, caster, target, runtime);
					}
					if (setup == null) {
						return handlePassFailure(mob, caster, runtime, null);
					}
					runtime.setPassWaypoint(setup);
				}
				runtime.recordWaypointDistance(mob.method_19538().method_1022(setup));
				if (runtime.stallTicks() >= WAYPOINT_STALL_LIMIT) {
					return handlePassFailure(mob, caster, runtime, setup);
				}
				class_243 movement = applySteeredToPoint(mob, runtime, setup, caster, 0.84, 18.0);
				if (movement.method_1027() > 0.001) {
					runtime.clearPathFailures();
				}
				return true;
			}

			// The committed pass is planned on this tick without movement; a blocked pass line
			// counts as a pass failure.
			if (!initializeCommittedPass(mob, caster, target, runtime)) {
				return handlePassFailure(mob, caster, runtime, null);
			}
			return true;
		}

		// COMMITTED and OVERSHOOT both fly to the fixed pass waypoint; a blocked route or a stall
		// aborts the pass.
		class_243 point = runtime.passWaypoint();
		if (point == null) {
			return handlePassFailure(mob, caster, runtime, target.method_33571());
		}
		if (!routeIsClear(mob, point, runtime, caster)) {
			return handlePassFailure(mob, caster, runtime, point);
		}
		runtime.recordWaypointDistance(mob.method_19538().method_1022(point));
		if (runtime.stallTicks() >= WAYPOINT_STALL_LIMIT) {
			return handlePassFailure(mob, caster, runtime, point);
		}
		double speedRatio = runtime.profile().contactPassSpeedRatio(caster, runtime);
		// The committed run turns up to 16 degrees a tick and the overshoot only 8, keeping the
		// exit straight.
		class_243 movement = applySteeredToPoint(mob, runtime, point, caster, speedRatio,
				runtime.passStage() == MobFlightRuntime.PassStage.COMMITTED ? 16.0 : 8.0);
		if (movement.method_1027() > 0.001) {
			runtime.clearPathFailures();
		}
		resolveFlightContact(mob, caster, runtime, target, FlightPhase.ATTACK_RUN, movement);
		// resolveFlightContact may have switched the mode through impact recovery, in which case
		// the pass logic stops for this tick.
		if (runtime.mode() != MobFlightDirective.Mode.CONTACT_PASS) {
			return true;
		}
		// The pass ends near the waypoint, within max(0.9, half of method_17681), or after 30
		// committed or 18 overshoot ticks, then sets the 18-tick cooldown and recovers.
		boolean reached = mob.method_19538().method_1022(point) <= Math.max(0.9, mob.method_17681() * 0.5);
		boolean expired = runtime.passStage() == MobFlightRuntime.PassStage.COMMITTED
				? runtime.passStageTicks() >= CONTACT_PASS_COMMIT_MAX_TICKS
				: runtime.passStageTicks() >= CONTACT_PASS_OVERSHOOT_MAX_TICKS;
		if (reached || expired) {
			runtime.setPassCooldown(CONTACT_PASS_COOLDOWN);
			enterMode(caster, runtime, MobFlightDirective.Mode.RECOVER);
		}
		return true;
	}

	/**
	 * Dives only off cooldown and while the profile asks for it, otherwise orbiting in
	 * ATTACK_HOVER. Without enough height it climbs first, and a predicted point not at least 0.5
	 * below the mob's method_23320 turns it into an intercept. The waypoint is fixed after the
	 * first 6 dwell ticks, or at once unless the profile refreshes it.
	 */
	private static boolean tickDive(class_1308 mob, MobPowerCaster caster, MobFlightRuntime runtime,
			class_1309 target) {
		if (target == null || !target.method_5805()) {
			beginLanding(mob, caster, runtime, mob.method_37908().method_8510());
			return runtime.phase() == FlightPhase.LANDING && tickLanding(mob, caster, runtime);
		}
		if (runtime.passCooldown() > 0) {
			changePhase(caster, runtime, FlightPhase.ATTACK_HOVER);
			return tickOrbit(mob, caster, runtime, target,
					runtime.profile().orbitSpeedRatio(caster, runtime), 12.0);
		}
		if (!runtime.profile().shouldDive(caster, runtime, target)) {
			changePhase(caster, runtime, FlightPhase.ATTACK_HOVER);
			return tickOrbit(mob, caster, runtime, target,
					runtime.profile().orbitSpeedRatio(caster, runtime), 12.0);
		}
		if (runtime.phase() != FlightPhase.DIVE) {
			changePhase(caster, runtime, FlightPhase.DIVE);
		}

		trackAim(caster, runtime, target);
		if (!hasDiveSetup(mob, target, runtime.directive())) {
			enterMode(caster, runtime, MobFlightDirective.Mode.ASCEND);
			return tickAscend(mob, caster, runtime, target);
		}
		class_243 predicted = predictedTargetPoint(mob, target, runtime);
		if (predicted.field_1351 >= mob.method_23320() - 0.5) {
			enterMode(caster, runtime, MobFlightDirective.Mode.INTERCEPT);
			return tickIntercept(mob, caster, runtime, target);
		}

		class_243 point = runtime.waypoint();
		boolean trackLiveTarget = runtime.profile().refreshDiveWaypoint(caster, runtime, target)
				&& runtime.phaseDwell() < 6;
		if (point == null || trackLiveTarget) {
			point = mobPositionForEye(mob, predicted);
			runtime.setWaypoint(point);
		}
		if (!routeIsClear(mob, point, runtime, caster)) {
			return handleDirectPathFailure(mob, caster, runtime, point);
		}
		// Full speed with a 23-degree turn, the sharpest of the mode handlers.
		class_243 movement = applySteeredToPoint(mob, runtime, point, caster, 1.0, 23.0);
		if (movement.method_1027() > 0.001) {
			runtime.clearPathFailures();
		}
		resolveFlightContact(mob, caster, runtime, target, FlightPhase.DIVE, movement);
		if (runtime.mode() != MobFlightDirective.Mode.DIVE) {
			return true;
		}
		// The dive ends at the waypoint or after 42 dwell ticks, matching the hold in
		// holdsCommittedManeuver.
		if (mob.method_19538().method_1022(point) <= Math.max(0.9, mob.method_17681() * 0.5)
				|| runtime.phaseDwell() > 42) {
			runtime.setPassCooldown(CONTACT_PASS_COOLDOWN);
			enterMode(caster, runtime, MobFlightDirective.Mode.RECOVER);
		}
		return true;
	}

	/**
	 * Recovery is an orbit at the profile orbit speed with aim tracking.
	 */
	private static boolean tickRecover(class_1308 mob, MobPowerCaster caster, MobFlightRuntime runtime,
			class_1309 target) {
		if (target == null || !target.method_5805()) {
			beginLanding(mob, caster, runtime, mob.method_37908().method_8510());
			return runtime.phase() == FlightPhase.LANDING && tickLanding(mob, caster, runtime);
		}
		trackAim(caster, runtime, target);
		return tickOrbit(mob, caster, runtime, target,
				runtime.profile().orbitSpeedRatio(caster, runtime), 12.0);
	}

	/**
	 * Circles the target by flying between orbit waypoints instead of chasing the
	 * target position directly.
	 */
	private static boolean tickOrbit(class_1308 mob, MobPowerCaster caster, MobFlightRuntime runtime,
			class_1309 target, double speedRatio, double turnDegrees) {
		if (target == null || !target.method_5805()) {
			beginLanding(mob, caster, runtime, mob.method_37908().method_8510());
			return runtime.phase() == FlightPhase.LANDING && tickLanding(mob, caster, runtime);
		}
		trackAim(caster, runtime, target);
		class_243 anchor = predictedTargetPoint(mob, target, runtime);
		class_243 currentWaypoint = runtime.waypoint();
		// A waypoint more than max(14, 2.5 x range) from the anchor is dropped; range 8 gives 20.
		if (currentWaypoint != null
				&& currentWaypoint.method_1022(anchor) > Math.max(14.0,
				preferredRange(runtime.directive()) * 2.5)) {
			runtime.clearWaypoint();
			currentWaypoint = null;
		}
		// A blocked waypoint counts as a failure before a new one is chosen; finding no candidate
		// counts another, and a failure count of 3 lands.
		if (currentWaypoint == null || !routeIsClear(mob, currentWaypoint, runtime, caster)) {
			if (currentWaypoint != null) {
				runtime.notePathFailure(currentWaypoint);
			}
			WaypointCandidate candidate = chooseOrbitWaypoint(mob, target, runtime, caster);
			if (candidate == null) {
				runtime.notePathFailure(null);
				if (runtime.pathFailureCount() >= MAX_PATH_FAILURES) {
					beginLanding(mob, caster, runtime, mob.method_37908().method_8510());
					return runtime.phase() == FlightPhase.LANDING && tickLanding(mob, caster, runtime);
				}
				return true;
			}
			runtime.setOrbitSide(candidate.side());
			runtime.setWaypoint(candidate.point());
			currentWaypoint = candidate.point();
		}
		double distance = mob.method_19538().method_1022(currentWaypoint);
		runtime.recordWaypointDistance(distance);
		// A stall flips the orbit side and picks a new waypoint on that side.
		if (runtime.stallTicks() >= WAYPOINT_STALL_LIMIT) {
			runtime.notePathFailure(currentWaypoint);
			runtime.reverseOrbitSide();
			if (runtime.pathFailureCount() >= MAX_PATH_FAILURES) {
				beginLanding(mob, caster, runtime, mob.method_37908().method_8510());
				return runtime.phase() == FlightPhase.LANDING && tickLanding(mob, caster, runtime);
			}
			WaypointCandidate candidate = chooseOrbitWaypoint(mob, target, runtime, caster);
			if (candidate == null) {
				return true;
			}
			runtime.setOrbitSide(candidate.side());
			runtime.setWaypoint(candidate.point());
			currentWaypoint = candidate.point();
		}
		// On arrival the waypoint is cleared and this tick adds no movement; the next tick chooses
		// the following waypoint.
		if (distance <= Math.max(0.8, mob.method_17681() * 0.45)) {
			runtime.clearWaypoint();
			return true;
		}
		class_243 movement = applySteeredToPoint(mob, runtime, currentWaypoint, caster, speedRatio, turnDegrees);
		if (movement.method_1027() > 0.001) {
			runtime.clearPathFailures();
		}
		return true;
	}

	/**
	 * Descends at least 0.45 a tick toward the landing waypoint; touching the ground enters
	 * lockout and returns false. Without a waypoint the horizontal speed decays to 72% a tick;
	 * with one it heads there at up to max(0.35, 0.62 x max), 0.62 at max 1.0, and stops drifting
	 * within 0.45 on both axes.
	 */
	private static boolean tickLanding(class_1308 mob, MobPowerCaster caster, MobFlightRuntime runtime) {
		if (mob.method_24828()) {
			enterGroundLockout(mob, caster, runtime, mob.method_37908().method_8510());
			return false;
		}

		mob.method_5875(true);
		class_243 waypoint = runtime.landingWaypoint();
		double descent = Math.max(0.45, runtime.profile().landingSpeed(caster, runtime));
		class_243 velocity = mob.method_18798();
		class_243 horizontal = new class_243(velocity.field_1352 * 0.72, 0.0, velocity.field_1350 * 0.72);
		if (waypoint != null) {
			class_243 delta = waypoint.method_1020(mob.method_19538());
			class_243 toward = new class_243(delta.field_1352, 0.0, delta.field_1350);
			double cap = Math.max(0.35, maximumSpeed(caster, runtime) * 0.62);
			if (toward.method_1027() > cap * cap) {
				toward = toward.method_1029().method_1021(cap);
			}
			horizontal = toward;
			if (Math.abs(delta.field_1352) < 0.45 && Math.abs(delta.field_1350) < 0.45) {
				horizontal = class_243.field_1353;
			}
		}
		class_243 desired = new class_243(horizontal.field_1352, -descent, horizontal.field_1350);
		applyMovement(mob, runtime, desired, caster);
		return true;
	}

	private static void handleGroundContact(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target, long now) {
		// A landing ends in lockout; a fighting mob mid-maneuver bounces up at least 0.35 and is
		// put into the RECOVERING stage with RECOVER mode; anything else starts a landing.
		if (runtime.phase() == FlightPhase.LANDING) {
			enterGroundLockout(mob, caster, runtime, now);
			return;
		}
		if (runtime.isAirborne() && target != null && target.method_5805()
				&& runtime.mode() != MobFlightDirective.Mode.LAND
				&& runtime.mode() != MobFlightDirective.Mode.TAKEOFF) {
			double reboundY = Math.max(0.35, runtime.profile().reboundSpeed(caster, runtime));
			class_243 reboundVel = new class_243(mob.method_18798().field_1352, reboundY, mob.method_18798().field_1350);
			applyMovement(mob, runtime, reboundVel, caster);
			transitionHomingStage(caster, runtime, MobFlightRuntime.HomingStage.RECOVERING);
			return;
		}
		beginLanding(mob, caster, runtime, now);
	}

	/**
	 * Does nothing while landing or locked out, so repeated calls keep the first waypoint. The
	 * waypoint may be null when no candidate fits; tickLanding then descends with decaying drift.
	 */
	private static void beginLanding(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, long now) {
		if (runtime.phase() == FlightPhase.GROUND_LOCKOUT
				|| runtime.phase() == FlightPhase.LANDING) {
			return;
		}
		runtime.setControlledLanding(true);
		runtime.setDirective(MobFlightDirective.landing());
		enterMode(caster, runtime, MobFlightDirective.Mode.LAND);
		runtime.setLandingWaypoint(chooseLandingPoint(mob,
				caster == null ? null : caster.lockedTarget(), runtime, caster));
		mob.method_5875(true);
		if (mob.method_24828()) {
			enterGroundLockout(mob, caster, runtime, now);
		}
	}

	/**
	 * Ends powered flight: clears landing state and burst, restores the movement flags and starts
	 * a lockout of the profile's tick count, where 0 goes straight to GROUNDED. The fall grace
	 * runs for 30 ticks from now.
	 */
	private static void enterGroundLockout(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, long now) {
		long lockout = Math.max(0, runtime.profile().groundLockoutTicks(caster, runtime));
		runtime.setGroundLockoutUntil(now + lockout);
		runtime.setPoweredFlight(false);
		runtime.setControlledLanding(false);
		runtime.clearLandingWaypoint();
		runtime.clearBurst();
		mob.field_6017 = 0.0f;
		mob.method_5942().method_6340();
		restoreMovementFlags(mob, runtime);
		runtime.transitionMode(MobFlightDirective.Mode.GROUNDED);
		changePhase(caster, runtime, lockout > 0L ? FlightPhase.GROUND_LOCKOUT : FlightPhase.GROUNDED);
		runtime.profile().clearFlightVisual(caster);
		FALL_DAMAGE_GRACE.put(mob.method_5667(), now + 30L);
	}

	/**
	 * Tries seven columns around the target, or the mob without one, in fixed order: 6 blocks to
	 * either side of the bearing toward the mob, 10 toward the mob, 10 at ±135 degrees from that
	 * bearing, 14 toward the mob, then the mob's own column. The first accepted column wins; a
	 * world that is not a class_3218 gives null.
	 */
	private static class_243 chooseLandingPoint(class_1308 mob, class_1309 target,
			MobFlightRuntime runtime, MobPowerCaster caster) {
		if (!(mob.method_37908() instanceof class_3218 world)) {
			return null;
		}
		class_243 center = target == null ? mob.method_19538() : target.method_19538();
		class_243 away = mob.method_19538().method_1020(center);
		double baseAngle = Math.atan2(away.field_1350, away.field_1352);
		if (!Double.isFinite(baseAngle)) {
			baseAngle = 0.0;
		}
		double[][] candidates = {
				{center.field_1352 + Math.cos(baseAngle + Math.PI / 2.0) * 6.0,
						center.field_1350 + Math.sin(baseAngle + Math.PI / 2.0) * 6.0},
				{center.field_1352 + Math.cos(baseAngle - Math.PI / 2.0) * 6.0,
						center.field_1350 + Math.sin(baseAngle - Math.PI / 2.0) * 6.0},
				{center.field_1352 + Math.cos(baseAngle) * 10.0, center.field_1350 + Math.sin(baseAngle) * 10.0},
				{center.field_1352 + Math.cos(baseAngle + 3.0 * Math.PI / 4.0) * 10.0,
						center.field_1350 + Math.sin(baseAngle + 3.0 * Math.PI / 4.0) * 10.0},
				{center.field_1352 + Math.cos(baseAngle - 3.0 * Math.PI / 4.0) * 10.0,
						center.field_1350 + Math.sin(baseAngle - 3.0 * Math.PI / 4.0) * 10.0},
				{center.field_1352 + Math.cos(baseAngle) * 14.0, center.field_1350 + Math.sin(baseAngle) * 14.0},
				{mob.method_23317(), mob.method_23321()}
		};
		for (double[] candidate : candidates) {
			class_243 point = landingPointAt(world, mob, candidate[0], candidate[1], target, runtime, caster);
			if (point != null) {
				return point;
			}
		}
		return null;
	}

	/**
	 * Casts straight down from min(top - 2, max(mob y + 4, target y + 18, or mob y + 8 without
	 * target)) and accepts the hit only if method_51366 holds, the block has no fluid and is none
	 * of four excluded blocks, lies far enough from the target, fits the mob's box and is
	 * reachable by a clear sweep.
	 */
	private static class_243 landingPointAt(class_3218 world, class_1308 mob, double x, double z,
			class_1309 target, MobFlightRuntime runtime, MobPowerCaster caster) {
		double startY = Math.min(world.method_31600() - 2.0,
				Math.max(mob.method_23318() + 4.0,
						target == null ? mob.method_23318() + 8.0 : target.method_23318() + 18.0));
		class_2338 column = class_2338.method_49637(x, startY, z);
		// A column for which method_22340 fails is skipped.
		if (!world.method_22340(column)) {
			return null;
		}
		class_3965 hit = world.method_17742(new class_3959(new class_243(x, startY, z),
				new class_243(x, world.method_31607() + 1.0, z), class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348, mob));
		if (hit.method_17783() != class_239.class_240.field_1332) {
			return null;
		}
		class_2338 floorPos = hit.method_17777();
		class_2680 floor = world.method_8320(floorPos);
		if (!floor.method_51366() || !floor.method_26227().method_15769()
				|| floor.method_27852(class_2246.field_10029)
				|| floor.method_27852(class_2246.field_10092)
				|| floor.method_27852(class_2246.field_10036)
				|| floor.method_27852(class_2246.field_22089)) {
			return null;
		}
		class_243 point = new class_243(x, hit.method_17784().field_1351, z);
		// A method_1025 below 16 to the target rejects spots right next to it.
		if (target != null && point.method_1025(target.method_19538()) < 16.0) {
			return null;
		}
		class_238 landingBox = mob.method_5829()
				.method_997(point.method_1020(mob.method_19538()))
				.method_1011(0.01);
		for (class_265 collision : world.method_20812(mob, landingBox)) {
			if (!collision.method_1110()) {
				return null;
			}
		}
		double padding = runtime.profile().obstaclePadding(caster, runtime);
		return isSweptSpaceEmpty(mob, point.method_1020(mob.method_19538()), padding)
				? point : null;
	}

	/**
	 * Tests the swept mob body against the motion-extended target body and hands a
	 * hit to the profile's contact handler.
	 */
	private static boolean resolveFlightContact(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target, FlightPhase phase, class_243 movement) {
		if (target == null || !target.method_5805() || movement == null || !runtime.isAirborne()) {
			return false;
		}
		// A contact pass makes one attempt per pass, and a dive stops testing once its strike
		// attempt is marked.
		if (runtime.mode() == MobFlightDirective.Mode.CONTACT_PASS
				&& runtime.passContactAttempted()) {
			return false;
		}
		if (runtime.mode() == MobFlightDirective.Mode.DIVE && runtime.strikeContactAttempted()) {
			return false;
		}

		// Non-finite padding or reach counts as 0 and negative values are raised to 0.
		double padding = runtime.profile().obstaclePadding(caster, runtime);
		padding = Double.isFinite(padding) ? Math.max(0.0, padding) : 0.0;
		double contactDistance = runtime.profile().flightContactDistance(caster, runtime, target, phase);
		contactDistance = Double.isFinite(contactDistance) ? Math.max(0.0, contactDistance) : 0.0;
		class_238 currentBox = mob.method_5829();
		class_238 swept = FlightManager.sweptBox(currentBox, movement);
		class_243 completedTravel = runtime.mobTravelSinceLastTick();
		if (completedTravel != null && completedTravel.method_1027() >= EPSILON) {
			// Include the travel completed since the last tick so a fast pass cannot
			// skip past the target between two checks.
			class_238 previousBox = currentBox.method_997(completedTravel.method_22882());
			swept = swept.method_991(FlightManager.sweptBox(previousBox, completedTravel));
		}
		swept = swept.method_1014(padding + contactDistance + CONTACT_MOTION_PADDING);

		// Extend the target box along its motion in both directions so a fast target
		// crossing the mob is still caught.
		class_238 targetSweep = target.method_5829();
		class_243 targetTravel = runtime.targetMotion();
		if (!finite(targetTravel) || targetTravel.method_1027() > 16.0) {
			targetTravel = target.method_18798();
		}
		if (finite(targetTravel) && targetTravel.method_1027() >= EPSILON
				&& targetTravel.method_1027() <= 16.0) {
			targetSweep = targetSweep
					.method_991(targetSweep.method_997(targetTravel.method_22882()))
					.method_991(targetSweep.method_997(targetTravel));
		}
		if (!swept.method_994(targetSweep.method_1014(CONTACT_MOTION_PADDING))) {
			return false;
		}

		boolean successful = runtime.profile().onFlightContact(caster, runtime, target, phase);
		triggerSuperPunchOnFlightContact(mob, target, successful);
		// A pass moves to OVERSHOOT on any contact attempt, hit or not.
		if (runtime.mode() == MobFlightDirective.Mode.CONTACT_PASS) {
			runtime.markPassContactAttempted();
			runtime.transitionPassStage(MobFlightRuntime.PassStage.OVERSHOOT);
		}
		runtime.markStrikeContactAttempted();
		// A hit starts the cooldown and recoil; a rejected contact in a pass keeps flying.
		if (successful) {
			runtime.setPassCooldown(CONTACT_PASS_COOLDOWN);
			beginMobFlightImpactRecovery(mob, caster, runtime, movement);
		}
		else if (runtime.mode() == MobFlightDirective.Mode.DIVE) {
			// A rejected dive contact ends the dive instead of retrying every tick.
			runtime.setPassCooldown(CONTACT_PASS_COOLDOWN);
			enterMode(caster, runtime, MobFlightDirective.Mode.RECOVER);
		}
		return successful;
	}

	/**
	 * Recoils opposite the impact at 0.55 with a 0.28 lift, so impact (1,0,0) gives
	 * (-0.55,0.28,0), and starts 60 ticks of impact recovery in RECOVER mode. Escape and orbit
	 * waypoints are dropped so the mob does not resume a stale route.
	 */
	private static void beginMobFlightImpactRecovery(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_243 impactMovement) {
		class_243 direction = impactMovement != null && finite(impactMovement)
				&& impactMovement.method_1027() > EPSILON
				? impactMovement.method_1029()
				: safeDirection(mob.method_18798(), mob.method_5720());
		class_243 recoil = direction.method_22882()
				.method_1021(0.55)
				.method_1031(0.0, 0.28, 0.0);

		runtime.setPoweredFlight(true);
		runtime.clearObstacleEscape();
		runtime.clearWaypoint();
		runtime.beginEntityImpactRecovery(60);
		enterMode(caster, runtime, MobFlightDirective.Mode.RECOVER);
		mob.method_5875(true);
		mob.method_18799(recoil);
		mob.field_6037 = true;
		mob.field_6017 = 0.0f;
	}

	/**
	 * Lets the recoil decay: velocity is scaled by 0.90, 0.82 and 0.90 per tick, so a 0.28 lift is
	 * about 0.04 after 10 ticks, and is zeroed once its method_1027 falls under 0.001. No steering
	 * or energy use happens here.
	 */
	private static void tickMobEntityImpactRecovery(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_1309 target) {
		mob.method_5942().method_6340();
		if (target != null && target.method_5805()
				&& target.method_37908() == mob.method_37908()) {
			trackAim(caster, runtime, target);
		}
		runtime.setPoweredFlight(true);
		mob.method_5875(true);
		class_243 recoil = mob.method_18798().method_18805(0.90, 0.82, 0.90);
		if (recoil.method_1027() < 0.001) {
			recoil = class_243.field_1353;
		}
		mob.method_18799(recoil);
		mob.field_6037 = true;
		mob.field_6017 = 0.0f;
		if (runtime.age() % 4 == 0) {
			runtime.profile().broadcastFlightVisual(caster, FlightPhase.ATTACK_HOVER);
		}
	}

	private static void triggerSuperPunchOnFlightContact(class_1308 mob, class_1309 target,
			boolean successful) {
		// Only successful contacts by a mob with a super punch fire an automatic punch.
		if (successful && mob != null && target != null && SuperStrengthManager.hasSuperPunch(mob)) {
			SuperStrengthShockwave.triggerAutomaticPunch(mob, target, SuperStrengthConfig.current());
		}
	}

	/**
	 * Plans the straight run from the mob eye through the predicted target point and on by the
	 * overshoot distance (profile value clamped to 4..18, 8 if non-finite). The direction falls
	 * back to target motion, then to (0,0,orbitSide). A blocked line resets the pass and returns
	 * false.
	 */
	private static boolean initializeCommittedPass(class_1308 mob, MobPowerCaster caster,
			class_1309 target, MobFlightRuntime runtime) {
		class_243 anchor = predictedTargetPoint(mob, target, runtime);
		class_243 direction = anchor.method_1020(mob.method_33571());
		if (direction.method_1027() < EPSILON) {
			direction = runtime.targetMotion();
		}
		if (direction.method_1027() < EPSILON) {
			direction = new class_243(0.0, 0.0, runtime.orbitSide());
		}
		direction = direction.method_1029();
		double overshoot = runtime.profile().contactPassOvershootDistance(caster, runtime);
		if (!Double.isFinite(overshoot)) {
			overshoot = 8.0;
		}
		overshoot = Math.max(4.0, Math.min(18.0, overshoot));
		class_243 passEye = anchor.method_1019(direction.method_1021(overshoot));
		class_243 passPoint = mobPositionForEye(mob, passEye);
		if (!finite(passPoint) || !routeIsClear(mob, passPoint, runtime, caster)) {
			runtime.setPassWaypoint(null);
			runtime.setContactPassStarted(false);
			return false;
		}
		runtime.setPassWaypoint(passPoint);
		runtime.setContactPassStarted(true);
		runtime.transitionPassStage(MobFlightRuntime.PassStage.COMMITTED);
		runtime.resetStrikeContact();
		return true;
	}

	/**
	 * Places the staging point at the staging distance (clamped to 8..32, the directive range if
	 * non-finite) from the predicted target, 0.48 rad toward the orbit side, at max(minimum combat
	 * altitude, preferred altitude) above the target. Returns null unless the route there is
	 * clear.
	 */
	private static class_243 contactPassStagingPoint(class_1308 mob, MobPowerCaster caster,
			class_1309 target, MobFlightRuntime runtime) {
		class_243 anchor = predictedTargetPoint(mob, target, runtime);
		double stagingDistance = runtime.profile().contactPassStagingDistance(caster, runtime);
		if (!Double.isFinite(stagingDistance)) {
			stagingDistance = preferredRange(runtime.directive());
		}
		stagingDistance = Math.max(8.0, Math.min(32.0, stagingDistance));
		class_243 radial = mob.method_33571().method_1020(anchor);
		double baseAngle = Math.atan2(radial.field_1350, radial.field_1352);
		if (!Double.isFinite(baseAngle)) {
			baseAngle = 0.0;
		}
		double angle = baseAngle + runtime.orbitSide() * 0.48;
		double altitude = Math.max(minimumCombatAltitude(caster, runtime),
				preferredAltitude(runtime.directive()));
		class_243 eye = new class_243(anchor.field_1352 + Math.cos(angle) * stagingDistance,
				target.method_23320() + altitude,
				anchor.field_1350 + Math.sin(angle) * stagingDistance);
		class_243 staging = mobPositionForEye(mob, eye);
		return finite(staging) && routeIsClear(mob, staging, runtime, caster) ? staging : null;
	}

	/**
	 * The setup is done at the staging waypoint, within max(1.3, method_17681), or once far and
	 * high enough: horizontal distance >= max(7, 0.72 x staging) and height >= max(2, 0.45 x
	 * minimum altitude); staging 12 needs 8.64 blocks.
	 */
	private static boolean hasContactPassSetup(class_1308 mob, MobPowerCaster caster,
			class_1309 target, MobFlightRuntime runtime) {
		class_243 waypoint = runtime.passWaypoint();
		if (waypoint != null
				&& mob.method_19538().method_1022(waypoint) <= Math.max(1.3, mob.method_17681())) {
			return true;
		}
		double stagingDistance = runtime.profile().contactPassStagingDistance(caster, runtime);
		if (!Double.isFinite(stagingDistance)) {
			stagingDistance = preferredRange(runtime.directive());
		}
		double horizontal = Math.hypot(mob.method_23317() - target.method_23317(),
				mob.method_23321() - target.method_23321());
		double altitude = mob.method_23320() - target.method_23320();
		return horizontal >= Math.max(7.0, stagingDistance * 0.72)
				&& altitude >= Math.max(2.0, minimumCombatAltitude(caster, runtime) * 0.45);
	}

	/**
	 * Every failure starts the cooldown; a failure count of 3 lands, lower counts flip the orbit
	 * side and recover.
	 */
	private static boolean handlePassFailure(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_243 point) {
		runtime.notePathFailure(point);
		runtime.setPassCooldown(CONTACT_PASS_COOLDOWN);
		if (runtime.pathFailureCount() >= MAX_PATH_FAILURES) {
			beginLanding(mob, caster, runtime, mob.method_37908().method_8510());
			return runtime.phase() == FlightPhase.LANDING && tickLanding(mob, caster, runtime);
		}
		runtime.reverseOrbitSide();
		enterMode(caster, runtime, MobFlightDirective.Mode.RECOVER);
		return true;
	}

	/**
	 * The mob must be at least max(3, 0.7 x preferred altitude) above the target: 4.2 for the
	 * default altitude 6, 11.2 for 16.
	 */
	private static boolean hasDiveSetup(class_1308 mob, class_1309 target, MobFlightDirective directive) {
		double required = Math.max(3.0, preferredAltitude(directive) * 0.7);
		return mob.method_23320() - target.method_23320() >= required;
	}

	private static boolean canUseContactRun(MobPowerCaster caster, MobFlightRuntime runtime,
			class_1309 target) {
		return target != null && target.method_5805()
				&& runtime.profile().shouldUseAttackRun(caster, runtime, target);
	}

	/** Keeps the ascend/intercept setup of a requested dive until the dive height is reached. */
	private static boolean holdSetupMode(class_1308 mob, MobFlightRuntime runtime, class_1309 target) {
		if (target == null || runtime.directive().mode() != MobFlightDirective.Mode.DIVE) {
			return false;
		}
		if (runtime.mode() != MobFlightDirective.Mode.ASCEND
				&& runtime.mode() != MobFlightDirective.Mode.INTERCEPT) {
			return false;
		}
		// The hold lasts under 20 phase ticks and ends once the mob is 2 above the target or has
		// dive height.
		return runtime.phaseTicks() < 20 && !(mob.method_23320() >= target.method_23320() + 2.0)
				&& !hasDiveSetup(mob, target, runtime.directive());
	}

	/**
	 * A started pass holds until it ends, a dive holds for 42 dwell ticks in the DIVE phase, and a
	 * recovery for 14.
	 */
	private static boolean holdsCommittedManeuver(MobFlightRuntime runtime) {
		if (runtime == null) {
			return false;
		}
		return switch (runtime.mode()) {
			case CONTACT_PASS -> runtime.contactPassStarted();
			case DIVE -> runtime.phase() == FlightPhase.DIVE
					&& runtime.phaseDwell() <= 42;
			case RECOVER -> runtime.phaseDwell() < RECOVERY_COMMIT_TICKS;
			default -> false;
		};
	}

	/** A landing can be aborted only while flight can restart with enough resource left. */
	private static boolean canAbortLanding(MobPowerCaster caster, MobFlightRuntime runtime,
			class_1309 target) {
		if (caster == null || runtime == null || target == null || !target.method_5805()) {
			return false;
		}
		if (!runtime.profile().canStartFlight(caster, runtime.spec())) {
			return false;
		}
		double reserve = runtime.profile().remainingResourceFraction(caster, runtime);
		// The 0.08 threshold is lower than the 0.30 needed to end a recovery descent.
		return Double.isFinite(reserve) && reserve >= 0.08;
	}

	/**
	 * Notes a failure at point; a failure count of 3 lands, lower counts only flip the orbit side.
	 */
	private static boolean handleDirectPathFailure(class_1308 mob, MobPowerCaster caster,
			MobFlightRuntime runtime, class_243 point) {
		runtime.notePathFailure(point);
		if (runtime.pathFailureCount() >= MAX_PATH_FAILURES) {
			beginLanding(mob, caster, runtime, mob.method_37908().method_8510());
			return runtime.phase() == FlightPhase.LANDING && tickLanding(mob, caster, runtime);
		}
		runtime.reverseOrbitSide();
		return true;
	}

	/**
	 * Keeps the stored waypoint while it stays within 4 of the new ranged point and reachable;
	 * otherwise stores the new point if clear, or clears the waypoint and returns null.
	 */
	private static class_243 stablePursuitPoint(class_1308 mob, class_1309 target,
			MobFlightRuntime runtime, MobPowerCaster caster) {
		class_243 desired = rangedPoint(mob, target, runtime);
		class_243 current = runtime.waypoint();
		if (current != null && current.method_1022(desired) <= PURSUIT_POINT_MAX_ERROR
				&& routeIsClear(mob, current, runtime, caster)) {
			return current;
		}
		if (finite(desired) && routeIsClear(mob, desired, runtime, caster)) {
			runtime.setWaypoint(desired);
			return runtime.waypoint();
		}
		runtime.clearWaypoint();
		return null;
	}

	/**
	 * Reuses the current waypoint while it is still a useful lane, otherwise picks the best scored
	 * lane and adopts its orbit side.
	 */
	private static class_243 firingLanePoint(class_1308 mob, class_1309 target,
			MobFlightRuntime runtime, MobPowerCaster caster) {
		class_243 anchor = predictedTargetPoint(mob, target, runtime);
		class_243 current = runtime.waypoint();
		if (current != null && usefulFiringLane(mob, target, anchor, current, runtime, caster)) {
			return current;
		}

		WaypointCandidate best = chooseFiringLane(mob, target, runtime, caster, anchor);
		if (best == null) {
			runtime.clearWaypoint();
			return null;
		}
		runtime.setOrbitSide(best.side());
		runtime.setWaypoint(best.point());
		return runtime.waypoint();
	}

	/**
	 * A lane stays useful while reachable, within 3.375 of the preferred radius (at least 4) and
	 * 2.925 of the preferred altitude, with line of sight from its eye point.
	 */
	private static boolean usefulFiringLane(class_1308 mob, class_1309 target,
			class_243 anchor, class_243 point, MobFlightRuntime runtime,
			MobPowerCaster caster) {
		if (!finite(anchor) || !finite(point) || !routeIsClear(mob, point, runtime, caster)) {
			return false;
		}
		class_243 eye = point.method_1031(0.0, mob.method_5751(), 0.0);
		double radius = Math.hypot(eye.field_1352 - anchor.field_1352, eye.field_1350 - anchor.field_1350);
		double radiusError = Math.abs(radius - Math.max(4.0, preferredRange(runtime.directive())));
		double altitudeError = Math.abs(eye.field_1351 - anchor.field_1351 - preferredAltitude(runtime.directive()));
		return radiusError <= FIRING_LANE_MAX_ERROR * 0.75
				&& altitudeError <= FIRING_LANE_MAX_ERROR * 0.65
				&& hasLineOfSightFrom(mob, target, eye);
	}

	/**
	 * Scores up to 126 points (2 sides x 7 angle offsets x up to 3 radii x up to 3 altitudes)
	 * around the anchor, skipping points near recent failures, blocked or without line of sight.
	 * Score = 100 - 0.05 x distance + 3 x heading agreement + closeness to the previous waypoint +
	 * 1.5 for the current side; the first highest score wins.
	 */
	private static WaypointCandidate chooseFiringLane(class_1308 mob, class_1309 target,
			MobFlightRuntime runtime, MobPowerCaster caster, class_243 anchor) {
		if (!finite(anchor)) {
			return null;
		}
		double preferredRadius = preferredRange(runtime.directive());
		if (preferredRadius <= 0.0) {
			preferredRadius = 8.0;
		}
		preferredRadius = Math.max(4.0, Math.min(32.0, preferredRadius));
		double preferredAltitude = preferredAltitude(runtime.directive());
		double minimumAltitude = minimumCombatAltitude(caster, runtime);
		double maximumAltitude = maximumCombatAltitude(caster, runtime);
		class_243 radial = mob.method_33571().method_1020(anchor);
		double baseAngle = Math.atan2(radial.field_1350, radial.field_1352);
		if (!Double.isFinite(baseAngle)) {
			baseAngle = 0.0;
		}
		List<WaypointCandidate> candidates = new ArrayList<>();
		// Offset 0.0 gives the same angle for both sides, so that point is scored twice with only
		// the side bonus differing.
		int[] sides = {runtime.orbitSide(), -runtime.orbitSide()};
		double[] offsets = {0.0, 0.55, -0.55, 1.10, -1.10, 1.65, -1.65};
		double[] radii = uniqueValues(Math.max(4.0, preferredRadius * 0.9), preferredRadius,
				Math.min(32.0, preferredRadius * 1.1));
		double[] altitudes = uniqueValues(Math.max(minimumAltitude, preferredAltitude - 1.0),
				preferredAltitude, Math.min(maximumAltitude, preferredAltitude + 1.0));

		for (int side : sides) {
			for (double offset : offsets) {
				double angle = baseAngle + side * offset;
				for (double radius : radii) {
					for (double altitude : altitudes) {
						class_243 eye = new class_243(anchor.field_1352 + Math.cos(angle) * radius,
								anchor.field_1351 + altitude,
								anchor.field_1350 + Math.sin(angle) * radius);
						class_243 point = mobPositionForEye(mob, eye);
						if (!finite(point)
								|| runtime.nearRecentFailedWaypoint(point, 1.25)
								|| !routeIsClear(mob, point, runtime, caster)
								|| !hasLineOfSightFrom(mob, target, eye)) {
							continue;
						}
						double distance = mob.method_19538().method_1022(point);
						double continuity = movementContinuity(mob, point);
						double previousContinuity = runtime.previousWaypoint() == null ? 0.0
								: 2.0 / (1.0 + runtime.previousWaypoint().method_1022(point));
						double sideBonus = side == runtime.orbitSide() ? 1.5 : 0.0;
						double score = 100.0 - distance * 0.05 + continuity * 3.0
								+ previousContinuity + sideBonus;
						candidates.add(new WaypointCandidate(point, side, score));
					}
				}
			}
		}
		WaypointCandidate best = null;
		for (WaypointCandidate candidate : candidates) {
			if (best == null || candidate.score() > best.score()) {
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * Scores up to 72 points (2 sides x 4 angle offsets x up to 3 radii x up to 3 altitudes).
	 * Radius error costs 2 per block, altitude error 1.4 and distance 0.05; heading agreement adds
	 * up to 3, nearness to the previous waypoint up to 2, distance from failures up to 2 and the
	 * current side 1.2.
	 */
	private static WaypointCandidate chooseOrbitWaypoint(class_1308 mob, class_1309 target,
			MobFlightRuntime runtime, MobPowerCaster caster) {
		class_243 anchor = predictedTargetPoint(mob, target, runtime);
		double preferredRadius = preferredRange(runtime.directive());
		if (preferredRadius <= 0.0) {
			preferredRadius = 8.0;
		}
		preferredRadius = Math.max(4.0, Math.min(32.0, preferredRadius));
		double[] radii = uniqueValues(Math.max(4.0, preferredRadius * 0.82),
				preferredRadius, Math.min(32.0, preferredRadius * 1.18));
		double preferredAltitude = preferredAltitude(runtime.directive());
		double[] altitudes = uniqueValues(minimumCombatAltitude(caster, runtime),
				preferredAltitude, maximumCombatAltitude(caster, runtime));
		// The bearing here uses the mob's method_19538, while chooseFiringLane uses its eye.
		class_243 radial = mob.method_19538().method_1020(anchor);
		double baseAngle = Math.atan2(radial.field_1350, radial.field_1352);
		if (!Double.isFinite(baseAngle)) {
			baseAngle = 0.0;
		}

		List<WaypointCandidate> candidates = new ArrayList<>();
		int[] sides = {-1, 1};
		double[] offsets = {0.45, 0.95, 1.45, 1.95};
		for (int side : sides) {
			for (double offset : offsets) {
				double angle = baseAngle + side * offset;
				for (double radius : radii) {
					for (double altitude : altitudes) {
						double x = anchor.field_1352 + Math.cos(angle) * radius;
						double z = anchor.field_1350 + Math.sin(angle) * radius;
						class_243 point = mobPositionForEye(mob,
								new class_243(x, anchor.field_1351 + altitude, z));
						if (!finite(point)
								|| runtime.nearRecentFailedWaypoint(point, 1.25)
								|| !routeIsClear(mob, point, runtime, caster)) {
							continue;
						}
						double achievedRadius = Math.hypot(point.field_1352 - anchor.field_1352,
								point.field_1350 - anchor.field_1350);
						double achievedAltitude = point.field_1351 + mob.method_5751() - anchor.field_1351;
						double distance = mob.method_19538().method_1022(point);
						double radiusError = Math.abs(achievedRadius - preferredRadius);
						double altitudeError = Math.abs(achievedAltitude - preferredAltitude);
						double continuity = movementContinuity(mob, point);
						double previousContinuity = runtime.previousWaypoint() == null ? 0.0
								: 2.0 / (1.0 + runtime.previousWaypoint().method_1022(point));
						// Range and altitude errors dominate; travel distance carries a small cost.
						double failedDistance = distanceFromFailedWaypoints(runtime, point);
						double sideBonus = side == runtime.orbitSide() ? 1.2 : 0.0;
						double score = 100.0 - radiusError * 2.0 - altitudeError * 1.4
								- distance * 0.05 + continuity * 3.0 + previousContinuity
								+ Math.min(8.0, failedDistance) * 0.25 + sideBonus;
						candidates.add(new WaypointCandidate(point, side, score));
					}
				}
			}
		}
		WaypointCandidate best = null;
		for (WaypointCandidate candidate : candidates) {
			if (best == null || candidate.score() > best.score()) {
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * Cosine between the horizontal velocity and the horizontal direction to the point, from -1
	 * behind to 1 ahead; 0 when either is zero.
	 */
	private static double movementContinuity(class_1308 mob, class_243 point) {
		class_243 velocity = new class_243(mob.method_18798().field_1352, 0.0, mob.method_18798().field_1350);
		class_243 direction = new class_243(point.field_1352 - mob.method_23317(), 0.0,
				point.field_1350 - mob.method_23321());
		if (velocity.method_1027() < EPSILON || direction.method_1027() < EPSILON) {
			return 0.0;
		}
		return velocity.method_1029().method_1026(direction.method_1029());
	}

	/**
	 * With no recent failures this returns 8, the cap the orbit score applies anyway.
	 */
	private static double distanceFromFailedWaypoints(MobFlightRuntime runtime, class_243 point) {
		double closest = Double.POSITIVE_INFINITY;
		for (class_243 failed : runtime.recentFailedWaypoints()) {
			closest = Math.min(closest, failed.method_1022(point));
		}
		return Double.isFinite(closest) ? closest : 8.0;
	}

	/**
	 * Drops non-finite values and values within 0.01 of an earlier one, keeping order: (4.0, 4.0,
	 * 4.4) gives [4.0, 4.4]. Clamped radii or altitudes that coincide are thus not sampled twice.
	 */
	private static double[] uniqueValues(double... values) {
		List<Double> result = new ArrayList<>();
		for (double value : values) {
			if (!Double.isFinite(value)) {
				continue;
			}
			boolean duplicate = false;
			for (double existing : result) {
				if (Math.abs(existing - value) < 0.01) {
					duplicate = true;
					break;
				}
			}
			if (!duplicate) {
				result.add(value);
			}
		}
		double[] resultArray = new double[result.size()];
		for (int i = 0; i < result.size(); i++) {
			resultArray[i] = result.get(i);
		}
		return resultArray;
	}

	/** Converts an eye-space ranged setup destination to the body position the mob follows. */
	private static class_243 rangedPoint(class_1308 mob, class_1309 target, MobFlightRuntime runtime) {
		class_243 anchor = predictedTargetPoint(mob, target, runtime);
		double range = preferredRange(runtime.directive());
		if (range <= 0.0) {
			return mobPositionForEye(mob, anchor);
		}

		// Moves out from the anchor toward the mob by the range, at anchor height plus the
		// preferred altitude: anchor (0,70,0), a mob eye offset of (3,·,4), range 10 and altitude
		// 6 give the eye point (6,76,8).
		class_243 outward = mob.method_33571().method_1020(anchor);
		class_243 horizontal = new class_243(outward.field_1352, 0.0, outward.field_1350);
		if (horizontal.method_1027() < EPSILON) {
			horizontal = new class_243(1.0, 0.0, 0.0);
		}
		class_243 point = anchor.method_1019(horizontal.method_1029().method_1021(range));
		point = new class_243(point.field_1352, anchor.field_1351 + preferredAltitude(runtime.directive()),
				point.field_1350);
		return mobPositionForEye(mob, point);
	}

	private static class_243 strafePoint(class_1308 mob, class_1309 target, MobFlightRuntime runtime) {
		class_243 anchor = predictedTargetPoint(mob, target, runtime);
		double range = preferredRange(runtime.directive());
		if (range <= 0.0) {
			range = 8.0;
		}
		class_243 radial = mob.method_33571().method_1020(anchor);
		class_243 horizontal = new class_243(radial.field_1352, 0.0, radial.field_1350);
		if (horizontal.method_1027() < EPSILON) {
			horizontal = new class_243(1.0, 0.0, 0.0);
		}
		horizontal = horizontal.method_1029();
		class_243 lateral = new class_243(-horizontal.field_1350, 0.0, horizontal.field_1352)
				.method_1021(runtime.orbitSide() * Math.min(3.0, range * 0.35));
		class_243 point = anchor.method_1019(horizontal.method_1021(range)).method_1019(lateral);
		point = new class_243(point.field_1352, anchor.field_1351 + preferredAltitude(runtime.directive()),
				point.field_1350);
		return mobPositionForEye(mob, point);
	}

	/**
	 * ASCEND, ORBIT and RECOVER use the target eye led by its motion; other modes return the
	 * directive focus, or the target eye if that is not finite, with no lead. Lead is 0.65 x
	 * distance / speed clamped to 0.25..2.5 ticks, x0.45 in ORBIT and RECOVER: 12 blocks at speed
	 * 1.0 gives 2.5, or 1.125 when orbiting.
	 */
	private static class_243 predictedTargetPoint(class_1308 mob, class_1309 target,
			MobFlightRuntime runtime) {
		class_243 targetEye = target.method_33571();
		class_243 focus = switch (runtime.mode()) {
			case ASCEND, ORBIT, RECOVER -> targetEye;
			default -> runtime.directive().focus();
		};
		if (!finite(focus)) {
			focus = targetEye;
		}
		if (runtime.mode() != MobFlightDirective.Mode.ASCEND
				&& runtime.mode() != MobFlightDirective.Mode.ORBIT
				&& runtime.mode() != MobFlightDirective.Mode.RECOVER) {
			return focus;
		}
		double speed = Math.max(0.25, maximumSpeed(new MobPowerCaster(mob, target), runtime));
		double distance = mob.method_33571().method_1022(targetEye);
		double lead = Math.max(0.25, Math.min(2.5, distance / speed * 0.65));
		if (runtime.mode() == MobFlightDirective.Mode.ORBIT
				|| runtime.mode() == MobFlightDirective.Mode.RECOVER) {
			lead *= 0.45;
		}
		class_243 motion = runtime.targetMotion();
		return finite(motion) ? focus.method_1019(motion.method_1021(lead)) : focus;
	}

	/**
	 * Subtracts method_5751 so points planned for the eye become body positions.
	 */
	private static class_243 mobPositionForEye(class_1308 mob, class_243 eyePoint) {
		return new class_243(eyePoint.field_1352, eyePoint.field_1351 - mob.method_5751(), eyePoint.field_1350);
	}

	/**
	 * Straight-line sweep from the current position with the profile's obstacle padding.
	 */
	private static boolean routeIsClear(class_1308 mob, class_243 point, MobFlightRuntime runtime,
			MobPowerCaster caster) {
		if (!finite(point)) {
			return false;
		}
		class_243 movement = point.method_1020(mob.method_19538());
		if (!finite(movement)) {
			return false;
		}
		double padding = runtime.profile().obstaclePadding(caster, runtime);
		return isSweptSpaceEmpty(mob, movement, padding);
	}

	/**
	 * Samples the moved body every 0.65 blocks, ending at the full move: 2.0 blocks gives
	 * ceil(3.08) = 4 samples. Padding widens the box only horizontally. Any collision shape with
	 * method_1110 false makes the space non-empty, and non-finite movement counts as blocked.
	 */
	private static boolean isSweptSpaceEmpty(class_1308 mob, class_243 movement, double padding) {
		if (mob == null || movement == null || !finite(movement)) {
			return false;
		}
		double safePadding = Double.isFinite(padding) ? Math.max(0.0, padding) : 0.0;
		double distance = movement.method_1033();
		int samples = Math.max(1, (int) Math.ceil(distance / 0.65));
		class_238 origin = mob.method_5829();
		for (int sample = 1; sample <= samples; sample++) {
			double progress = (double) sample / (double) samples;
			class_238 box = origin.method_997(movement.method_1021(progress))
					.method_1009(safePadding, 0.0, safePadding);
			for (class_265 collision : mob.method_37908().method_20812(mob, box)) {
				if (!collision.method_1110()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Raycast from eye to the target eye; only a field_1333 result counts as line of sight.
	 */
	private static boolean hasLineOfSightFrom(class_1308 mob, class_1309 target, class_243 eye) {
		if (mob == null || target == null || !target.method_5805()
				|| target.method_37908() != mob.method_37908()
				|| !finite(eye)) {
			return false;
		}
		class_243 targetEye = target.method_33571();
		if (!finite(targetEye)) {
			return false;
		}
		class_3965 hit = mob.method_37908().method_17742(new class_3959(eye, targetEye,
				class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mob));
		return hit.method_17783() == class_239.class_240.field_1333;
	}

	/**
	 * Clamps the point to the world's vertical range (one above the bottom, max(2, method_17682)
	 * below the top), caps the step at speedRatio x max speed and hands it to
	 * applySteeredMovement. A zero cap still calls applyMovement with no motion.
	 */
	private static class_243 applySteeredToPoint(class_1308 mob, MobFlightRuntime runtime, class_243 point,
			MobPowerCaster caster, double speedRatio, double turnDegrees) {
		if (!finite(point)) {
			return applyMovement(mob, runtime, class_243.field_1353, caster);
		}
		// Keep the waypoint inside the world's vertical bounds.
		double minimumY = mob.method_37908().method_31607() + 1.0;
		double maximumY = mob.method_37908().method_31600() - Math.max(2.0, mob.method_17682());
		point = new class_243(point.field_1352, Math.max(minimumY, Math.min(maximumY, point.field_1351)),
				point.field_1350);

		class_243 delta = point.method_1020(mob.method_19538());
		if (!finite(delta)) {
			return class_243.field_1353;
		}
		double maximum = maximumSpeed(caster, runtime) * Math.max(0.0, Math.min(1.0, speedRatio));
		if (maximum <= EPSILON) {
			return applyMovement(mob, runtime, class_243.field_1353, caster);
		}
		// Convert the waypoint into a speed-limited world velocity.
		class_243 desired = delta.method_1027() > maximum * maximum
				? delta.method_1029().method_1021(maximum) : delta;
		return applySteeredMovement(mob, runtime, desired, caster, speedRatio, turnDegrees);
	}

	/**
	 * Eases horizontal speed by max(0.015, 0.14 x max) and vertical speed by max(0.015, 0.18 x
	 * max) per tick and turns the heading by at most turnDegrees; at max 1.0 a still mob reaches
	 * 0.14 horizontal speed on the first tick.
	 */
	private static class_243 applySteeredMovement(class_1308 mob, MobFlightRuntime runtime,
			class_243 desired, MobPowerCaster caster, double speedRatio, double turnDegrees) {
		if (desired == null || !finite(desired)) {
			return applyMovement(mob, runtime, class_243.field_1353, caster);
		}
		double maximum = maximumSpeed(caster, runtime);
		double cap = maximum * Math.max(0.0, Math.min(1.0, speedRatio));
		class_243 target = cap <= EPSILON || desired.method_1027() <= cap * cap
				? desired : desired.method_1029().method_1021(cap);
		class_243 current = mob.method_18798();
		class_243 currentHorizontal = new class_243(current.field_1352, 0.0, current.field_1350);
		class_243 targetHorizontal = new class_243(target.field_1352, 0.0, target.field_1350);
		double currentSpeed = currentHorizontal.method_1033();
		double targetSpeed = targetHorizontal.method_1033();
		double acceleration = Math.max(0.015, maximum * 0.14);
		double nextSpeed = approach(currentSpeed, targetSpeed, acceleration);
		class_243 direction = turnHorizontal(currentHorizontal, targetHorizontal, turnDegrees);
		class_243 horizontal = direction.method_1021(nextSpeed);
		double vertical = approach(current.field_1351, target.field_1351, Math.max(0.015, maximum * 0.18));
		return applyMovement(mob, runtime, new class_243(horizontal.field_1352, vertical, horizontal.field_1350), caster);
	}

	/**
	 * A zero target yields a zero direction, so horizontal motion stops whatever nextSpeed is; a
	 * zero current snaps to the target direction.
	 */
	private static class_243 turnHorizontal(class_243 current, class_243 target, double turnDegrees) {
		if (target.method_1027() < EPSILON) {
			return class_243.field_1353;
		}
		class_243 targetDirection = target.method_1029();
		if (current.method_1027() < EPSILON) {
			return targetDirection;
		}
		class_243 currentDirection = current.method_1029();
		double dot = Math.max(-1.0, Math.min(1.0, currentDirection.method_1026(targetDirection)));
		double angle = Math.acos(dot);
		if (!Double.isFinite(angle) || angle <= EPSILON) {
			return targetDirection;
		}
		double maximumAngle = Math.toRadians(Math.max(1.0, Math.min(45.0, turnDegrees)));
		if (angle <= maximumAngle) {
			return targetDirection;
		}
		return currentDirection.method_35590(targetDirection, maximumAngle / angle).method_1029();
	}

	/**
	 * Moves current toward target by at most step: approach(0.2, 1.0, 0.24) gives 0.44. Non-finite
	 * inputs count as 0, and a non-positive step jumps to target.
	 */
	private static double approach(double current, double target, double step) {
		if (!Double.isFinite(current)) {
			current = 0.0;
		}
		if (!Double.isFinite(target)) {
			target = 0.0;
		}
		if (!Double.isFinite(step) || step <= 0.0) {
			return target;
		}
		if (current < target) {
			return Math.min(target, current + step);
		}
		return Math.max(target, current - step);
	}

	/**
	 * Final velocity writer for most flight code. An unpowered native runtime gets field_1353 and
	 * its velocity is left untouched. The velocity is capped at max speed, terrain breaking runs
	 * first, then LAND uses block-safe deflection and other modes the persistent obstacle escape.
	 */
	private static class_243 applyMovement(class_1308 mob, MobFlightRuntime runtime,
			class_243 desired, MobPowerCaster caster) {
		if (runtime.nativeLocomotion() && !runtime.poweredFlight()) {
			return class_243.field_1353;
		}
		class_243 velocity = desired == null || !finite(desired) ? class_243.field_1353 : desired;
		double maxSpeed = maximumSpeed(caster, runtime);
		if (maxSpeed > EPSILON && velocity.method_1027() > maxSpeed * maxSpeed) {
			velocity = velocity.method_1029().method_1021(maxSpeed);
		}

		// Break terrain along the attack route before the collision sweep.
		FlightTerrainBreaker.clearMobAttackPath(mob, caster, runtime, velocity);
		double padding = runtime.profile().obstaclePadding(caster, runtime);
		class_243 applied = runtime.mode() == MobFlightDirective.Mode.LAND
				? applyBlockSafeMovement(mob, velocity, padding)
				: applyPersistentObstacleEscape(mob, runtime, velocity, caster, padding);
		// In ATTACK_RUN or DIVE, a real request (method_1027 above 0.04) that is fully blocked
		// becomes an impact, and the recoil velocity set by beginMobFlightImpactRecovery is
		// returned.
		boolean attackFlight = runtime.phase() == FlightPhase.ATTACK_RUN
				|| runtime.phase() == FlightPhase.DIVE;
		if (attackFlight && velocity.method_1027() > 0.04
				&& applied.method_1027() < EPSILON
				&& !isSweptSpaceEmpty(mob, velocity, Math.max(0.0, padding))) {
			beginMobFlightImpactRecovery(mob, caster, runtime, velocity);
			return mob.method_18798();
		}
		// Each applied tick sets field_6037 and zeroes field_6017 along with the velocity.
		mob.method_18799(applied);
		mob.field_6037 = true;
		mob.field_6017 = 0.0f;
		FlightAerodynamicsManager.submit(mob, attackFlight, applied, maxSpeed);
		return applied;
	}

	/**
	 * Takeoff movement: speed-capped, without obstacle padding and without
	 * terrain breaking or aerodynamics.
	 */
	private static class_243 applyTakeoffMovement(class_1308 mob, MobFlightRuntime runtime,
			class_243 desired, MobPowerCaster caster) {
		if (runtime.nativeLocomotion() && !runtime.poweredFlight()) {
			return class_243.field_1353;
		}
		class_243 velocity = desired == null || !finite(desired) ? class_243.field_1353 : desired;
		double maxSpeed = maximumSpeed(caster, runtime);
		if (maxSpeed > EPSILON && velocity.method_1027() > maxSpeed * maxSpeed) {
			velocity = velocity.method_1029().method_1021(maxSpeed);
		}

		class_243 applied = applyPersistentObstacleEscape(mob, runtime, velocity, caster, 0.0);
		mob.method_18799(applied);
		mob.field_6037 = true;
		mob.field_6017 = 0.0f;
		return applied;
	}

	/**
	 * Keeps following a chosen obstacle-escape waypoint until it is reached, times
	 * out or stalls; otherwise picks a new one when the desired movement is blocked.
	 */
	private static class_243 applyPersistentObstacleEscape(class_1308 mob, MobFlightRuntime runtime,
			class_243 desired, MobPowerCaster caster, double padding) {
		class_243 escape = runtime.obstacleEscapeWaypoint();
		if (escape != null) {
			double distance = mob.method_19538().method_1022(escape);
			runtime.recordObstacleEscapeDistance(distance);
			// Arrival is within max(0.7, 0.4 x method_17681); a timeout or stall records the
			// waypoint as a failure so later searches avoid it.
			if (distance <= Math.max(0.7, mob.method_17681() * 0.4)) {
				runtime.clearObstacleEscape();
			}
			else if (runtime.obstacleEscapeTicks() > OBSTACLE_ESCAPE_MAX_TICKS
					|| runtime.obstacleEscapeStallTicks() > OBSTACLE_ESCAPE_STALL_TICKS) {
				runtime.notePathFailure(escape);
				runtime.clearObstacleEscape();
			}
			else {
				class_243 movement = escapeMovement(mob, runtime, escape, desired, caster, padding);
				// A zero step toward the escape falls through to re-test the desired movement.
				if (movement.method_1027() > EPSILON) {
					return movement;
				}
			}
		}

		if (desired.method_1027() < EPSILON || isSweptSpaceEmpty(mob, desired, padding)) {
			return desired;
		}
		class_243 waypoint = chooseObstacleEscapeWaypoint(mob, runtime, desired, caster, padding);
		if (waypoint == null) {
			return applyBlockSafeMovement(mob, desired, padding);
		}
		runtime.beginObstacleEscape(waypoint);
		return escapeMovement(mob, runtime, waypoint, desired, caster, padding);
	}

	/**
	 * Speed is the requested speed raised to 0.38 and capped at the max, and the step never passes
	 * the waypoint: requested 0.2 at max 1.0 gives 0.38.
	 */
	private static class_243 escapeMovement(class_1308 mob, MobFlightRuntime runtime, class_243 waypoint,
			class_243 desired, MobPowerCaster caster, double padding) {
		class_243 delta = waypoint.method_1020(mob.method_19538());
		if (!finite(delta) || delta.method_1027() < EPSILON) {
			return class_243.field_1353;
		}
		double maximum = maximumSpeed(caster, runtime);
		double requested = desired == null ? 0.0 : desired.method_1033();
		double speed = Math.min(maximum, Math.max(0.38, requested));
		if (!Double.isFinite(speed) || speed <= EPSILON) {
			return class_243.field_1353;
		}
		class_243 movement = delta.method_1033() <= speed ? delta : delta.method_1029().method_1021(speed);
		return applyBlockSafeMovement(mob, movement, padding);
	}

	/**
	 * Samples points on rings around the mob and picks the clear one that is best
	 * aligned with the blocked direction, preferring small height changes.
	 */
	private static class_243 chooseObstacleEscapeWaypoint(class_1308 mob, MobFlightRuntime runtime,
			class_243 desired, MobPowerCaster caster, double padding) {
		class_243 forward = new class_243(desired.field_1352, 0.0, desired.field_1350);
		if (forward.method_1027() < EPSILON) {
			class_243 look = mob.method_5720();
			forward = new class_243(look.field_1352, 0.0, look.field_1350);
		}
		if (forward.method_1027() < EPSILON) {
			forward = new class_243(0.0, 0.0, 1.0);
		}
		forward = forward.method_1029();
		double[] radii = {3.0, 5.0, 7.0};
		double[] verticalOffsets = {0.0, -1.25, 1.5, 3.0};
		class_243 best = null;
		double bestScore = -Double.MAX_VALUE;
		// Samples 192 points (radii 3, 5, 7 x 16 angles π/8 apart x 4 heights). The start angle
		// shifts with method_5628 and by 3 steps per path failure, and since only strictly better
		// scores replace, ties go to the earliest sample.
		int start = Math.floorMod(mob.method_5628() + runtime.pathFailureCount() * 3, 16);
		for (double radius : radii) {
			for (int step = 0; step < 16; step++) {
				double angle = (start + step) * Math.PI / 8.0;
				double cosine = Math.cos(angle);
				double sine = Math.sin(angle);
				class_243 radial = new class_243(forward.field_1352 * cosine - forward.field_1350 * sine, 0.0,
						forward.field_1352 * sine + forward.field_1350 * cosine);
				for (double vertical : verticalOffsets) {
					class_243 offset = radial.method_1021(radius).method_1031(0.0, vertical, 0.0);
					class_243 point = mob.method_19538().method_1019(offset);
					if (runtime.nearRecentFailedWaypoint(point, 1.5)
							|| !isSweptSpaceEmpty(mob, offset, padding)) {
						continue;
					}
					double alignment = radial.method_1026(forward);
					// Straight ahead at radius 3 and level scores 2 - 0.12 = 1.88, the same point
					// 1.5 up scores 1.355; non-rising points gain 0.75 when the desired motion
					// climbs.
					double score = alignment * 2.0 - Math.abs(vertical) * 0.35 - radius * 0.04;
					if (vertical <= 0.0 && desired.field_1351 > 0.0) {
						score += 0.75;
					}
					if (score > bestScore) {
						bestScore = score;
						best = point;
					}
				}
			}
		}
		return best;
	}

	/**
	 * Returns the movement if its sweep is clear, else the clear candidate with the largest dot
	 * product with it, else field_1353. A descent that would only meet ground within reach passes
	 * unchanged when its horizontal part is clear, leaving the stop to collision.
	 */
	private static class_243 applyBlockSafeMovement(class_1308 mob, class_243 desiredMovement, double padding) {
		if (mob == null || desiredMovement == null || !finite(desiredMovement)
				|| desiredMovement.method_1027() < EPSILON) {
			return class_243.field_1353;
		}

		double safePadding = Double.isFinite(padding) ? Math.max(0.0, padding) : 0.0;
		if (isSweptSpaceEmpty(mob, desiredMovement, safePadding)) {
			return desiredMovement;
		}
		if (desiredMovement.field_1351 < 0.0) {
			double groundDistance = FlightManager.distanceToGround(mob, -desiredMovement.field_1351 + safePadding);
			if (groundDistance <= -desiredMovement.field_1351 + safePadding
					&& isSweptSpaceEmpty(mob, new class_243(desiredMovement.field_1352, 0.0, desiredMovement.field_1350), safePadding)) {
				return desiredMovement;
			}
		}

		class_243 horizontal = new class_243(desiredMovement.field_1352, 0.0, desiredMovement.field_1350);
		class_243 side = horizontal.method_1027() < EPSILON
				? new class_243(1.0, 0.0, 0.0)
				: new class_243(-horizontal.field_1350, 0.0, horizontal.field_1352).method_1029();
		double lateral = Math.max(0.35, horizontal.method_1033());
		class_243[] candidates;
		// Non-rising requests try the level-or-falling horizontal part and full sideways
		// deflections; climbing requests try full deflections, a climb capped at 0.35 and half
		// deflections.
		if (desiredMovement.field_1351 <= 0.0) {
			candidates = new class_243[]{
					new class_243(horizontal.field_1352, Math.min(0.0, desiredMovement.field_1351), horizontal.field_1350),
					desiredMovement.method_1019(side.method_1021(lateral)),
					desiredMovement.method_1020(side.method_1021(lateral)),
					new class_243(side.field_1352 * lateral, Math.min(0.0, desiredMovement.field_1351), side.field_1350 * lateral),
					new class_243(-side.field_1352 * lateral, Math.min(0.0, desiredMovement.field_1351), -side.field_1350 * lateral)
			};
		}
		else {
			// Deflect sideways around the blocking block, or continue with a capped climb.
			candidates = new class_243[]{
					desiredMovement.method_1019(side.method_1021(lateral)),
					desiredMovement.method_1020(side.method_1021(lateral)),
					new class_243(horizontal.field_1352, Math.min(desiredMovement.field_1351, 0.35), horizontal.field_1350),
					desiredMovement.method_1019(side.method_1021(lateral * 0.5)),
					desiredMovement.method_1020(side.method_1021(lateral * 0.5))
			};
		}

		class_243 best = class_243.field_1353;
		double bestProgress = -Double.MAX_VALUE;
		for (class_243 candidate : candidates) {
			if (!finite(candidate) || !isSweptSpaceEmpty(mob, candidate, safePadding)) {
				continue;
			}
			double progress = candidate.method_1026(desiredMovement);
			if (progress > bestProgress) {
				bestProgress = progress;
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * Profile speed (1.0 if negative or non-finite) times the config multiplier (0 if negative or
	 * non-finite), capped at 1.6.
	 */
	private static double maximumSpeed(MobPowerCaster caster, MobFlightRuntime runtime) {
		double profileSpeed = runtime.profile().maximumFlightSpeed(caster, runtime);
		if (!Double.isFinite(profileSpeed) || profileSpeed < 0.0) {
			profileSpeed = 1.0;
		}
		double multiplier = MobPowersConfig.current().mobFlightSpeedMultiplier;
		if (!Double.isFinite(multiplier) || multiplier < 0.0) {
			multiplier = 0.0;
		}
		return Math.min(MAXIMUM_MOB_FLIGHT_SPEED, profileSpeed * multiplier);
	}

	/**
	 * A missing or non-finite range reads as 0, which callers treat as no preferred range.
	 */
	private static double preferredRange(MobFlightDirective directive) {
		return directive == null || !Double.isFinite(directive.preferredRange())
				? 0.0 : Math.max(0.0, directive.preferredRange());
	}

	/**
	 * Positive altitudes are clamped to 4..16, so 20 becomes 16; zero, negative or non-finite
	 * values give 6.
	 */
	private static double preferredAltitude(MobFlightDirective directive) {
		double value = directive == null ? 0.0 : directive.preferredAltitude();
		return Double.isFinite(value) && value > 0.0 ? Math.max(
				MIN_AERIAL_ALTITUDE, Math.min(MAX_AERIAL_ALTITUDE, value)) : 6.0;
	}

	/**
	 * Profile minimum clamped to 2..16, 4 if non-finite.
	 */
	private static double minimumCombatAltitude(MobPowerCaster caster, MobFlightRuntime runtime) {
		double value = runtime.profile().minimumCombatAltitude(caster, runtime);
		if (!Double.isFinite(value)) {
			value = MIN_AERIAL_ALTITUDE;
		}
		return Math.max(2.0, Math.min(MAX_AERIAL_ALTITUDE, value));
	}

	/**
	 * Profile maximum clamped between the minimum and 24, 16 if non-finite.
	 */
	private static double maximumCombatAltitude(MobPowerCaster caster, MobFlightRuntime runtime) {
		double minimum = minimumCombatAltitude(caster, runtime);
		double value = runtime.profile().maximumCombatAltitude(caster, runtime);
		if (!Double.isFinite(value)) {
			value = MAX_AERIAL_ALTITUDE;
		}
		return Math.max(minimum, Math.min(MAX_AERIAL_ALTITUDE + 8.0, value));
	}

	/**
	 * When an ability locks aim the current aim direction is stored unchanged; otherwise the aim
	 * turns toward the target through MobAimController.track and the resulting direction is
	 * stored.
	 */
	private static void trackAim(MobPowerCaster caster, MobFlightRuntime runtime, class_1309 target) {
		if (caster == null || target == null || !target.method_5805()) {
			return;
		}
		if (MobCombatDirector.activeAbilityLocksAim(caster.mob(), target)) {
			runtime.rememberTarget(target, caster.aimDirection());
			return;
		}
		MobAimController.Angles next = MobAimController.track(caster.mob(), target, 8.0);
		runtime.rememberTarget(target, MobAimController.direction(next));
	}

	/**
	 * Does nothing for the same phase; otherwise transitions, then informs the profile and
	 * broadcasts the visual, in that order.
	 */
	private static void changePhase(MobPowerCaster caster, MobFlightRuntime runtime,
			FlightPhase next) {
		FlightPhase previous = runtime.phase();
		if (previous == next) {
			return;
		}
		runtime.transitionTo(next);
		runtime.profile().onPhaseChanged(caster, runtime, previous, next);
		runtime.profile().broadcastFlightVisual(caster, next);
	}

	/**
	 * Always records the mode. Repeating the current mode does nothing more while airborne, but
	 * from GROUNDED or GROUND_LOCKOUT it still applies the mode's phase, which is how beginTakeoff
	 * reaches the TAKEOFF phase. A null mode means GROUNDED.
	 */
	private static void enterMode(MobPowerCaster caster, MobFlightRuntime runtime,
			MobFlightDirective.Mode next) {
		if (next == null) {
			next = MobFlightDirective.Mode.GROUNDED;
		}
		MobFlightDirective.Mode previous = runtime.mode();
		runtime.transitionMode(next);
		if (previous == next && runtime.phase() != FlightPhase.GROUNDED
				&& runtime.phase() != FlightPhase.GROUND_LOCKOUT) {
			return;
		}
		FlightPhase phase = phaseFor(next);
		if (runtime.phase() != phase) {
			changePhase(caster, runtime, phase);
		}
		else {
			// The mode changed within the same phase; refresh the flight visual anyway.
			runtime.profile().broadcastFlightVisual(caster, phase);
		}
	}

	/**
	 * ASCEND shares the TAKEOFF phase and RECOVER shares ATTACK_HOVER with ORBIT; the phase
	 * decides through isFreeHoverPhase whether flight costs energy.
	 */
	private static FlightPhase phaseFor(MobFlightDirective.Mode mode) {
		return switch (mode == null ? MobFlightDirective.Mode.GROUNDED : mode) {
			case TAKEOFF, ASCEND -> FlightPhase.TAKEOFF;
			case IDLE_HOVER -> FlightPhase.IDLE_HOVER;
			case INTERCEPT, STRAFE, CONTACT_PASS -> FlightPhase.ATTACK_RUN;
			case ORBIT -> FlightPhase.ATTACK_HOVER;
			case DIVE -> FlightPhase.DIVE;
			case RECOVER -> FlightPhase.ATTACK_HOVER;
			case LAND -> FlightPhase.LANDING;
			case GROUNDED -> FlightPhase.GROUNDED;
		};
	}

	private static boolean isFreeHoverPhase(FlightPhase phase) {
		return phase == FlightPhase.PREP_HOVER || phase == FlightPhase.ATTACK_HOVER
				|| phase == FlightPhase.IDLE_HOVER;
	}

	/**
	 * Null, GROUNDED and LAND directives do not ask for powered flight.
	 */
	private static boolean requestsPoweredFlight(MobFlightDirective directive) {
		if (directive == null) {
			return false;
		}
		return directive.mode() != MobFlightDirective.Mode.GROUNDED
				&& directive.mode() != MobFlightDirective.Mode.LAND;
	}

	/**
	 * Falls back to a grounded directive without a live same-world target or when the director
	 * returns null.
	 */
	private static MobFlightDirective directiveFor(class_1308 mob, class_1309 target) {
		if (target == null || !target.method_5805() || target.method_37908() != mob.method_37908()) {
			return MobFlightDirective.grounded();
		}
		MobFlightDirective directive = MobCombatDirector.flightDirective(mob, target);
		return directive == null ? MobFlightDirective.grounded() : directive;
	}

	/**
	 * Rebuilds the directive with the profile's combat range and altitude where finite, clamped to
	 * the profile band whose minimum is at least 2. A profile dive while airborne becomes DIVE
	 * with enough height, else ASCEND toward a point straight above the mob at target height plus
	 * altitude, with contact disabled. A requested DIVE without a profile dive becomes
	 * CONTACT_PASS if allowed, else STRAFE.
	 */
	private static MobFlightDirective adaptDirective(MobFlightDirective directive,
			MobPowerCaster caster, MobFlightRuntime runtime, class_1309 target) {
		if (directive == null || runtime == null) {
			return MobFlightDirective.grounded();
		}
		if (directive.mode() == MobFlightDirective.Mode.GROUNDED
				|| directive.mode() == MobFlightDirective.Mode.LAND
				|| target == null) {
			return directive;
		}

		MobFlightProfile profile = runtime.profile();
		// The profile's combat range and altitude take precedence; the directive's
		// values are the fallback.
		double range = profile.preferredCombatRange(caster, runtime);
		if (!Double.isFinite(range) || range <= 0.0) {
			range = directive.preferredRange();
		}
		double minimumAltitude = profile.minimumCombatAltitude(caster, runtime);
		double maximumAltitude = profile.maximumCombatAltitude(caster, runtime);
		minimumAltitude = Double.isFinite(minimumAltitude) ? Math.max(2.0, minimumAltitude) : MIN_AERIAL_ALTITUDE;
		maximumAltitude = Double.isFinite(maximumAltitude)
				? Math.max(minimumAltitude, maximumAltitude) : MAX_AERIAL_ALTITUDE;
		double altitude = profile.preferredCombatAltitude(caster, runtime);
		if (!Double.isFinite(altitude)) {
			altitude = directive.preferredAltitude();
		}
		altitude = Math.max(minimumAltitude, Math.min(maximumAltitude, altitude));
		MobFlightDirective.Mode mode = directive.mode();
		class_243 focus = directive.focus();
		boolean allowContact = directive.allowContactPass();

		boolean profileDive = runtime.isAirborne() && profile.shouldDive(caster, runtime, target);
		// A profile-requested dive climbs first until it has the dive height.
		if (profileDive) {
			MobFlightDirective dive = new MobFlightDirective(
					MobFlightDirective.Mode.DIVE,
					target.method_5829().method_1005(),
					range,
					altitude,
					false);
			mode = hasDiveSetup(caster.mob(), target, dive)
					? MobFlightDirective.Mode.DIVE : MobFlightDirective.Mode.ASCEND;
			focus = mode == MobFlightDirective.Mode.ASCEND
					? new class_243(caster.mob().method_23317(),
					target.method_23320() + altitude, caster.mob().method_23321())
					: target.method_5829().method_1005();
			allowContact = false;
		}
		else if (mode == MobFlightDirective.Mode.DIVE) {
			mode = allowContact && profile.shouldUseAttackRun(caster, runtime, target)
					? MobFlightDirective.Mode.CONTACT_PASS : MobFlightDirective.Mode.STRAFE;
		}

		return new MobFlightDirective(mode, focus, Math.max(0.0, range), altitude, allowContact);
	}

	private static boolean isNativeBurst(MobFlightRuntime runtime) {
		return runtime != null && runtime.nativeLocomotion()
				&& runtime.spec() != null
				&& runtime.spec().flightCapability() == MobAbilitySpec.FlightCapability.BURST;
	}

	/**
	 * A null spec or NONE capability counts as POWERED, matching select.
	 */
	private static MobAbilitySpec.FlightCapability flightCapability(MobAbilitySpec spec) {
		if (spec == null || spec.flightCapability() == MobAbilitySpec.FlightCapability.NONE) {
			return MobAbilitySpec.FlightCapability.POWERED;
		}
		return spec.flightCapability();
	}

	/**
	 * New runtime for the selected profile that captures position, gravity flag and pose; an even
	 * method_5628 circles on side 1, an odd one on side -1.
	 */
	private static MobFlightRuntime create(FlightSelection selection, MobPowerCaster caster,
			boolean burst) {
		class_1308 mob = caster.mob();
		MobFlightRuntime runtime = new MobFlightRuntime(selection.profile(), selection.spec(),
				validTarget(mob), selection.profile().isNativeFlyer(mob));
		runtime.observeMobPosition(mob.method_19538());
		runtime.captureNoGravity(mob.method_5740());
		runtime.capturePose(mob.method_18376());
		runtime.setOrbitSide((mob.method_5628() & 1) == 0 ? 1 : -1);
		runtime.setPoweredFlight(burst);
		return runtime;
	}

	/**
	 * The first spec whose adapter supports flight, supplies a profile and is POWERED (NONE
	 * counting as POWERED) wins at once; otherwise the last BURST spec found; otherwise a passive
	 * flight adapter. Returns null when none applies.
	 */
	private static FlightSelection select(MobPowerCaster caster, Power power) {
		if (caster == null || power == null) {
			return null;
		}

		FlightSelection burst = null;
		for (MobAbilitySpec spec : MobPowerBehaviorRegistry.specs(power)) {
			MobPowerAbilityAdapter adapter = spec.adapter();
			if (!adapter.supportsFlight(caster, spec)) {
				continue;
			}
			MobAbilitySpec.FlightCapability capability = spec.flightCapability();
			if (capability == MobAbilitySpec.FlightCapability.NONE) {
				capability = MobAbilitySpec.FlightCapability.POWERED;
			}
			MobFlightProfile profile = adapter.mobFlightProfile(caster, spec);
			if (profile == null) {
				continue;
			}
			FlightSelection selected = new FlightSelection(spec, adapter, profile, capability);
			if (capability == MobAbilitySpec.FlightCapability.POWERED) {
				return selected;
			}
			burst = selected;
		}
		if (burst != null) {
			return burst;
		}

		// Passive flight applies only when exactly one of the two flight passives is present.
		boolean ordinary = PassiveAccess.hasRuntime(caster.entity(), PassiveRegistry.FLIGHT);
		boolean storm = PassiveAccess.hasRuntime(caster.entity(), PassiveRegistry.STORM_FLIGHT);
		if (ordinary ^ storm) {
			MobAbilitySpec spec = PassiveMobFlightAdapter.spec(power, storm);
			MobFlightProfile profile = PassiveMobFlightAdapter.profile(storm);
			return new FlightSelection(spec, PassiveMobFlightAdapter.INSTANCE, profile,
					MobAbilitySpec.FlightCapability.POWERED);
		}
		return null;
	}

	/**
	 * Restores the captured gravity flag, or sets false when none was captured, and the captured
	 * pose for non-native runtimes.
	 */
	private static void restoreMovementFlags(class_1308 mob, MobFlightRuntime runtime) {
		if (runtime.savedNoGravityKnown()) {
			mob.method_5875(runtime.savedNoGravity());
		} else {
			mob.method_5875(false);
		}
		if (!runtime.nativeLocomotion() && runtime.savedPose() != null
				&& mob.method_18376() != runtime.savedPose()) {
			mob.method_18380(runtime.savedPose());
			mob.method_18382();
		}
	}

	/**
	 * Returns the mob's method_5968 target only when it is alive and in the same world, else null.
	 */
	private static class_1309 validTarget(class_1308 mob) {
		class_1309 target = mob == null ? null : mob.method_5968();
		return target != null && target.method_5805() && target.method_37908() == mob.method_37908()
				? target : null;
	}

	/**
	 * Null or any non-finite component counts as not finite.
	 */
	private static boolean finite(class_243 value) {
		return value != null && Double.isFinite(value.field_1352) && Double.isFinite(value.field_1351)
				&& Double.isFinite(value.field_1350);
	}

	/**
	 * Result of select: the spec, adapter and profile to fly with, plus the resolved capability.
	 */
	private record FlightSelection(MobAbilitySpec spec, MobPowerAbilityAdapter adapter,
			MobFlightProfile profile, MobAbilitySpec.FlightCapability capability) {
	}

	/**
	 * A scored waypoint and the orbit side it was generated for; the highest score wins.
	 */
	private record WaypointCandidate(class_243 point, int side, double score) {
	}
}
