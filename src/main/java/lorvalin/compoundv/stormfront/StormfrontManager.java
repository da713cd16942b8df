/*
 * Runs the server side of the Stormfront power for both player and mob casters, keeping one
 * StormState per entity UUID in STATES. Players feed key input through setInput and are advanced
 * by tick(class_3222), which runs flight through FlightManager with STORMFRONT_FLIGHT_PROFILE,
 * then the charge-or-tap strike, then the held lightning stream with its tether, then energy
 * recharge and client updates. Mob casters go through canStart, start and tick(PowerCaster, int)
 * with a MobCast and pay from the mob resource pool, while MOB_FLIGHT_PROFILE supplies their
 * flight tuning. Conductive chains hop between entities and conductive blocks: stream chains
 * resolve inside the call, while strike chains are queued in PENDING_CHAIN_HOPS and drained on
 * END_WORLD_TICK, which register hooks up along with disconnect and server-stop cleanup.
 */
package lorvalin.compoundv.stormfront;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.flight.FlightManager;
import lorvalin.compoundv.flight.FlightPhase;
import lorvalin.compoundv.flight.FlightProfile;
import lorvalin.compoundv.flight.FlightState;
import lorvalin.compoundv.flight.FlightVisualMode;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobFlightProfile;
import lorvalin.compoundv.power.mob.MobFlightRuntime;
import lorvalin.compoundv.power.mob.MobResourceAccess;
import lorvalin.compoundv.power.mob.MobVSystemManager;
import lorvalin.compoundv.power.type.SuperSpeedPower;
import lorvalin.compoundv.sound.SpatialAbilityAudio;
import lorvalin.compoundv.strength.CopiedStrengthAbilityMechanics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_1452;
import net.minecraft.class_1538;
import net.minecraft.class_1548;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

public final class StormfrontManager {

	/**
	 * tickEnergy adds recharge only once world time is at least this many ticks past
	 * lastEnergyUseTick, so any spend pauses regeneration for two seconds at the 20 ticks per
	 * second the per-second rates below assume.
	 */
	private static final int ENERGY_RECHARGE_DELAY_TICKS = 40;
	private static final double RAIN_RECHARGE_MULTIPLIER = 1.5D;
	/**
	 * Both flight profiles refuse to start flight below this much energy unless the caster has
	 * unlimited energy; flight already under way is paid per tick instead.
	 */
	private static final double FLIGHT_MINIMUM_START_ENERGY = 10.0D;
	/**
	 * fireStrike draws TAP_MIN_BOLTS + nextInt(TAP_MAX_BOLTS) bolts, giving 1 to 5, and
	 * boltScaleForCount compares the count against these same two bounds.
	 */
	private static final int TAP_MIN_BOLTS = 1;
	private static final int TAP_MAX_BOLTS = 5;
	/**
	 * Entity boxes are grown by this much before the ray test, so a ray passing within 1.5 blocks
	 * of a box still counts as a hit.
	 */
	private static final double STRIKE_AIM_ASSIST_RADIUS = 1.5D;
	/**
	 * Once a tether runs to completion, streamRecoveryUntil is set this far ahead, and
	 * beginLightningHold and tickLightningHold refuse or end the hold until it passes.
	 */
	private static final int STREAM_RECOVERY_TICKS = 20;
	/**
	 * tickTether counts tetherTicks up to this value and then throws the held targets away; the
	 * damage and visual counters below cycle inside that window.
	 */
	private static final int TETHER_DURATION_TICKS = 40;
	private static final int TETHER_VISUAL_INTERVAL_TICKS = 3;
	private static final int TETHER_DAMAGE_INTERVAL_TICKS = 10;
	private static final int HOLD_SOUND_INTERVAL_TICKS = 8;
	/**
	 * findStreamTargets keeps at most this many targets, choosing the nearest to the caster.
	 */
	private static final int MAX_TETHER_TARGETS = 3;
	private static final double TETHER_HOLD_DISTANCE = 5.0D;
	/**
	 * Half width of the stream cone at its far end; the cone narrows linearly towards the hand,
	 * and the same value pads the entity search box sideways.
	 */
	private static final double STREAM_END_HALF_WIDTH = 2.5D;
	private static final double TETHER_KNOCKBACK = 2.25D;
	private static final double TETHER_SHOCKWAVE_RADIUS = 4.0D;
	/**
	 * Radius around a chain point in which nearestConductiveEntityTarget looks for the next living
	 * target; it is tested as a box first, then as a sphere.
	 */
	private static final double CONDUCTIVE_ENTITY_REDIRECT_RANGE = 9.0D;
	/**
	 * conductiveArcScale returns 4.0 * 0.95^hop, so hop 0 draws at 4.0, hop 2 at about 3.61 and
	 * hop 10 at about 2.39.
	 */
	private static final float CONDUCTIVE_ARC_BASE_VISUAL_SCALE = 4.0F;
	private static final float CONDUCTIVE_ARC_DECAY = 0.95F;
	/**
	 * Number of independent chain branches a conductive stream hit splits into, each given an
	 * equal share of maximumChains.
	 */
	private static final int HOLD_REDIRECT_BRANCHES = 3;
	/**
	 * Ground-lightning damage below a hovering caster is dealt at most once per this many ticks;
	 * mobs key it on world time modulo, players on a per-state next tick.
	 */
	private static final int HOVER_GROUND_LIGHTNING_DAMAGE_INTERVAL_TICKS = 20;
	private static final double HOVER_GROUND_LIGHTNING_RADIUS = 2.75D;
	private static final int ENERGY_FAIL_SOUND_COOLDOWN_TICKS = 10;
	/**
	 * tickStrike plays the charge sound when strikeChargeTicks equals each of these, so
	 * chargeSoundStage reaches 3 at tick 39 and sendChargeProgress shows a full bar from then on.
	 */
	private static final int CHARGE_SOUND_FIRST_TICK = 1;
	private static final int CHARGE_SOUND_SECOND_TICK = 20;
	private static final int CHARGE_SOUND_THIRD_TICK = 39;
	/**
	 * After a charged strike fires while the key stays held, counting resumes only after this gap,
	 * so holding repeats charged strikes every CHARGED_REPEAT_DELAY_TICKS + lightningChargeTicks -
	 * 1 ticks.
	 */
	private static final int CHARGED_REPEAT_DELAY_TICKS = 6;

	/**
	 * Casts a mob can request: INVOKE_RAIN finishes inside start, while the other three open a
	 * session that tick(PowerCaster, int) advances.
	 */
	public enum MobCast {
		TAP_STRIKE,
		CHARGED_STRIKE,
		LIGHTNING_HOLD,
		INVOKE_RAIN
	}

	/**
	 * One state per entity UUID, shared by players and mobs and created on demand by state();
	 * player entries are dropped on disconnect, mob entries in stop(PowerCaster).
	 */
	private static final Map<UUID, StormState> STATES = new ConcurrentHashMap<>();
	/**
	 * Strike-chain hops waiting for their due tick; continueChain drops new hops once
	 * MAX_PENDING_CHAIN_HOPS are queued, and tickPendingChainHops removes each hop as soon as it
	 * becomes due in its own world.
	 */
	private static final List<PendingChainHop> PENDING_CHAIN_HOPS = new ArrayList<>();
	private static final int MAX_PENDING_CHAIN_HOPS = 2048;
	/**
	 * Delay given to every non-continuous ChainContext, so each strike-chain hop runs one world
	 * tick after the one before it.
	 */
	private static final int CHAIN_HOP_DELAY_TICKS = 1;

	private StormfrontManager() {}

	/**
	 * Must run once at startup: without it, disconnecting players keep their tether targets
	 * without gravity, queued chain hops never run and the queue keeps references to worlds after
	 * the server stops.
	 */
	public static void register() {
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			// The state is removed before the tether is released, and releaseTether still works on
			// the removed object because it only needs that state and the handler's entity.
			StormState state = STATES.remove(handler.field_14140.method_5667());
			if (state != null) {
				releaseTether(handler.field_14140, state, false);
			}
		});
		ServerTickEvents.END_WORLD_TICK.register(StormfrontManager::tickPendingChainHops);
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> PENDING_CHAIN_HOPS.clear());
	}

	/**
	 * Checks a mob cast without touching state beyond creating it; start calls this again first,
	 * so callers may skip it.
	 */
	public static boolean canStart(PowerCaster caster, MobCast cast) {
		if (caster == null || cast == null || !caster.alive() || !caster.has(ModPowers.STORMFRONT)) {
			return false;
		}
		StormState state = state(caster.entity());
		if (cast == MobCast.INVOKE_RAIN) {
			// Rain needs both world checks method_8419 and method_8546 to be false and the
			// per-caster weather cooldown to have passed; it ignores any running session.
			return !caster.world().method_8419()
					&& !caster.world().method_8546()
					&& caster.world().method_8510() >= state.nextWeatherAllowedTick;
		}
		// Other casts need no session already open, no player-style flight flags on this state,
		// and for LIGHTNING_HOLD a positive hold cost in the config.
		return !state.mobSession
				&& !state.mobActive
				&& !isPlayerFlightState(state)
				&& (cast != MobCast.LIGHTNING_HOLD || StormfrontConfig.current().holdEnergyPerSecond > 0.0D);
	}

	public static boolean start(PowerCaster caster, MobCast cast) {
		if (!canStart(caster, cast)) {
			return false;
		}
		StormState state = state(caster.entity());
		if (cast == MobCast.INVOKE_RAIN) {
			return invokeRain(caster);
		}
		// mobSession marks the state as mob-driven, which makes fireStrike and fireStream use the
		// locked target and the pulse rules; mobActive is what tick keeps returning while the cast
		// runs.
		state.mobSession = true;
		state.mobActive = true;
		state.mobCast = cast;
		state.mobAge = 0;
		state.mobDirection = caster.aimDirection();
		state.mobTargetUuid = caster.lockedTargetUuid();
		return true;
	}

	/**
	 * Advances one mob cast step; the caller supplies age and stops calling once this returns
	 * false, because the state then stays in a session with mobActive false and canStart refuses
	 * new casts until stop clears it.
	 */
	public static boolean tick(PowerCaster caster, int age) {
		if (caster == null) {
			return false;
		}
		StormState state = STATES.get(caster.uuid());
		// Any missing or finished session, a caster that is no longer alive or a caster without
		// STORMFRONT drops the whole state through stop, including any tether.
		if (state == null || !state.mobSession || !state.mobActive || !caster.alive() || !caster.has(ModPowers.STORMFRONT)) {
			stop(caster);
			return false;
		}
		state.mobAge = age;
		state.mobDirection = caster.aimDirection();
		StormfrontConfig config = StormfrontConfig.current();
		// A tap fires on the first step with age 1 or more and then ends the cast whether or not
		// the energy could be paid.
		if (state.mobCast == MobCast.TAP_STRIKE && age >= 1) {
			if (spendMobEnergy(caster, config.tapEnergyCost)) {
				fireStrike(caster.entity(), state, false);
			}
			state.mobActive = false;
		} else if (state.mobCast == MobCast.CHARGED_STRIKE) {
			// A charged cast waits lightningChargeTicks, clamped to at least 1, then fires once;
			// an unpaid cost ends the cast with no strike.
			if (age >= Math.max(1, config.lightningChargeTicks)) {
				if (spendMobEnergy(caster, config.chargedLightningEnergyCost)) {
					fireStrike(caster.entity(), state, true);
				}
				state.mobActive = false;
			}
		} else if (state.mobCast == MobCast.LIGHTNING_HOLD) {
			// The hold lasts at most 60 steps and pays holdEnergyPerSecond / 20 per step, for
			// example 0.5 per step at 10 per second; the first unpaid step ends it.
			if (age >= 60 || !spendMobEnergy(caster, config.holdEnergyPerSecond / 20.0D)) {
				state.mobActive = false;
			} else {
				fireStream(caster.entity(), state);
			}
		}
		return state.mobActive;
	}

	/**
	 * Mob-only weather call: casters that are not class_1308 get false, and unlike the player
	 * version it always passes two true flags to method_27910 rather than rolling the last one.
	 */
	public static boolean invokeRain(PowerCaster caster) {
		if (caster == null || !(caster.entity() instanceof class_1308 mob) || !caster.has(ModPowers.STORMFRONT)) {
			return false;
		}
		class_3218 world = caster.world();
		StormState state = state(caster.entity());
		long now = world.method_8510();
		StormfrontConfig config = StormfrontConfig.current();
		if (world.method_8419() || world.method_8546() || now < state.nextWeatherAllowedTick) {
			return false;
		}
		world.method_27910(0, config.weatherDurationTicks, true, true);
		// The cooldown is written before any visuals, so a failure later in this method cannot let
		// the cast repeat at once.
		state.nextWeatherAllowedTick = now + config.weatherCooldownTicks;
		// The bolts rise from 0.15 above the caster's position to weatherBoltHeight above that
		// point.
		class_243 origin = mob.method_19538().method_1031(0.0D, 0.15D, 0.0D);
		class_243 sky = origin.method_1031(0.0D, config.weatherBoltHeight, 0.0D);
		// Five bolts at scale 2.25 along the column plus two thinner ones whose ends are offset by
		// 0.18 in opposite directions, so they lean across the main bundle.
		List<ArcSegment> arcs = boltBurst(mob, origin, sky, 5, 2.25F);
		arcs.addAll(boltBurst(mob, origin.method_1031(0.18D, 0.0D, 0.0D), sky.method_1031(-0.18D, 0.0D, 0.0D), 2, 1.45F));
		StormfrontNetworking.broadcastMobArc(world, mob.method_5628(), arcs, false);
		spawnLightning(world, origin, true);
		world.method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350, class_3417.field_14865, class_3419.field_15248, 1.0F, 0.85F);
		world.method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350, class_3417.field_14956, class_3419.field_15248, 1.0F, 0.8F);
		// Adds a positional sound audible out to 112 blocks on top of the two world sounds played
		// just before.
		SpatialAbilityAudio.point(world, origin, class_3417.field_14865, class_3419.field_15248, 1.15F, 0.82F, 112.0D);
		return true;
	}

	public static boolean isActive(PowerCaster caster) {
		// A state that exists but has only finished its cast (mobActive false) reports inactive.
		StormState state = caster == null ? null : STATES.get(caster.uuid());
		return state != null && state.mobSession && state.mobActive;
	}

	public static MobFlightProfile mobFlightProfile() {
		return MOB_FLIGHT_PROFILE;
	}

	/**
	 * Mob flight tuning: hover height, speed and climb come from StormfrontConfig, while the
	 * combat ranges, altitudes, sortie length and speed ratios are fixed numbers here.
	 */
	private static final MobFlightProfile MOB_FLIGHT_PROFILE = new MobFlightProfile() {
		@Override
		public boolean canStartFlight(MobPowerCaster caster, MobAbilitySpec spec) {
			// Flight needs the STORM_FLIGHT passive and either unlimited energy or at least
			// FLIGHT_MINIMUM_START_ENERGY in the mob's STORMFRONT resource pool.
			return caster != null
					&& caster.has(ModPowers.STORMFRONT)
					&& PassiveAccess.hasForPower(caster.entity(), PassiveRegistry.STORM_FLIGHT, ModPowers.STORMFRONT)
					&& (EnergyModifiers.hasUnlimitedEnergy(caster.entity())
							|| MobResourceAccess.get(caster.mob(), ModPowers.STORMFRONT) >= FLIGHT_MINIMUM_START_ENERGY);
		}

		@Override
		public double hoverHeight(MobPowerCaster caster, MobFlightRuntime runtime) {
			return StormfrontConfig.current().hoverHeight;
		}

		@Override
		public double maximumFlightSpeed(MobPowerCaster caster, MobFlightRuntime runtime) {
			return StormfrontConfig.current().maximumFlightSpeed;
		}

		@Override
		public double takeoffUpwardAcceleration(MobPowerCaster caster, MobFlightRuntime runtime) {
			return StormfrontConfig.current().flightUpwardAcceleration;
		}

		@Override
		public double preferredCombatRange(MobPowerCaster caster, MobFlightRuntime runtime) {
			return 11.0D;
		}

		@Override
		public double preferredCombatAltitude(MobPowerCaster caster, MobFlightRuntime runtime) {
			return 7.0D;
		}

		@Override
		public double minimumCombatAltitude(MobPowerCaster caster, MobFlightRuntime runtime) {
			return 5.0D;
		}

		@Override
		public double maximumCombatAltitude(MobPowerCaster caster, MobFlightRuntime runtime) {
			return 10.0D;
		}

		@Override
		public int maximumSortieTicks(MobPowerCaster caster, MobFlightRuntime runtime) {
			return 220;
		}

		@Override
		public double orbitSpeedRatio(MobPowerCaster caster, MobFlightRuntime runtime) {
			return 0.58D;
		}

		@Override
		public double strafeSpeedRatio(MobPowerCaster caster, MobFlightRuntime runtime) {
			return 0.72D;
		}

		@Override
		public boolean spendFlightEnergy(MobPowerCaster caster, MobFlightRuntime runtime, FlightPhase phase) {
			if (caster == null) {
				return false;
			}
			StormfrontConfig config = StormfrontConfig.current();
			// Per-second flight rates are divided by 20 to give a per-tick cost; phases not listed
			// cost nothing, and spendMobEnergy still returns the pool's answer for a zero cost.
			double perTick = switch (phase) {
			case TAKEOFF -> config.risingEnergyPerSecond / 20.0D;
			case PREP_HOVER, ATTACK_HOVER, IDLE_HOVER -> config.hoverEnergyPerSecond / 20.0D;
			case ATTACK_RUN, DIVE, REBOUND -> config.flightEnergyPerSecond / 20.0D;
			default -> 0.0D;
			};
			return spendMobEnergy(caster, perTick);
		}

		// Returning false here and in shouldUseAttackRun means the profile itself never asks for a
		// dive or an attack run.
		@Override
		public boolean shouldDive(MobPowerCaster caster, MobFlightRuntime runtime, class_1309 target) {
			return false;
		}

		@Override
		public boolean shouldUseAttackRun(MobPowerCaster caster, MobFlightRuntime runtime, class_1309 target) {
			return false;
		}

		@Override
		public boolean onFlightContact(MobPowerCaster caster, MobFlightRuntime runtime, class_1309 target, FlightPhase phase) {
			// Contacts count only in ATTACK_RUN or DIVE; in any other phase the contact is
			// reported as no impact.
			if (phase != FlightPhase.ATTACK_RUN && phase != FlightPhase.DIVE) {
				return false;
			}
			return performMobFlightImpact(caster, target);
		}

		@Override
		public void onFlightTick(MobPowerCaster caster, MobFlightRuntime runtime) {
			if (caster != null) {
				tickMobFlightEffects(caster, runtime);
			}
		}

		@Override
		public void broadcastFlightVisual(MobPowerCaster caster, FlightPhase phase) {
			if (caster == null) {
				return;
			}
			// Mode codes sent to clients: 0 for climbing phases, 1 for hover-like phases, 2 for
			// attack run and sprint, 3 for dive and -1 to clear; the player profile adds 4 for
			// held forward sprint.
			int mode = switch (phase) {
			case TAKEOFF, REBOUND, RISING -> 0;
			case PREP_HOVER, ATTACK_HOVER, IDLE_HOVER, LANDING, HOVER -> 1;
			case ATTACK_RUN, SPRINT -> 2;
			case DIVE -> 3;
			default -> -1;
			};
			StormfrontNetworking.broadcastFlight(caster.entity(), mode);
		}

		@Override
		public void clearFlightVisual(MobPowerCaster caster) {
			if (caster != null) {
				StormfrontNetworking.broadcastFlight(caster.entity(), -1);
			}
		}
	};

	/**
	 * Per-tick flight extras for class_1308 casters: a shockwave every 10 world ticks during
	 * ATTACK_RUN, and ground lightning every HOVER_GROUND_LIGHTNING_DAMAGE_INTERVAL_TICKS while
	 * hovering close enough to the ground.
	 */
	public static void tickMobFlightEffects(PowerCaster caster, MobFlightRuntime runtime) {
		if (caster == null || runtime == null || !(caster.entity() instanceof class_1308 mob)) {
			return;
		}
		long now = caster.world().method_8510();
		StormfrontConfig config = StormfrontConfig.current();
		if (runtime.phase() == FlightPhase.ATTACK_RUN && now % 10L == 0L) {
			class_243 center = mob.method_19538().method_1031(0.0D, mob.method_17682() * 0.55D, 0.0D);
			StormfrontNetworking.broadcastFlightShockwave(caster.world(), center, caster.aimDirection().method_22882(), 3.4D);
		}
		boolean hovering = runtime.phase() == FlightPhase.PREP_HOVER || runtime.phase() == FlightPhase.ATTACK_HOVER
				|| runtime.phase() == FlightPhase.IDLE_HOVER || runtime.phase() == FlightPhase.HOVER;
		// Keyed on world time modulo 20, so every hovering mob pulses on the same tick, unlike
		// players whose next pulse is stored per state.
		if (hovering && now % HOVER_GROUND_LIGHTNING_DAMAGE_INTERVAL_TICKS == 0L) {
			// With hoverHeight 3 the arcs reach 5 blocks down, and the ground probe looks 6 blocks
			// so that a result beyond 5 can be told apart and skipped.
			double groundArcDistance = config.hoverHeight + 2.0D;
			double groundDistance = FlightManager.distanceToGround(mob, groundArcDistance + 1.0D);
			if (groundDistance > groundArcDistance) {
				return;
			}
			// The damage box reaches one block past the ground, clamped to between 1 and the arc
			// reach; for example a ground distance of 2.4 gives a height of 3.4.
			double height = Math.max(1.0D, Math.min(groundDistance + 1.0D, groundArcDistance));
			// Area below the hovering mob, stretched down towards the ground
			class_238 area = mob.method_5829()
					.method_1009(HOVER_GROUND_LIGHTNING_RADIUS, 0.0D, HOVER_GROUND_LIGHTNING_RADIUS)
					.method_1012(0.0D, -height, 0.0D);
			// The caster itself is inside the box, so it is skipped by identity below.
			for (class_1309 target : caster.world().method_8390(class_1309.class, area, class_1309::method_5805)) {
				if (target == mob) {
					continue;
				}
				target.method_5643(ModDamageTypes.source(caster.world(), ModDamageTypes.STORMFRONT_LIGHTNING, mob), (float) config.hoverLightningDamage);
			}
		}
	}

	/**
	 * A mob flight contact becomes a landing slam at the target's position, with no ground ring
	 * and paid from the mob pool; if the slam cannot be paid, no shockwave is sent and false is
	 * returned.
	 */
	public static boolean performMobFlightImpact(MobPowerCaster caster, class_1309 target) {
		if (caster == null || target == null || !target.method_5805() || target == caster.entity()) {
			return false;
		}
		StormfrontConfig config = StormfrontConfig.current();
		float scale = 1.0F;
		// scale stays 1.0, so the slam uses landingSlamDamage and landingSlamRadius unscaled and
		// the shockwave below gets the same radius.
		if (!performFlightLandingSlam(caster.mob(), target.method_19538(), scale, false, true)) {
			return false;
		}
		StormfrontNetworking.broadcastFlightShockwave(caster.world(), target.method_19538(),
				caster.aimDirection().method_22882(), config.landingSlamRadius * scale);
		return true;
	}

	/**
	 * Player casters are sent to stop(class_3222), which keeps their state entry; any other caster
	 * loses its entry so that the next cast starts from a fresh StormState.
	 */
	public static void stop(PowerCaster caster) {
		if (caster == null) {
			return;
		}
		if (caster.entity() instanceof class_3222 player) {
			stop(player);
			return;
		}
		StormState state = STATES.remove(caster.uuid());
		if (state != null) {
			// The tether is released before the entry is forgotten so that held targets get their
			// stored gravity flag back.
			releaseTether(caster.entity(), state, false);
			state.mobActive = false;
			state.mobSession = false;
		}
	}

	/**
	 * Applies one input snapshot: active is the strike key, and the movement flags are stored for
	 * FlightManager only when the caster has the flight passive.
	 */
	public static void setInput(class_3222 player, boolean active, boolean jump, boolean sneak, boolean sprint, boolean sprintHeld, boolean forward, boolean jumpStartedOnGround) {
		if (!hasLightningStrike(player)) {
			return;
		}
		StormState state = state(player);
		// If StormfrontGrabManager takes this press, any charge in progress is dropped and none of
		// the inputs below are recorded.
		if (active && StormfrontGrabManager.consumeExistingAbilityPress(player, 1)) {
			cancelStrike(state);
			return;
		}
		if (PassiveAccess.hasForPower(player, PassiveRegistry.STORM_FLIGHT, ModPowers.STORMFRONT)) {
			// A jump counts as pressed only on the false-to-true edge, and
			// currentJumpStartedOnGround keeps the ground flag of that press until jump is
			// released.
			boolean jumpPressed = jump && !state.jump;
			if (jumpPressed) {
				state.currentJumpStartedOnGround = jumpStartedOnGround;
			} else if (!jump) {
				state.currentJumpStartedOnGround = false;
			}
			state.jump = jump;
			state.sneak = sneak;
			state.sprint = sprint;
			state.sprintHeld = sprintHeld;
			state.forward = forward;
		} else {
			state.sprint = false;
			state.sneak = false;
			state.jump = false;
			state.forward = false;
			state.sprintHeld = false;
			state.currentJumpStartedOnGround = false;
		}
		long worldTime = player.method_37908().method_8510();
		// Letting go of the key goes through releaseStrike, which fires a tap only if the charge
		// was started and had not reached full charge.
		if (!active) {
			releaseStrike(player, state, worldTime);
			return;
		}
		if (!canUse(player)) {
			cancelStrike(state);
			return;
		}
		// A press during the strike cooldown does not start charging, and a charge already running
		// is left as it is.
		if (!state.attacking && worldTime >= state.nextStrikeAllowedTick) {
			state.attacking = true;
			state.strikeChargeTicks = 0;
			state.chargeSoundStage = 0;
		}
	}

	/**
	 * Does nothing for an entity that has never had a state, so no state is created just for a
	 * teleport.
	 */
	public static void recoverFlightAfterTeleport(class_3222 player) {
		StormState state = STATES.get(player.method_5667());
		if (state != null) {
			FlightManager.recoverAfterTeleport(player, state, STORMFRONT_FLIGHT_PROFILE, true);
		}
	}

	public static boolean beginLightningHold(class_3222 player) {
		if (!canUse(player)) {
			return false;
		}
		StormState state = state(player);
		// Any charge is cancelled before the recovery check, so a refused hold still drops a
		// strike in progress.
		cancelStrike(state);
		if (player.method_37908().method_8510() < state.streamRecoveryUntil) {
			return false;
		}
		state.lightningHoldActive = true;
		state.streamHeldTicks = 0;
		state.streamCooldownTicks = 0;
		state.streamFired = false;
		// setStreamPose sends the pose only when it changes, so calling this while already holding
		// sends nothing new.
		setStreamPose(player, state, true);
		return true;
	}

	public static void endLightningHold(class_3222 player) {
		StormState state = STATES.get(player.method_5667());
		if (state == null) {
			return;
		}
		state.lightningHoldActive = false;
		state.streamHeldTicks = 0;
		state.streamCooldownTicks = 0;
		state.streamFired = false;
		setStreamPose(player, state, false);
		// Held targets are dropped gently, with gravity restored and no throw, damage or
		// shockwave.
		releaseTether(player, state, false);
	}

	public static boolean activateWeatherManipulation(class_3222 player) {
		if (!canUse(player)) {
			return false;
		}
		StormState state = state(player);
		StormfrontConfig config = StormfrontConfig.current();
		long now = player.method_51469().method_8510();
		if (now < state.nextWeatherAllowedTick) {
			// Rounds the remaining time up to whole seconds with a minimum of 1: 25 ticks left
			// gives (25 + 19) / 20 = 2 seconds.
			long seconds = Math.max(1L, (state.nextWeatherAllowedTick - now + 19L) / 20L);
			player.method_7353(class_2561.method_43469("message.compoundv.stormfront.weather_cooldown", seconds), true);
			return false;
		}
		class_3218 world = player.method_51469();
		// The thunder flag passed to method_27910 is a random roll against weatherThunderChance,
		// whereas the mob version always passes true.
		boolean thundering = player.method_6051().method_43058() < config.weatherThunderChance;
		world.method_27910(0, config.weatherDurationTicks, true, thundering);
		state.nextWeatherAllowedTick = now + config.weatherCooldownTicks;

		class_243 origin = player.method_19538().method_1031(0.0D, 0.15D, 0.0D);
		class_243 sky = origin.method_1031(0.0D, config.weatherBoltHeight, 0.0D);
		List<ArcSegment> arcs = boltBurst(player, origin, sky, 5, 2.25F);
		arcs.addAll(boltBurst(player, origin.method_1031(0.18D, 0.0D, 0.0D), sky.method_1031(-0.18D, 0.0D, 0.0D), 2, 1.45F));
		StormfrontNetworking.broadcastArc(world, arcs, false);
		spawnLightning(world, origin, true);
		world.method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350, class_3417.field_14865, class_3419.field_15248, 1.0F, 0.85F);
		world.method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350, class_3417.field_14956, class_3419.field_15248, 1.0F, 0.8F);
		return true;
	}

	/**
	 * Shuts every player ability down but keeps the state entry, so energy and cooldowns survive.
	 */
	public static void stop(class_3222 player) {
		StormState state = STATES.get(player.method_5667());
		player.method_5796(false);
		// method_5875(false) is the same setter restoreTetherGravity uses to put back a stored
		// flag, here forced to false for the caster.
		player.method_5875(false);
		if (state != null) {
			if (FlightManager.isInFlightState(state)) {
				// Leaving flight through stop grants 30 ticks of fall-damage immunity, which
				// isFallDamageImmune reads through fallDamageImmuneUntil.
				state.fallDamageImmuneUntil = player.method_37908().method_8510() + 30L;
			}
			cancelStrike(state);
			state.lightningHoldActive = false;
			state.streamCooldownTicks = 0;
			state.streamHeldTicks = 0;
			state.streamFired = false;
			setStreamPose(player, state, false);
			releaseTether(player, state, false);
			state.jump = false;
			state.currentJumpStartedOnGround = false;
			state.sneak = false;
			state.sprint = false;
			state.sprintHeld = false;
			state.forward = false;
			FlightManager.resetManagedVanillaFlight(player, state, STORMFRONT_FLIGHT_PROFILE, true);
		}
		// Sent even when no state exists, so the client's charge display is reset with the same -1
		// value sendChargeProgress uses for no charge.
		StormfrontNetworking.sendChargeProgress(player, -1.0F, false, 0);
	}

	/**
	 * Unlike stop, this leaves strikes, the stream and the tether untouched and only clears
	 * movement input before resetting managed flight.
	 */
	public static void interruptFlight(class_3222 player) {
		StormState state = STATES.get(player.method_5667());
		if (state == null) {
			return;
		}
		state.jump = false;
		state.currentJumpStartedOnGround = false;
		state.sneak = false;
		state.sprint = false;
		state.sprintHeld = false;
		state.forward = false;
		FlightManager.resetManagedVanillaFlight(player, state, STORMFRONT_FLIGHT_PROFILE, true);
	}

	public static boolean cancelForOtherAbility(class_3222 player) {
		StormState state = STATES.get(player.method_5667());
		// Returns false when no strike charge, hold or tether is running, so the caller can tell
		// whether anything was interrupted.
		if (state == null || (!state.attacking && !state.lightningHoldActive && state.tetherTargetUuids.isEmpty())) {
			return false;
		}
		cancelStrike(state);
		state.lightningHoldActive = false;
		state.streamCooldownTicks = 0;
		state.streamHeldTicks = 0;
		state.streamFired = false;
		setStreamPose(player, state, false);
		releaseTether(player, state, false);
		return true;
	}

	public static boolean isFallDamageImmune(class_1657 player) {
		StormState state = STATES.get(player.method_5667());
		if (state == null) {
			return false;
		}
		// Immunity requires the STORMFRONT power itself; a caster that only has SIXSEVEN uses
		// strikes but gets no fall protection here.
		if (!PowerAbilityAccess.has(player, ModPowers.STORMFRONT)) {
			return false;
		}
		// Covers the whole flight state plus the grace window that stop sets when flight ends.
		return FlightManager.isInFlightState(state)
				|| player.method_37908().method_8510() <= state.fallDamageImmuneUntil;
	}

	public static boolean usesLightningFlightHitbox(class_1657 player) {
		StormState state = STATES.get(player.method_5667());
		// flightHitboxFlattened is a FlightState field that nothing in this class sets.
		return state != null && state.flightHitboxFlattened && PowerAbilityAccess.has(player, ModPowers.STORMFRONT);
	}

	/**
	 * One player step; the order matters because tickEnergy must run after the strike and hold
	 * have spent, so spentEnergyThisTick reflects this tick before it is reset.
	 */
	public static void tick(class_3222 player) {
		StormState state = state(player);
		// Losing the power, being silenced or having input locked stops everything at once through
		// stop.
		if (!canUse(player)) {
			stop(player);
			return;
		}
		tickFlight(player, state);
		tickStrike(player, state);
		tickLightningHold(player, state);
		tickEnergy(player, state);
		sendEnergy(player, state);
		sendChargeProgress(player, state);
		StormfrontNetworking.sendCooldowns(player, weatherCooldownTicks(player, state));
		// Recorded last so that next tick's flight code compares against this tick's ground
		// contact.
		state.wasOnGround = player.method_24828();
	}

	private static void tickStrike(class_3222 player, StormState state) {
		if (!state.attacking) {
			return;
		}
		StormfrontConfig config = StormfrontConfig.current();
		long worldTime = player.method_37908().method_8510();
		// While the repeat delay after a charged strike runs, charging is frozen instead of
		// counted.
		if (worldTime < state.nextStrikeAllowedTick) {
			return;
		}
		state.strikeChargeTicks++;
		if (state.strikeChargeTicks == CHARGE_SOUND_FIRST_TICK
				|| state.strikeChargeTicks == CHARGE_SOUND_SECOND_TICK
				|| state.strikeChargeTicks == CHARGE_SOUND_THIRD_TICK) {
			playChargeSound(player, state);
		}
		// For example with lightningChargeTicks 40 the strike fires on the 40th counted tick;
		// attacking stays true, so a held key starts the next charge after the short repeat delay.
		if (state.strikeChargeTicks >= config.lightningChargeTicks) {
			if (spendEnergy(player, state, config.chargedLightningEnergyCost)) {
				fireStrike(player, state, true);
				state.nextStrikeAllowedTick = worldTime + CHARGED_REPEAT_DELAY_TICKS;
				state.strikeChargeTicks = 0;
				state.chargeSoundStage = 0;
			} else if (state.energy + 0.0001D < config.chargedLightningEnergyCost) {
				playEnergyFailSound(player, state);
				cancelStrike(state);
			}
		}
	}

	private static void tickLightningHold(class_3222 player, StormState state) {
		if (!state.lightningHoldActive) {
			return;
		}
		long worldTime = player.method_37908().method_8510();
		// A hold started just before a tether completed ends here on its first tick inside the
		// recovery window.
		if (worldTime < state.streamRecoveryUntil) {
			endLightningHold(player);
			return;
		}
		state.streamHeldTicks++;
		// The hold pays holdEnergyPerSecond / 20 every tick, and the first tick it cannot pay ends
		// the hold with the fail sound.
		if (!spendEnergy(player, state, StormfrontConfig.current().holdEnergyPerSecond / 20.0D)) {
			playEnergyFailSound(player, state);
			endLightningHold(player);
			return;
		}
		fireStream(player, state);
		state.streamFired = true;
	}

	private static void releaseStrike(class_3222 player, StormState state, long worldTime) {
		// A tap needs at least one charge tick, release before full charge and an elapsed
		// cooldown; with a 40-tick charge, a release at tick 12 fires a tap, while a release right
		// after a charged strike (charge count 0) does nothing.
		if (state.attacking
				&& state.strikeChargeTicks > 0
				&& state.strikeChargeTicks < StormfrontConfig.current().lightningChargeTicks
				&& worldTime >= state.nextStrikeAllowedTick
				&& spendEnergy(player, state, StormfrontConfig.current().tapEnergyCost)) {
			fireStrike(player, state, false);
			// Taps use their own tapCooldownTicks, which also delays the next charge because
			// setInput checks nextStrikeAllowedTick.
			state.nextStrikeAllowedTick = worldTime + StormfrontConfig.current().tapCooldownTicks;
		} else if (state.attacking
				&& state.strikeChargeTicks > 0
				&& state.strikeChargeTicks < StormfrontConfig.current().lightningChargeTicks
				&& worldTime >= state.nextStrikeAllowedTick) {
			playEnergyFailSound(player, state);
		}
		// Every release ends the charge, whether it fired, failed or did nothing.
		cancelStrike(state);
	}

	private static void cancelStrike(StormState state) {
		state.attacking = false;
		state.strikeChargeTicks = 0;
		state.chargeSoundStage = 0;
	}

	private static void playChargeSound(class_3222 player, StormState state) {
		state.chargeSoundStage++;
		// The pitch rises with the stage: 0.68 at the first tick, 1.08 at the second and 1.52 for
		// the third.
		float pitch = switch (state.strikeChargeTicks) {
			case CHARGE_SOUND_FIRST_TICK -> 0.68F;
			case CHARGE_SOUND_SECOND_TICK -> 1.08F;
			default -> 1.52F;
		};
		player.method_51469().method_43128(null, player.method_23317(), player.method_23318() + 1.0D, player.method_23321(),
				class_3417.field_14956, class_3419.field_15248, 0.7F, pitch);
	}

	private static int weatherCooldownTicks(class_3222 player, StormState state) {
		long remaining = Math.max(0L, state.nextWeatherAllowedTick - player.method_51469().method_8510());
		// Clamped so that a very large remaining time still fits the int sent to the client.
		return (int) Math.min(Integer.MAX_VALUE, remaining);
	}

	/**
	 * Shared by player and mob casters; builds all arcs first, applies damage and chains, and
	 * broadcasts the arcs last so they include any chain arcs gathered inline.
	 */
	private static void fireStrike(class_1309 player, StormState state, boolean charged) {
		StormfrontConfig config = StormfrontConfig.current();
		if (player instanceof class_3222 serverPlayer) {
			serverPlayer.method_23667(class_1268.field_5808, true);
		}
		// Only mob sessions pass their locked target; players rely on the aim-assisted search
		// inside findHit.
		LightningHit hit = findHit(player, config.tapRange, state.mobSession ? resolveMobTarget(player, state) : null);
		class_243 start = handPosition(player);
		class_243 end = hit.position();
		int boltCount = TAP_MIN_BOLTS + player.method_6051().method_43048(TAP_MAX_BOLTS);
		// One bolt draws at 2.0, five at 1.0 and two to four at 1.5, multiplied by
		// chargedLightningVisualScale for charged strikes.
		float scale = boltScaleForCount(boltCount) * (charged ? (float) config.chargedLightningVisualScale : 1.0F);
		List<ArcSegment> arcs = boltBurst(player, start, end, boltCount, scale);
		double damage = charged ? config.chargedLightningDamage : config.tapDamage;
		if (hit.target() != null) {
			// Charged strikes pass zero knockback here because launchChargedTarget sets the
			// target's velocity right after.
			damageTarget(player, hit.target(), damage, charged ? 0.0D : config.tapKnockback, false, true);
			if (charged) {
				launchChargedTarget(player, hit.target());
			}
			spawnLightning((class_3218) player.method_37908(), hit.target().method_19538().method_1031(0.0D, hit.target().method_17682() * 0.5D, 0.0D), true);
			applyVanillaLightningTransform(hit.target());
			// Chaining from a hit entity needs the conductive passive and an entity
			// canChainThroughEntity accepts; the chain deals damage times chainDamageMultiplier,
			// for example 10 * 0.5 = 5 per hop.
			if (hasConductiveLightning(player) && canChainThroughEntity(player, hit.target())) {
				ChainContext context = new ChainContext(damage * config.chainDamageMultiplier, 0.28D, false);
				// The struck entity is marked as hit so the chain cannot jump back to it.
				context.hitEntities().add(hit.target().method_5667());
				continueChain(player, hit.target().method_19538().method_1031(0.0D, hit.target().method_17682() * 0.5D, 0.0D),
						context, config.maximumChains, 0, null, true);
				// This context is not continuous, so continueChain queues its hops for later
				// ticks, and those hops broadcast their own arcs through emitChainArc.
				arcs.addAll(context.arcs());
			}
		} else if (hit.blockPos() != null) {
			// A block hit chains only when it is conductive; otherwise a cosmetic bolt lands at
			// the hit point.
			if (hasConductiveLightning(player) && isConductive(((class_3218) player.method_37908()).method_8320(hit.blockPos()))) {
				ChainContext context = new ChainContext(damage * config.chainDamageMultiplier, 0.28D, false);
				context.visitedBlocks().add(hit.blockPos());
				continueChain(player, hit.position(), context, config.maximumChains, 0,
						hit.blockPos(), false);
				arcs.addAll(context.arcs());
			} else {
				spawnLightning((class_3218) player.method_37908(), end, true);
			}
		}
		// The charged explosion is skipped when the strike hit neither an entity nor a block, that
		// is when the ray ran its full range through air.
		if (charged && (hit.target() != null || hit.blockPos() != null)) {
			createChargedImpactExplosion(player, hit.position());
		}
		((class_3218) player.method_37908()).method_43128(null, end.field_1352, end.field_1351, end.field_1350, class_3417.field_14865,
				class_3419.field_15248, 0.36F, 1.45F);
		((class_3218) player.method_37908()).method_43128(null, start.field_1352, start.field_1351, start.field_1350, class_3417.field_14956,
				class_3419.field_15248, 0.42F, 1.75F);
		if (player instanceof class_3222 serverPlayer) {
			StormfrontNetworking.broadcastArc(serverPlayer.method_51469(), arcs, false);
		} else {
			StormfrontNetworking.broadcastMobArc((class_3218) player.method_37908(), player.method_5628(), arcs, false);
		}
	}

	private static void fireStream(class_1309 player, StormState state) {
		StormfrontConfig config = StormfrontConfig.current();
		class_243 start = handPosition(player);
		class_243 direction = player.method_5828(1.0F).method_1029();
		// The visual end is a fixed streamRange ahead of the storm origin and ignores blocks, so
		// the fan always spans the full length.
		class_243 visualEnd = stormOrigin(player).method_1019(direction.method_1021(config.streamRange));
		// Four to six bolts are fanned across the stream's end width.
		List<ArcSegment> arcs = streamFanBurst(player, start, visualEnd, 4 + player.method_6051().method_43048(3), 1.0F);
		LightningHit conductiveHit = findConductiveHit(player, config.streamRange);
		// Players deal stream damage on every call; mobs only on ages that are multiples of
		// streamPulseTicks, for example ages 0, 5 and 10 with a value of 5.
		boolean mobDamagePulse = !state.mobSession || Math.floorMod(state.mobAge, Math.max(1, config.streamPulseTicks)) == 0;
		// Existing tether targets are rechecked here, and tetherTargets may release the whole
		// tether if none remain valid.
		List<class_1309> tetherTargets = state.mobSession ? List.of() : tetherTargets(player, state);
		Set<UUID> streamDamageExclusions = Set.of();
		// Conductive redirects from the stream use a quarter of the pulse damage times
		// chainDamageMultiplier and are continuous, so every branch resolves now and its arcs join
		// this tick's broadcast.
		if (mobDamagePulse && conductiveHit.blockPos() != null && hasConductiveLightning(player)) {
			ChainContext context = new ChainContext(config.streamDamagePerPulse * config.chainDamageMultiplier * 0.25D, 0.0D, true);
			context.visitedBlocks().add(conductiveHit.blockPos());
			resolveConductiveRedirectBranches(player, conductiveHit.position(), conductiveHit.blockPos(),
					context, config.maximumChains, HOLD_REDIRECT_BRANCHES);
			arcs.addAll(context.arcs());
		}
		if (state.mobSession) {
			class_1309 lockedTarget = resolveMobTarget(player, state);
			LightningHit hit = findHit(player, config.streamRange, lockedTarget);
			if (hit.target() != null && mobDamagePulse) {
				damageTarget(player, hit.target(), config.streamDamagePerPulse, 0.0D, false, true);
				// The directly hit mob target is excluded from the cone damage below so it is not
				// damaged twice in one pulse.
				streamDamageExclusions = Set.of(hit.target().method_5667());
			}
		}
		// With no tether running, up to three entities in the cone are captured; their current
		// method_5740 flags are stored so release can put them back.
		if (!state.mobSession && tetherTargets.isEmpty()) {
			tetherTargets = findStreamTargets(player, config.streamRange);
			if (!tetherTargets.isEmpty()) {
				state.tetherTargetUuids.clear();
				state.tetherOriginalNoGravity.clear();
				for (class_1309 target : tetherTargets) {
					state.tetherTargetUuids.add(target.method_5667());
					state.tetherOriginalNoGravity.put(target.method_5667(), target.method_5740());
				}
				state.tetherTicks = 0;
				state.tetherDamageTicks = 0;
				state.tetherVisualTicks = 0;
			}
		}
		if (player instanceof class_3222 serverPlayer) {
			StormfrontNetworking.broadcastArc(serverPlayer.method_51469(), arcs, true);
		} else {
			StormfrontNetworking.broadcastMobArc((class_3218) player.method_37908(), player.method_5628(), arcs, true);
		}
		// While tethering, cone damage skips the held targets, which take tether damage in
		// tickTether instead; newly captured targets are held from this same call.
		if (!state.mobSession && !tetherTargets.isEmpty()) {
			damageEntitiesInStream(player, state.tetherTargetUuids);
			tickTether(player, state, tetherTargets);
		} else if (!state.mobSession || mobDamagePulse) {
			damageEntitiesInStream(player, streamDamageExclusions);
		}
		playHoldSound(player, state, start);
	}

	/**
	 * Casts from stormOrigin along the look vector, stopping at the first block; entities count
	 * when the shortened ray crosses their box grown by STRIKE_AIM_ASSIST_RADIUS.
	 */
	private static LightningHit findHit(class_1309 player, double range, class_1309 lockedTarget) {
		class_243 start = stormOrigin(player);
		class_243 direction = player.method_5828(1.0F).method_1029();
		class_243 end = start.method_1019(direction.method_1021(range));
		class_3218 world = (class_3218) player.method_37908();
		class_3965 blockHit = world.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348, player));
		// The point the shortened ray ends at bounds both the entity search and the fallback
		// result.
		class_243 blockLimitedEnd = blockHit.method_17783() == class_239.class_240.field_1333 ? end : blockHit.method_17784();
		// A valid locked target replaces the search completely: if the ray misses its grown box,
		// the result is the block or air end point even when another entity is in the way.
		if (lockedTarget != null && lockedTarget != player && lockedTarget.method_5805() && lockedTarget.method_37908() == world) {
			Optional<class_243> intersection = lockedTarget.method_5829().method_1014(STRIKE_AIM_ASSIST_RADIUS).method_992(start, blockLimitedEnd);
			if (intersection.isPresent()) {
				class_243 center = lockedTarget.method_19538().method_1031(0.0D, lockedTarget.method_17682() * 0.5D, 0.0D);
				return new LightningHit(center, lockedTarget, null);
			}
			return new LightningHit(blockLimitedEnd, null, blockHit.method_17783() == class_239.class_240.field_1333 ? null : blockHit.method_17777());
		}
		// The search box spans the shortened ray and is grown by the assist radius so that
		// entities just beside the ray are found.
		class_238 searchArea = new class_238(start, blockLimitedEnd).method_1014(STRIKE_AIM_ASSIST_RADIUS);
		class_1309 bestTarget = null;
		double bestDistanceSquared = Double.MAX_VALUE;
		for (class_1309 target : world.method_8390(class_1309.class, searchArea,
				entity -> entity != player && entity.method_5805() && !entity.method_7325())) {
			class_243 targetCenter = target.method_19538().method_1031(0.0D, target.method_17682() * 0.5D, 0.0D);
			class_3965 lineOfSight = world.method_17742(new class_3959(start, targetCenter, class_3959.class_3960.field_17558,
					class_3959.class_242.field_1348, player));
			// An entity is skipped when a block lies measurably closer than its centre along the
			// line to it; the 0.01 slack on squared distances keeps a hit right at the centre from
			// counting as blocked.
			if (lineOfSight.method_17783() != class_239.class_240.field_1333 && start.method_1025(lineOfSight.method_17784()) + 0.01D < start.method_1025(targetCenter)) {
				continue;
			}
			Optional<class_243> assistedIntersection = target.method_5829().method_1014(STRIKE_AIM_ASSIST_RADIUS).method_992(start, blockLimitedEnd);
			if (assistedIntersection.isEmpty()) {
				continue;
			}
			// The winner is the entity whose grown box the ray enters first, not the one whose
			// centre is nearest.
			double distanceSquared = start.method_1025(assistedIntersection.get());
			if (distanceSquared < bestDistanceSquared) {
				bestDistanceSquared = distanceSquared;
				bestTarget = target;
			}
		}
		if (bestTarget != null) {
			class_243 center = bestTarget.method_19538().method_1031(0.0D, bestTarget.method_17682() * 0.5D, 0.0D);
			return new LightningHit(center, bestTarget, null);
		}
		return new LightningHit(blockLimitedEnd, null, blockHit.method_17783() == class_239.class_240.field_1333 ? null : blockHit.method_17777());
	}

	private static void createChargedImpactExplosion(class_1309 player, class_243 center) {
		StormfrontConfig config = StormfrontConfig.current();
		// A power of zero or below disables the explosion entirely.
		if (config.chargedLightningExplosionPower <= 0.0D) {
			return;
		}
		((class_3218) player.method_37908()).method_8537(player, center.field_1352, center.field_1351, center.field_1350,
				(float) config.chargedLightningExplosionPower, false, SafeModeManager.canModifyBlocks(player)
						? class_1937.class_7867.field_40891
						: class_1937.class_7867.field_40888);
	}

	private static LightningHit findConductiveHit(class_1309 player, double range) {
		class_243 start = stormOrigin(player);
		class_243 direction = player.method_5828(1.0F).method_1029();
		class_243 end = start.method_1019(direction.method_1021(range));
		class_3965 blockHit = ((class_3218) player.method_37908()).method_17742(new class_3959(start, end,
				class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
		// Unlike findHit, a non-conductive block is reported as no block with the full-range end
		// point, which makes fireStream skip redirects without checking the block itself.
		if (blockHit.method_17783() != class_239.class_240.field_1333 && isConductive(((class_3218) player.method_37908()).method_8320(blockHit.method_17777()))) {
			return new LightningHit(blockHit.method_17784(), null, blockHit.method_17777());
		}
		return new LightningHit(end, null, null);
	}

	private static class_1309 resolveMobTarget(class_1309 player, StormState state) {
		// Resolves the stored target UUID in the caster's world each time; a dead target or one in
		// another world counts as none.
		if (state.mobTargetUuid == null || !(player.method_37908() instanceof class_3218 world)) {
			return null;
		}
		class_1297 entity = world.method_14190(state.mobTargetUuid);
		return entity instanceof class_1309 living && living.method_5805() && living.method_37908() == player.method_37908() ? living : null;
	}

	private static List<ArcSegment> boltBurst(class_1309 player, class_243 start, class_243 end, int count, float visualScale) {
		List<ArcSegment> arcs = new ArrayList<>();
		class_243 beam = end.method_1020(start);
		// A zero-length beam falls back to the caster's look vector so the perpendicular axes stay
		// defined.
		class_243 direction = beam.method_1027() < 1.0E-6D ? player.method_5828(1.0F).method_1029() : beam.method_1029();
		class_243 side = horizontalSide(direction);
		class_243 up = side.method_1036(direction).method_1029();
		for (int i = 0; i < count; i++) {
			// Each bolt is jittered on the plane across the beam, by up to ±0.14 at the start and
			// ±0.225 at the end.
			double startOffsetA = (player.method_6051().method_43058() - 0.5D) * 0.28D;
			double startOffsetB = (player.method_6051().method_43058() - 0.5D) * 0.28D;
			double endOffsetA = (player.method_6051().method_43058() - 0.5D) * 0.45D;
			double endOffsetB = (player.method_6051().method_43058() - 0.5D) * 0.45D;
			class_243 arcStart = start.method_1019(side.method_1021(startOffsetA)).method_1019(up.method_1021(startOffsetB));
			class_243 arcEnd = end.method_1019(side.method_1021(endOffsetA)).method_1019(up.method_1021(endOffsetB));
			arcs.add(new ArcSegment(arcStart, arcEnd, false, visualScale));
		}
		return arcs;
	}

	private static List<ArcSegment> streamFanBurst(class_1309 player, class_243 start, class_243 end, int count, float visualScale) {
		List<ArcSegment> arcs = new ArrayList<>();
		class_243 beam = end.method_1020(start);
		class_243 direction = beam.method_1027() < 1.0E-6D ? player.method_5828(1.0F).method_1029() : beam.method_1029();
		class_243 side = horizontalSide(direction);
		class_243 up = side.method_1036(direction).method_1029();
		// At least two bolts are drawn so the fraction below never divides by zero.
		int boltCount = Math.max(2, count);
		for (int i = 0; i < boltCount; i++) {
			// Spread the bolt ends evenly across the width of the stream
			double fraction = boltCount == 1 ? 0.5D : (double) i / (double) (boltCount - 1);
			// With four bolts the fractions 0, 1/3, 2/3 and 1 give end offsets -2.5, -0.83, 0.83
			// and 2.5, each then jittered by up to ±0.175.
			double sideOffset = (fraction - 0.5D) * STREAM_END_HALF_WIDTH * 2.0D;
			sideOffset += (player.method_6051().method_43058() - 0.5D) * 0.35D;
			double startOffset = (player.method_6051().method_43058() - 0.5D) * 0.22D;
			double verticalEndOffset = (player.method_6051().method_43058() - 0.5D) * 0.35D;
			class_243 arcStart = start.method_1019(side.method_1021(startOffset));
			class_243 arcEnd = end.method_1019(side.method_1021(sideOffset)).method_1019(up.method_1021(verticalEndOffset));
			arcs.add(new ArcSegment(arcStart, arcEnd, false, visualScale));
		}
		return arcs;
	}

	private static class_243 horizontalSide(class_243 direction) {
		// Crossing with world up gives a horizontal axis; looking straight up or down makes it
		// zero length, so the x axis is used instead.
		class_243 side = direction.method_1036(new class_243(0.0D, 1.0D, 0.0D));
		if (side.method_1027() < 1.0E-6D) {
			return new class_243(1.0D, 0.0D, 0.0D);
		}
		return side.method_1029();
	}

	private static float boltScaleForCount(int count) {
		if (count <= TAP_MIN_BOLTS) {
			return 2.0F;
		}
		if (count >= TAP_MAX_BOLTS) {
			return 1.0F;
		}
		return 1.5F;
	}

	/**
	 * Damages every entity in the stream cone except those in the given UUID set; players call
	 * this each tick at a quarter of streamDamagePerPulse, so 20 ticks deal five times
	 * streamDamagePerPulse.
	 */
	private static void damageEntitiesInStream(class_1309 player, Set<UUID> tetherTargetUuids) {
		StormfrontConfig config = StormfrontConfig.current();
		class_243 start = stormOrigin(player);
		class_243 direction = player.method_5828(1.0F).method_1029();
		class_243 end = start.method_1019(direction.method_1021(config.streamRange));
		class_3218 world = (class_3218) player.method_37908();
		class_3965 blockHit = world.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348, player));
		class_243 blockLimitedEnd = blockHit.method_17783() == class_239.class_240.field_1333 ? end : blockHit.method_17784();
		class_243 side = horizontalSide(direction);
		class_243 vertical = side.method_1036(direction).method_1029();
		double effectiveRange = start.method_1022(blockLimitedEnd);
		// The box pads 2.5 sideways and 1.25 vertically, and the exact cone test below trims it.
		class_238 area = new class_238(start, blockLimitedEnd).method_1009(STREAM_END_HALF_WIDTH, 1.25D, STREAM_END_HALF_WIDTH);
		for (class_1309 target : world.method_8390(class_1309.class, area, class_1309::method_5805)) {
			if (target == player || tetherTargetUuids.contains(target.method_5667()) || target.method_7325()) {
				continue;
			}
			class_243 center = target.method_19538().method_1031(0.0D, target.method_17682() * 0.5D, 0.0D);
			class_243 offset = center.method_1020(start);
			double forward = offset.method_1026(direction);
			// Entities behind the hand or past the first block along the ray are outside the
			// stream.
			if (forward < 0.0D || forward > effectiveRange) {
				continue;
			}
			// The stream widens linearly from the hand to its end
			double allowedWidth = Math.max(0.25D, STREAM_END_HALF_WIDTH * (forward / Math.max(1.0D, effectiveRange)));
			class_243 perpendicular = offset.method_1020(direction.method_1021(forward));
			double sideDistance = Math.abs(perpendicular.method_1026(side));
			double verticalDistance = Math.abs(perpendicular.method_1026(vertical));
			// The vertical limit of 1.5 is the same along the whole length, so the stream is a
			// flat wedge rather than a round cone.
			if (sideDistance > allowedWidth || verticalDistance > 1.5D) {
				continue;
			}
			target.field_6008 = 0;
			target.method_5643(ModDamageTypes.source(world, ModDamageTypes.STORMFRONT_LIGHTNING, player), (float) (config.streamDamagePerPulse * 0.25D));
		}
	}

	private static List<class_1309> findStreamTargets(class_1309 player, double range) {
		class_243 start = stormOrigin(player);
		class_243 direction = player.method_5828(1.0F).method_1029();
		class_243 end = start.method_1019(direction.method_1021(range));
		class_243 side = horizontalSide(direction);
		class_243 vertical = side.method_1036(direction).method_1029();
		class_3218 world = (class_3218) player.method_37908();
		class_3965 blockHit = world.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348, player));
		class_243 blockLimitedEnd = blockHit.method_17783() == class_239.class_240.field_1333 ? end : blockHit.method_17784();
		double effectiveRange = start.method_1022(blockLimitedEnd);
		class_238 area = new class_238(start, blockLimitedEnd).method_1009(STREAM_END_HALF_WIDTH, 1.25D, STREAM_END_HALF_WIDTH);
		List<class_1309> targets = new ArrayList<>();
		for (class_1309 target : world.method_8390(class_1309.class, area, class_1309::method_5805)) {
			if (target == player || target.method_7325()) {
				continue;
			}
			class_243 center = target.method_19538().method_1031(0.0D, target.method_17682() * 0.5D, 0.0D);
			class_243 offset = center.method_1020(start);
			double forward = offset.method_1026(direction);
			if (forward < 0.0D || forward > effectiveRange) {
				continue;
			}
			double allowedWidth = Math.max(0.25D, STREAM_END_HALF_WIDTH * (forward / Math.max(1.0D, effectiveRange)));
			class_243 perpendicular = offset.method_1020(direction.method_1021(forward));
			double sideDistance = Math.abs(perpendicular.method_1026(side));
			double verticalDistance = Math.abs(perpendicular.method_1026(vertical));
			if (sideDistance <= allowedWidth && verticalDistance <= 1.5D) {
				targets.add(target);
			}
		}
		// Sorting by squared distance to the caster makes the cap keep the nearest ones.
		targets.sort((first, second) -> Double.compare(first.method_5858(player), second.method_5858(player)));
		// The sublist is copied so the returned list does not depend on the sorted backing list.
		return targets.size() > MAX_TETHER_TARGETS ? new ArrayList<>(targets.subList(0, MAX_TETHER_TARGETS)) : targets;
	}

	private static double getDistanceToLineSquared(class_243 point, class_243 start, class_243 end) {
		class_243 line = end.method_1020(start);
		double lengthSquared = line.method_1027();
		if (lengthSquared < 1.0E-6D) {
			return point.method_1025(start);
		}
		double t = Math.max(0.0D, Math.min(1.0D, point.method_1020(start).method_1026(line) / lengthSquared));
		return point.method_1025(start.method_1019(line.method_1021(t)));
	}

	/**
	 * Keeps only tether targets that still resolve as class_1309, pass method_5805, fail
	 * method_7325 and are within streamRange of the caster, and forgets the rest.
	 */
	private static List<class_1309> tetherTargets(class_1309 player, StormState state) {
		if (state.tetherTargetUuids.isEmpty()) {
			return List.of();
		}
		List<class_1309> targets = new ArrayList<>();
		Set<UUID> invalid = new HashSet<>();
		double maxDistanceSquared = StormfrontConfig.current().streamRange * StormfrontConfig.current().streamRange;
		for (UUID targetUuid : state.tetherTargetUuids) {
			class_1297 entity = ((class_3218) player.method_37908()).method_14190(targetUuid);
			if (entity instanceof class_1309 living && living.method_5805() && !living.method_7325()
					&& living.method_5858(player) <= maxDistanceSquared) {
				targets.add(living);
			} else {
				invalid.add(targetUuid);
			}
		}
		// Invalid targets that can still be found get their stored gravity flag back; vanished
		// ones just have their stored entry dropped.
		for (UUID targetUuid : invalid) {
			class_1297 entity = ((class_3218) player.method_37908()).method_14190(targetUuid);
			if (entity instanceof class_1309 living) {
				restoreTetherGravity(state, targetUuid, living);
			} else {
				state.tetherOriginalNoGravity.remove(targetUuid);
			}
		}
		state.tetherTargetUuids.removeAll(invalid);
		// When every target is gone the whole tether resets, including its counters, so fireStream
		// then looks for new targets.
		if (state.tetherTargetUuids.isEmpty()) {
			releaseTether(player, state, false);
		}
		return targets;
	}

	/**
	 * One tether step: positions every held target, applies the pulses that are due and ends the
	 * tether with a throw once TETHER_DURATION_TICKS is reached.
	 */
	private static void tickTether(class_1309 player, StormState state, List<class_1309> targets) {
		StormfrontConfig config = StormfrontConfig.current();
		state.tetherTicks++;
		state.tetherDamageTicks++;
		state.tetherVisualTicks++;
		for (int index = 0; index < targets.size(); index++) {
			class_1309 target = targets.get(index);
			// Targets sit in a row 1.05 apart, centred on the look line: three targets get -1.05,
			// 0 and 1.05, two get ±0.525.
			double sideOffset = (index - (targets.size() - 1) * 0.5D) * 1.05D;
			class_243 side = player.method_5828(1.0F).method_1029().method_1036(new class_243(0.0D, 1.0D, 0.0D));
			if (side.method_1027() < 1.0E-6D) {
				side = new class_243(1.0D, 0.0D, 0.0D);
			} else {
				side = side.method_1029();
			}
			// Held targets float in a row in front of the caster, centred on the look line
			class_243 desired = stormOrigin(player).method_1019(player.method_5828(1.0F).method_1029().method_1021(4.65D))
					.method_1019(side.method_1021(sideOffset))
					.method_1031(0.0D, -target.method_17682() * 0.5D, 0.0D);
			// Gravity is switched off while held; the original flag was stored when the target was
			// captured.
			target.method_5875(true);
			holdCapturedTarget(target, desired, 0.42D);
			target.field_6017 = 0.0F;
			// Both effects last 8 ticks and are reapplied every step, so they hold only as long as
			// the tether does.
			target.method_6092(new class_1293(class_1294.field_5909, 8, 10, false, false, true));
			target.method_6092(new class_1293(class_1294.field_5901, 8, 4, false, false, true));
			if (state.tetherDamageTicks >= TETHER_DAMAGE_INTERVAL_TICKS) {
				target.field_6008 = 0;
				// Damage falls on tetherTicks 10, 20, 30 and 40, so with a 40-tick tether two
				// pulses use tetherDamagePerPulse and the last two use
				// tetherFinalThirdDamagePerPulse.
				double tetherDamage = state.tetherTicks >= 26
						? config.tetherFinalThirdDamagePerPulse
						: config.tetherDamagePerPulse;
				target.method_5643(ModDamageTypes.source((class_3218) player.method_37908(), ModDamageTypes.STORMFRONT_LIGHTNING, player), (float) tetherDamage);
			}
			if (state.tetherVisualTicks >= TETHER_VISUAL_INTERVAL_TICKS) {
				class_243 start = handPosition(player);
				class_243 end = target.method_19538().method_1031(0.0D, target.method_17682() * 0.5D, 0.0D);
				if (player instanceof class_3222 serverPlayer) {
					StormfrontNetworking.broadcastArc(serverPlayer.method_51469(), boltBurst(player, start, end, 2 + player.method_6051().method_43048(4), 1.0F), true);
				} else {
					StormfrontNetworking.broadcastMobArc((class_3218) player.method_37908(), player.method_5628(), boltBurst(player, start, end, 2 + player.method_6051().method_43048(4), 1.0F), true);
				}
			}
		}
		// The counters reset after the loop so that every target in the row sees the same due
		// pulse.
		if (state.tetherDamageTicks >= TETHER_DAMAGE_INTERVAL_TICKS) {
			state.tetherDamageTicks = 0;
		}
		if (state.tetherVisualTicks >= TETHER_VISUAL_INTERVAL_TICKS) {
			state.tetherVisualTicks = 0;
		}
		// The pulse on tick 40 lands before the release, then the targets are thrown and the hold
		// ends with recovery time.
		if (state.tetherTicks >= TETHER_DURATION_TICKS) {
			releaseTether(player, state, true);
			state.streamRecoveryUntil = player.method_37908().method_8510() + STREAM_RECOVERY_TICKS;
			state.lightningHoldActive = false;
			state.streamFired = true;
			setStreamPose(player, state, false);
		}
	}

	/**
	 * Player targets are moved straight to the spot with method_5859 and given velocity
	 * class_243.field_1353 each tick; other entities are steered by a velocity equal to a share of
	 * the remaining offset.
	 */
	private static void holdCapturedTarget(class_1309 target, class_243 desired, double correctionFactor) {
		if (target instanceof class_3222 targetPlayer) {
			if (targetPlayer.method_19538().method_1025(desired) > 0.0001D) {
				targetPlayer.method_5859(desired.field_1352, desired.field_1351, desired.field_1350);
			}
			targetPlayer.method_18799(class_243.field_1353);
			targetPlayer.field_6037 = true;
			return;
		}
		// With a factor of 0.42, a target 2 blocks from its spot gets a velocity of 0.84 towards
		// it this tick.
		class_243 correction = desired.method_1020(target.method_19538()).method_1021(correctionFactor);
		target.method_18799(correction);
		target.field_6037 = true;
	}

	/**
	 * Resolves the held entities before clearing the UUID set, then restores each stored gravity
	 * flag; with knockAway each one is pushed 2.25 along the look's horizontal components and 0.42
	 * up, damaged by holdThrowDamage and marked as thrown.
	 */
	private static void releaseTether(class_1309 player, StormState state, boolean knockAway) {
		List<class_1309> targets = new ArrayList<>();
		for (UUID targetUuid : state.tetherTargetUuids) {
			class_1297 entity = ((class_3218) player.method_37908()).method_14190(targetUuid);
			if (entity instanceof class_1309 living) {
				targets.add(living);
			}
		}
		state.tetherTargetUuids.clear();
		state.tetherTicks = 0;
		state.tetherDamageTicks = 0;
		state.tetherVisualTicks = 0;
		class_243 direction = player.method_5828(1.0F).method_1029();
		for (class_1309 target : targets) {
			restoreTetherGravity(state, target.method_5667(), target);
			if (!knockAway) {
				continue;
			}
			target.method_5762(direction.field_1352 * TETHER_KNOCKBACK, 0.42D, direction.field_1350 * TETHER_KNOCKBACK);
			target.field_6037 = true;
			class_243 center = target.method_19538().method_1031(0.0D, target.method_17682() * 0.5D, 0.0D);
			target.field_6008 = 0;
			target.method_5643(ModDamageTypes.source((class_3218) player.method_37908(), ModDamageTypes.STORMFRONT_LIGHTNING, player), (float) StormfrontConfig.current().holdThrowDamage);
			if (player instanceof class_3222 serverPlayer) {
				CopiedStrengthAbilityMechanics.registerThrown(serverPlayer, target, CopiedStrengthAbilityMechanics.LaunchSource.STORMFRONT_LIGHTNING);
			}
			StormfrontNetworking.broadcastFlightShockwave((class_3218) player.method_37908(), center, direction.method_22882(), TETHER_SHOCKWAVE_RADIUS);
			((class_3218) player.method_37908()).method_43128(null, center.field_1352, center.field_1351, center.field_1350, class_3417.field_14956,
					class_3419.field_15248, 0.45F, 1.45F);
		}
		// Clearing at the end drops stored flags for targets that could no longer be found in the
		// world.
		state.tetherOriginalNoGravity.clear();
	}

	private static void restoreTetherGravity(StormState state, UUID targetUuid, class_1309 target) {
		Boolean original = state.tetherOriginalNoGravity.remove(targetUuid);
		// A removed entity (method_31481) has its stored entry dropped without being changed.
		if (original != null && target != null && !target.method_31481()) {
			target.method_5875(original);
			target.field_6017 = 0.0F;
		}
	}

	private static void setStreamPose(class_1309 player, StormState state, boolean active) {
		// Nothing is sent when the pose is already in the requested state, and mobs only record
		// the flag.
		if (state.streamPoseActive == active) {
			return;
		}
		state.streamPoseActive = active;
		if (player instanceof class_3222 serverPlayer) {
			StormfrontNetworking.broadcastStreamPose(serverPlayer, active);
		}
	}

	private static void playHoldSound(class_1309 player, StormState state, class_243 start) {
		// One sound then eight silent calls, so the sound repeats every ninth stream call.
		if (state.holdSoundTicks > 0) {
			state.holdSoundTicks--;
			return;
		}
		state.holdSoundTicks = HOLD_SOUND_INTERVAL_TICKS;
		((class_3218) player.method_37908()).method_43128(null, start.field_1352, start.field_1351, start.field_1350, class_3417.field_14956,
				class_3419.field_15248, 0.28F, 1.75F);
	}

	/**
	 * Applies damage, an optional two-effect stun lasting stunTicks, and a push along the look
	 * vector's horizontal components; the vertical lift is 0.42 for a throw and streamLift
	 * otherwise.
	 */
	private static void damageTarget(class_1309 player, class_1309 target, double damage, double knockback, boolean throwTarget, boolean stun) {
		class_243 direction = player.method_5828(1.0F).method_1029();
		target.field_6008 = 0;
		target.method_5643(ModDamageTypes.source((class_3218) player.method_37908(), ModDamageTypes.STORMFRONT_LIGHTNING, player), (float) damage);
		if (stun) {
			target.method_6092(new class_1293(class_1294.field_5909, StormfrontConfig.current().stunTicks, 2, false, true, true));
			target.method_6092(new class_1293(class_1294.field_5901, StormfrontConfig.current().stunTicks, 1, false, true, true));
		}
		target.method_5762(direction.field_1352 * knockback, throwTarget ? 0.42D : StormfrontConfig.current().streamLift, direction.field_1350 * knockback);
		target.field_6037 = true;
		if (target instanceof class_3222 targetPlayer) {
			// Player targets also get a screen shake, stronger for a throw than for a normal hit.
			ScreenShakeNetworking.send(targetPlayer, throwTarget ? 0.8F : 0.45F, 8);
		}
	}

	private static void launchChargedTarget(class_1309 player, class_1309 target) {
		// Gravity is forced on by method_5875(false) so the launched target falls after its
		// flight.
		target.method_5875(false);
		class_243 direction = player.method_5828(1.0F).method_1029();
		// Velocity follows the full three-dimensional look vector scaled by LaserConfig's
		// grabThrowHorizontal, so aiming upwards also lifts the target.
		target.method_18799(direction.method_1021(LaserConfig.current().grabThrowHorizontal));
		target.field_6037 = true;
		if (player instanceof class_3222 serverPlayer) {
			CopiedStrengthAbilityMechanics.registerThrown(
					serverPlayer,
					target,
					CopiedStrengthAbilityMechanics.LaunchSource.STORMFRONT_LIGHTNING);
		}
		class_243 center = target.method_19538().method_1031(0.0D, target.method_17682() * 0.5D, 0.0D);
		class_243 shockDirection = player.method_5828(1.0F).method_1029();
		StormfrontNetworking.broadcastFlightShockwave((class_3218) player.method_37908(), center,
				shockDirection.method_22882(), TETHER_SHOCKWAVE_RADIUS);
		((class_3218) player.method_37908()).method_43128(null, center.field_1352, center.field_1351, center.field_1350,
				class_3417.field_14956, class_3419.field_15248, 0.55F, 1.35F);
	}

	/**
	 * Picks the next hop from a block point in order of preference: the nearest unhit living
	 * entity within 9, then the nearest unvisited conductive block within chainRange, then a
	 * random ray.
	 */
	private static void resolveConductiveRedirect(class_1309 player, class_243 point, class_2338 blockPos, ChainContext context, int remainingChains, int hop) {
		if (remainingChains <= 0) {
			return;
		}
		class_1309 entityTarget = nearestConductiveEntityTarget(player, point, context);
		float visualScale = conductiveArcScale(hop);
		if (entityTarget != null) {
			class_243 targetCenter = entityTarget.method_19538().method_1031(0.0D, entityTarget.method_17682() * 0.5D, 0.0D);
			emitChainArc(player, context, new ArcSegment(point, targetCenter, true, visualScale));
			// Chain hits stun only for strike chains; continuous stream chains pass stun false.
			damageTarget(player, entityTarget, context.damage(), context.knockback(), false, !context.continuous());
			context.hitEntities().add(entityTarget.method_5667());
			// The chain carries on through an entity only when canChainThroughEntity accepts it;
			// otherwise it ends at that entity.
			if (canChainThroughEntity(player, entityTarget)) {
				continueChain(player, targetCenter, context, remainingChains - 1, hop + 1,
						null, true);
			}
			return;
		}
		class_2338 nextBlock = nearestConductiveBlock((class_3218) player.method_37908(), point, context);
		if (nextBlock != null) {
			class_243 nextPoint = class_243.method_24953(nextBlock);
			emitChainArc(player, context, new ArcSegment(point, nextPoint, true, visualScale));
			context.visitedBlocks().add(nextBlock);
			continueChain(player, nextPoint, context, remainingChains - 1, hop + 1,
					nextBlock, false);
			return;
		}
		// With nothing nearby, a random ray is cast, and the current block is passed so it cannot
		// be picked again.
		randomRedirect(player, point, blockPos, context, remainingChains, hop);
	}

	/**
	 * Same choice as resolveConductiveRedirect, except that the random fallback has no source
	 * block to exclude.
	 */
	private static void resolveConductiveRedirectFromEntity(class_1309 player, class_243 point, ChainContext context, int remainingChains, int hop) {
		if (remainingChains <= 0) {
			return;
		}
		class_1309 entityTarget = nearestConductiveEntityTarget(player, point, context);
		float visualScale = conductiveArcScale(hop);
		if (entityTarget != null) {
			class_243 targetCenter = entityTarget.method_19538().method_1031(0.0D, entityTarget.method_17682() * 0.5D, 0.0D);
			emitChainArc(player, context, new ArcSegment(point, targetCenter, true, visualScale));
			damageTarget(player, entityTarget, context.damage(), context.knockback(), false, !context.continuous());
			context.hitEntities().add(entityTarget.method_5667());
			if (canChainThroughEntity(player, entityTarget)) {
				continueChain(player, targetCenter, context, remainingChains - 1, hop + 1,
						null, true);
			}
			return;
		}
		class_2338 nextBlock = nearestConductiveBlock((class_3218) player.method_37908(), point, context);
		if (nextBlock != null) {
			class_243 nextPoint = class_243.method_24953(nextBlock);
			emitChainArc(player, context, new ArcSegment(point, nextPoint, true, visualScale));
			context.visitedBlocks().add(nextBlock);
			continueChain(player, nextPoint, context, remainingChains - 1, hop + 1,
					nextBlock, false);
			return;
		}
		randomRedirect(player, point, null, context, remainingChains, hop);
	}

	private static void resolveConductiveRedirectBranches(class_1309 player, class_243 point, class_2338 blockPos,
			ChainContext context, int maximumChains, int branchCount) {
		int branches = Math.max(1, branchCount);
		// For example maximumChains 7 with 3 branches gives each branch 2 hops; a small
		// maximumChains still gets 1 per branch.
		int chainsPerBranch = Math.max(1, maximumChains / branches);
		for (int index = 0; index < branches; index++) {
			// All branches share one context, so blocks and entities reached by an earlier branch
			// are skipped by later ones.
			continueChain(player, point, context, chainsPerBranch, 0, blockPos, false);
		}
	}

	private static class_1309 nearestConductiveEntityTarget(class_1309 player, class_243 point, ChainContext context) {
		class_238 area = new class_238(point, point).method_1014(CONDUCTIVE_ENTITY_REDIRECT_RANGE);
		List<class_1309> players = new ArrayList<>();
		List<class_1309> mobs = new ArrayList<>();
		double maxDistanceSquared = CONDUCTIVE_ENTITY_REDIRECT_RANGE * CONDUCTIVE_ENTITY_REDIRECT_RANGE;
		for (class_1309 target : ((class_3218) player.method_37908()).method_8390(class_1309.class, area, class_1309::method_5805)) {
			// Entities already struck by this chain are never struck again within it.
			if (target == player || target.method_7325() || context.hitEntities().contains(target.method_5667())) {
				continue;
			}
			// The box corners reach further than the range, so squared distance is checked against
			// the true sphere.
			double distanceSquared = target.method_5707(point);
			if (distanceSquared > maxDistanceSquared) {
				continue;
			}
			// class_3222 candidates form their own list, and mobs are considered only when that
			// list is empty.
			if (target instanceof class_3222) {
				players.add(target);
			} else {
				mobs.add(target);
			}
		}
		// Players are preferred over mobs as chain targets
		return pickNearestRandomTie(player, point, players.isEmpty() ? mobs : players);
	}

	/**
	 * Returns the candidate closest to the point, choosing at random among those within 0.0001 of
	 * the smallest squared distance; empty input gives null.
	 */
	private static class_1309 pickNearestRandomTie(class_1309 player, class_243 point, List<class_1309> candidates) {
		if (candidates.isEmpty()) {
			return null;
		}
		List<class_1309> tied = new ArrayList<>();
		double closestDistance = Double.MAX_VALUE;
		for (class_1309 candidate : candidates) {
			double distanceSquared = candidate.method_5707(point);
			if (distanceSquared < closestDistance - 0.0001D) {
				closestDistance = distanceSquared;
				tied.clear();
				tied.add(candidate);
			} else if (Math.abs(distanceSquared - closestDistance) <= 0.0001D) {
				tied.add(candidate);
			}
		}
		// Using the caster's random source keeps equal choices from always favouring iteration
		// order.
		return tied.get(player.method_6051().method_43048(tied.size()));
	}

	private static class_2338 nearestConductiveBlock(class_3218 world, class_243 point, ChainContext context) {
		double range = StormfrontConfig.current().chainRange;
		// Scans a cube of side 2 * ceil(chainRange) + 1; chainRange 4.5 gives 11 per side, 1331
		// positions per hop.
		int blockRange = (int) Math.ceil(range);
		class_2338 center = class_2338.method_49638(point);
		List<class_2338> tied = new ArrayList<>();
		// Starting at range squared means a block at exactly the edge can still tie but cannot be
		// beaten by the initial value.
		double closestDistance = range * range;
		for (class_2338 candidate : class_2338.method_10097(center.method_10069(-blockRange, -blockRange, -blockRange),
				center.method_10069(blockRange, blockRange, blockRange))) {
			// Each position is copied with method_10062 before it is tested or stored.
			class_2338 immutable = candidate.method_10062();
			if (!context.visitedBlocks().contains(immutable) && isConductive(world.method_8320(immutable))) {
				double distanceSquared = class_243.method_24953(immutable).method_1025(point);
				if (distanceSquared > range * range) {
					continue;
				}
				if (distanceSquared < closestDistance - 0.0001D) {
					closestDistance = distanceSquared;
					tied.clear();
					tied.add(immutable);
				} else if (Math.abs(distanceSquared - closestDistance) <= 0.0001D) {
					tied.add(immutable);
				}
			}
		}
		if (tied.isEmpty()) {
			return null;
		}
		// Ties are broken with the world's random source here, not the caster's.
		return tied.get(world.field_9229.method_43048(tied.size()));
	}

	private static void randomRedirect(class_1309 player, class_243 point, class_2338 sourceBlock, ChainContext context, int remainingChains, int hop) {
		class_243 direction = randomDirection(player);
		// The ray starts 0.08 along its direction so it does not strike the surface it starts on.
		class_243 start = point.method_1019(direction.method_1021(0.08D));
		class_243 end = start.method_1019(direction.method_1021(StormfrontConfig.current().chainRange));
		class_3965 hit = ((class_3218) player.method_37908()).method_17742(new class_3959(start, end,
				class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
		class_243 hitPoint = hit.method_17783() == class_239.class_240.field_1333 ? end : hit.method_17784();
		// The arc is drawn whether or not the ray hits anything, so fizzling chains still show a
		// stray bolt.
		emitChainArc(player, context, new ArcSegment(point, hitPoint, true, conductiveArcScale(hop)));
		if (hit.method_17783() == class_239.class_240.field_1333) {
			return;
		}
		class_2338 hitBlock = hit.method_17777();
		// The hop continues only into a conductive block that differs from the source and was not
		// yet visited; add returns false for a visited block, which ends the chain there.
		if (!hitBlock.equals(sourceBlock) && isConductive(((class_3218) player.method_37908()).method_8320(hitBlock)) && context.visitedBlocks().add(hitBlock)) {
			continueChain(player, hitPoint, context, remainingChains - 1, hop + 1,
					hitBlock, false);
		}
	}

	private static float conductiveArcScale(int hop) {
		return (float) (CONDUCTIVE_ARC_BASE_VISUAL_SCALE * Math.pow(CONDUCTIVE_ARC_DECAY, Math.max(0, hop)));
	}

	private static class_243 randomDirection(class_1309 player) {
		double yaw = player.method_6051().method_43058() * Math.PI * 2.0D;
		// Height is uniform in -0.8 to 0.8 with the horizontal part scaled to keep unit length, so
		// no direction is steeper than about 53 degrees from horizontal.
		double y = player.method_6051().method_43058() * 1.6D - 0.8D;
		double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
		return new class_243(Math.cos(yaw) * horizontal, y, Math.sin(yaw) * horizontal).method_1029();
	}

	private static boolean performFlightLandingSlam(class_1309 source, class_243 center, float scale, boolean groundRingVisual, boolean spendSlamEnergy) {
		StormfrontConfig activeConfig = StormfrontConfig.current();
		// Centre damage is landingSlamDamage times scale, for example 8 * 0.5 = 4.
		return performFlightLandingSlam(source, center, scale, (float) (activeConfig.landingSlamDamage * scale),
				groundRingVisual, spendSlamEnergy);
	}

	private static void emitChainArc(class_1309 caster, ChainContext context, ArcSegment arc) {
		// Immediate hops add their arcs to the caller's list to be broadcast with it; delayed hops
		// broadcast each arc on its own, using the context's continuous flag.
		if (context.hopDelayTicks() == 0) {
			context.arcs().add(arc);
			return;
		}
		// Delayed hops are sent on their own since the original burst has already been broadcast
		class_3218 world = (class_3218) caster.method_37908();
		if (caster instanceof class_3222) {
			StormfrontNetworking.broadcastArc(world, List.of(arc), context.continuous());
		} else {
			StormfrontNetworking.broadcastMobArc(world, caster.method_5628(), List.of(arc), context.continuous());
		}
	}

	private static void continueChain(class_1309 caster, class_243 point, ChainContext context, int remainingChains,
			int hop, class_2338 blockPos, boolean fromEntity) {
		// A chain stops once it runs out of hops or the caster fails method_5805, whether it is
		// resolved now or queued.
		if (remainingChains <= 0 || !caster.method_5805()) {
			return;
		}
		if (context.hopDelayTicks() == 0) {
			if (fromEntity) {
				resolveConductiveRedirectFromEntity(caster, point, context, remainingChains, hop);
			} else {
				resolveConductiveRedirect(caster, point, blockPos, context, remainingChains, hop);
			}
			return;
		}
		// When the queue is full the hop is dropped silently and its part of the chain ends.
		if (PENDING_CHAIN_HOPS.size() >= MAX_PENDING_CHAIN_HOPS) {
			return;
		}
		class_3218 world = (class_3218) caster.method_37908();
		// The hop stores the caster's UUID rather than the entity, and tickPendingChainHops
		// resolves it again when the hop is due.
		PENDING_CHAIN_HOPS.add(new PendingChainHop(world, caster.method_5667(), point, blockPos, context,
				remainingChains, hop, fromEntity, world.method_8510() + context.hopDelayTicks()));
	}

	private static void tickPendingChainHops(class_3218 world) {
		List<PendingChainHop> ready = new ArrayList<>();
		// Due hops are taken out before any of them runs, so hops they queue are due on a later
		// tick and are not picked up in this pass.
		PENDING_CHAIN_HOPS.removeIf(pending -> {
			if (pending.world() != world || pending.dueTick() > world.method_8510()) {
				return false;
			}
			ready.add(pending);
			return true;
		});
		for (PendingChainHop pending : ready) {
			class_1297 caster = world.method_14190(pending.casterUuid());
			// Queued hops of a caster that has disappeared, is no longer alive or has lost
			// STORMFRONT are discarded.
			if (!(caster instanceof class_1309 living) || !living.method_5805() || !PowerAbilityAccess.has(living, ModPowers.STORMFRONT)) {
				continue;
			}
			if (pending.fromEntity()) {
				resolveConductiveRedirectFromEntity(living, pending.point(), pending.context(),
						pending.remainingChains(), pending.hop());
			} else {
				resolveConductiveRedirect(living, pending.point(), pending.blockPos(), pending.context(),
						pending.remainingChains(), pending.hop());
			}
		}
	}

	private record PendingChainHop(class_3218 world, UUID casterUuid, class_243 point, class_2338 blockPos,
			ChainContext context, int remainingChains, int hop, boolean fromEntity, long dueTick) {}

	private static boolean canChainThroughEntity(class_1309 caster, class_1309 target) {
		// Chains pass through class_1439 entities by default; any other entity needs the
		// STORMFRONT_LIVING_CHAINS trait.
		return target instanceof class_1439
				|| EmpoweredPowerModifiers.hasTrait(caster, EmpoweredPowerModifiers.Trait.STORMFRONT_LIVING_CHAINS);
	}

	private static boolean performFlightLandingSlam(class_1309 source, class_243 center, float scale, float centerDamage, boolean groundRingVisual, boolean spendSlamEnergy) {
		// Fails without cost for a null source or centre, a scale of zero or below, or a world
		// that is not a class_3218.
		if (source == null || center == null || scale <= 0.0F || !(source.method_37908() instanceof class_3218 world)) {
			return false;
		}
		StormfrontConfig activeConfig = StormfrontConfig.current();
		// Energy comes from the player's StormState or the mob resource pool with its cost
		// adjustment; any other source type is refused.
		if (source instanceof class_3222 player) {
			StormState state = STATES.get(player.method_5667());
			if (state == null || (spendSlamEnergy && !spendEnergy(player, state, activeConfig.slamEnergyCost))) {
				return false;
			}
		} else if (source instanceof class_1308 mob) {
			if (spendSlamEnergy && !MobResourceAccess.tryConsume(mob, ModPowers.STORMFRONT,
					MobVSystemManager.adjustResourceCost(mob, activeConfig.slamEnergyCost))) {
				return false;
			}
		} else {
			return false;
		}
		double radius = activeConfig.landingSlamRadius * scale;
		// The box is a cube around the centre, and the distance test below turns it into a sphere.
		class_238 area = new class_238(center, center).method_1014(radius);
		for (class_1309 target : world.method_8390(class_1309.class, area, class_1309::method_5805)) {
			if (target == source) {
				continue;
			}
			class_243 offset = target.method_19538().method_1020(center);
			double distance = offset.method_1033();
			if (distance > radius) {
				continue;
			}
			// Falloff goes from 1 at the centre to 0 at the edge; with radius 4, a target 2 away
			// gets falloff 0.5, so 0.35 + 0.5 * 0.65 = 0.675 of the centre damage.
			double falloff = 1.0D - Math.min(1.0D, distance / radius);
			class_243 horizontal = new class_243(offset.field_1352, 0.0D, offset.field_1350);
			// A target standing exactly over the centre has no horizontal offset and is pushed
			// along +z.
			class_243 push = horizontal.method_1027() < 1.0E-5D ? new class_243(0.0D, 0.0D, 1.0D) : horizontal.method_1029();
			if (centerDamage > 0.0F) {
				target.field_6008 = 0;
				target.method_5643(ModDamageTypes.source(world, ModDamageTypes.STORMFRONT_LIGHTNING, source), (float) (centerDamage * (0.35D + falloff * 0.65D)));
			}
			double impulseFalloff = 0.35D + falloff * 0.65D;
			// Horizontal push uses the same 0.35 to 1 falloff as damage, and the lift ranges from
			// 0.25 at the edge to 0.5 at the centre.
			target.method_5762(
					push.field_1352 * activeConfig.landingSlamKnockback * scale * impulseFalloff,
					0.25D + falloff * 0.25D,
					push.field_1350 * activeConfig.landingSlamKnockback * scale * impulseFalloff);
			target.field_6037 = true;
			// The stun is skipped for zero-damage slams, which only push.
			if (centerDamage > 0.0F) {
				target.method_6092(new class_1293(class_1294.field_5909, activeConfig.stunTicks, 2, false, true, true));
			}
			if (target instanceof class_3222 targetPlayer) {
				ScreenShakeNetworking.send(targetPlayer, (float) (0.7D + falloff * 0.7D), 10);
			}
		}
		// A bolt lands at the centre only when the centre damage reaches
		// flightSlamLightningMinimumDamage.
		if (centerDamage >= activeConfig.flightSlamLightningMinimumDamage) {
			spawnLightning(world, center, true);
		}
		world.method_43128(null, center.field_1352, center.field_1351, center.field_1350, class_3417.field_14865, class_3419.field_15248, 1.0F * scale, 1.25F);
		world.method_43128(null, center.field_1352, center.field_1351, center.field_1350, class_3417.field_15152, class_3419.field_15248, 0.65F, 1.55F);
		SpatialAbilityAudio.explosion(world, center, 0.75F * scale, radius);
		// The ground ring visual is optional, and mob contacts pass false for it.
		if (groundRingVisual) {
			StormfrontNetworking.broadcastSlam(world, center, radius);
		}
		return true;
	}

	private static final FlightProfile STORMFRONT_FLIGHT_PROFILE = new FlightProfile() {
		@Override
		public boolean usesControlledTierFlight() {
			return true;
		}

		@Override
		public double getHoverHeight() {
			return StormfrontConfig.current().hoverHeight;
		}

		@Override
		public double getHoverDamping() {
			return StormfrontConfig.current().hoverDamping;
		}

		@Override
		public double getMaximumFlightSpeed() {
			return StormfrontConfig.current().maximumFlightSpeed;
		}

		@Override
		public double getFlightUpwardAcceleration() {
			return StormfrontConfig.current().flightUpwardAcceleration;
		}

		@Override
		public boolean canStartFlight(class_3222 player, FlightState state) {
			// FlightManager is given StormState objects here, so the cast to StormState is what
			// reads this player's energy.
			return hasUnlimitedEnergy(player) || ((StormState) state).energy >= FLIGHT_MINIMUM_START_ENERGY;
		}

		@Override
		public boolean spendFlightEnergy(class_3222 player, FlightState state, FlightPhase phase) {
			StormfrontConfig config = StormfrontConfig.current();
			// Player phases map RISING, SPRINT and HOVER to their per-second rates over 20; other
			// phases cost nothing.
			double cost = switch (phase) {
			case RISING -> config.risingEnergyPerSecond / 20.0D;
			case SPRINT -> config.flightEnergyPerSecond / 20.0D;
			case HOVER -> config.hoverEnergyPerSecond / 20.0D;
			default -> 0.0D;
			};
			return spendEnergy(player, (StormState) state, cost);
		}

		@Override
		public void stopFlightForNoEnergy(class_3222 player, FlightState state, long worldTime) {
			FlightManager.stopFlightForNoEnergyGeneric(player, state, worldTime);
		}

		@Override
		public void playFlightWhoosh(class_3222 player) {
			SuperSpeedPower.playFlightWhoosh(player);
		}

		@Override
		public void emitFlightShockwave(class_3222 player, FlightState state, class_243 direction) {
			class_243 center = player.method_19538().method_1031(0.0D, player.method_17682() * 0.55D, 0.0D);
			class_243 normal = direction.method_1027() < 1.0E-5D ? player.method_5828(1.0F).method_22882() : direction.method_22882();
			StormfrontNetworking.broadcastFlightShockwave(player.method_51469(), center, normal, 6.8D);
		}

		@Override
		public void broadcastFlightMode(class_3222 player, FlightState state, FlightVisualMode visualMode, long worldTime) {
			int mode = switch (visualMode) {
			case RISING -> 0;
			case HOVER -> 1;
			// Sprinting with both sprintHeld and forward set sends mode 4 instead of 2.
			case SPRINT -> state.sprintHeld && state.forward ? 4 : 2;
			case SLAM -> 3;
			};
			// An unchanged mode is resent at most once every 4 ticks; a changed mode is sent at
			// once.
			if (state.lastBroadcastFlightMode == mode && worldTime < state.nextFlightBroadcastTick) {
				return;
			}
			state.lastBroadcastFlightMode = mode;
			state.nextFlightBroadcastTick = worldTime + 4L;
			StormfrontNetworking.broadcastFlight(player, mode);
		}

		@Override
		public void resetFlightBroadcast(class_3222 player, FlightState state) {
			// Only sends the clear when a mode was broadcast before, then resets both fields so
			// the next mode goes out immediately.
			if (state.lastBroadcastFlightMode >= 0) {
				StormfrontNetworking.broadcastFlight(player, -1);
			}
			state.lastBroadcastFlightMode = -1;
			state.nextFlightBroadcastTick = 0L;
		}

		@Override
		public boolean performLandingSlam(class_3222 player, class_243 center, float scale, boolean groundRingVisual, boolean spendSlamEnergy) {
			return performFlightLandingSlam(player, center, scale, groundRingVisual, spendSlamEnergy);
		}

		@Override
		public boolean performEntityImpactSlam(class_3222 player, class_243 center, float visualScale, float centerDamage, boolean spendSlamEnergy) {
			return performFlightLandingSlam(player, center, visualScale, centerDamage, false, spendSlamEnergy);
		}

		@Override
		public double getLandingSlamRadius(float scale) {
			return StormfrontConfig.current().landingSlamRadius * scale;
		}

		@Override
		public void broadcastFlightShockwave(class_3222 player, class_243 center, class_243 normal, double radius) {
			StormfrontNetworking.broadcastFlightShockwave(player.method_51469(), center, normal, radius);
		}

		@Override
		public void broadcastLandingSlam(class_3222 player, class_243 center, double radius) {
			StormfrontNetworking.broadcastSlam(player.method_51469(), center, radius);
		}

		@Override
		public void sendScreenShake(class_3222 player, float intensity, int ticks) {
			ScreenShakeNetworking.send(player, intensity, ticks);
		}

		@Override
		public void onFlightImpact(class_3222 player, class_3222 targetPlayer) {
		}

		@Override
		public double getHoverVertical(double velocityY) {
			// Keeps 18 percent of the current vertical speed while hovering, damping bobbing.
			return velocityY * 0.18D;
		}

		@Override
		public double getRisingVertical(double velocityY) {
			// Adds the climb rate to any upward speed and caps it at 65 percent of top speed: max
			// 1.0, rate 0.1 and vy 0.5 give min(0.65, 0.6) = 0.6.
			return Math.min(StormfrontConfig.current().maximumFlightSpeed * 0.65D,
					Math.max(0.0D, velocityY) + StormfrontConfig.current().flightUpwardAcceleration);
		}

		@Override
		public void onFlightTick(class_3222 player, FlightState state, FlightVisualMode visualMode) {
			StormfrontConfig config = StormfrontConfig.current();
			double groundArcDistance = config.hoverHeight + 2.0D;
			double groundDistance = FlightManager.distanceToGround(player, groundArcDistance + 1.0D);
			// Ground damage applies only in HOVER mode and within hoverHeight + 2 of the ground.
			if (visualMode == FlightVisualMode.HOVER && groundDistance <= groundArcDistance) {
				StormfrontManager.tickHoverGroundLightningDamage(player, (StormState) state, groundDistance);
			}
		}
	};

	private static void tickHoverGroundLightningDamage(class_3222 player, StormState state, double groundDistance) {
		long worldTime = player.method_51469().method_8510();
		// Each player keeps its own next-damage tick, so pulses are 20 ticks apart per player
		// rather than tied to world time.
		if (worldTime < state.nextHoverGroundLightningDamageTick) {
			return;
		}
		state.nextHoverGroundLightningDamageTick = worldTime + HOVER_GROUND_LIGHTNING_DAMAGE_INTERVAL_TICKS;
		// Same height clamp as the mob version: one block past the ground, between 1 and
		// hoverHeight + 2.
		double height = Math.max(1.0D, Math.min(groundDistance + 1.0D, StormfrontConfig.current().hoverHeight + 2.0D));
		class_238 area = player.method_5829()
				.method_1009(HOVER_GROUND_LIGHTNING_RADIUS, 0.0D, HOVER_GROUND_LIGHTNING_RADIUS)
				.method_1012(0.0D, -height, 0.0D);
		for (class_1309 target : player.method_51469().method_8390(class_1309.class, area, class_1309::method_5805)) {
			if (target == player) {
				continue;
			}
			target.method_5643(ModDamageTypes.source(player.method_51469(), ModDamageTypes.STORMFRONT_LIGHTNING, player),
					(float) StormfrontConfig.current().hoverLightningDamage);
		}
	}

	private static void tickFlight(class_3222 player, StormState state) {
		// Flight only runs with the STORM_FLIGHT passive; losing it mid-flight resets managed
		// flight once, and later ticks skip the reset because the state is no longer in flight.
		if (PassiveAccess.hasForPower(player, PassiveRegistry.STORM_FLIGHT, ModPowers.STORMFRONT)) {
			FlightManager.tickVanillaFlight(player, state, STORMFRONT_FLIGHT_PROFILE);
		} else if (FlightManager.isInFlightState(state) || state.flying) {
			FlightManager.resetManagedVanillaFlight(player, state, STORMFRONT_FLIGHT_PROFILE, true);
		}
	}

	private static void spawnLightning(class_3218 world, class_243 position, boolean cosmetic) {
		// A null entity from method_5883 simply means no bolt is spawned.
		class_1538 lightning = class_1299.field_6112.method_5883(world);
		if (lightning == null) {
			return;
		}
		lightning.method_29495(position);
		lightning.method_29498(cosmetic);
		world.method_8649(lightning);
	}

	/**
	 * Only class_1452, class_1646 and class_1548 targets are handed to method_5800 with a bolt
	 * entity that is never added to the world.
	 */
	private static void applyVanillaLightningTransform(class_1309 target) {
		if (!(target instanceof class_1452) && !(target instanceof class_1646) && !(target instanceof class_1548)) {
			return;
		}
		class_1538 lightning = class_1299.field_6112.method_5883(target.method_37908());
		if (lightning != null && target.method_37908() instanceof class_3218 world) {
			lightning.method_29495(target.method_19538());
			lightning.method_29498(true);
			target.method_5800(world, lightning);
		}
	}

	/**
	 * Drops one cosmetic bolt at a random spot within radius of a STORMFRONT player, traced down
	 * to the first block below.
	 */
	public static void spawnUncontrolledLightning(class_3222 player, double radius) {
		if (!player.method_5805() || !PowerAbilityAccess.has(player, ModPowers.STORMFRONT)) {
			return;
		}
		class_3218 world = player.method_51469();
		double angle = player.method_6051().method_43058() * Math.PI * 2.0D;
		// The square root spreads points evenly over the disc instead of crowding the centre.
		double distance = Math.sqrt(player.method_6051().method_43058()) * Math.max(0.0D, radius);
		class_243 sample = player.method_19538().method_1031(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
		// The trace starts at least 4 above and ends at least 8 below the sampled spot, growing
		// with larger radii.
		class_243 start = sample.method_1031(0.0D, Math.max(4.0D, radius), 0.0D);
		class_243 end = sample.method_1031(0.0D, -Math.max(8.0D, radius + 4.0D), 0.0D);
		class_3965 hit = world.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
		class_243 position = hit.method_17783() == class_239.class_240.field_1333 ? sample : hit.method_17784();
		// When the found point lies in a block for which method_26215 is false, the bolt is lifted
		// by 0.08.
		if (!world.method_8320(class_2338.method_49638(position)).method_26215()) {
			position = position.method_1031(0.0D, 0.08D, 0.0D);
		}
		spawnLightning(world, position, true);
		world.method_43128(null, position.field_1352, position.field_1351, position.field_1350, class_3417.field_14956,
				class_3419.field_15248, 0.45F, 1.6F);
	}

	private static boolean isConductive(class_2680 state) {
		class_2248 block = state.method_26204();
		String path = class_7923.field_41175.method_10221(block).method_12832();
		// A block conducts if it is one of six listed blocks or if its registry path contains
		// iron, copper, rail or hopper.
		return block == class_2246.field_27171
				|| block == class_2246.field_10576
				|| block == class_2246.field_23985
				|| block == class_2246.field_10535
				|| block == class_2246.field_10105
				|| block == class_2246.field_10414
				|| path.contains("iron")
				|| path.contains("copper")
				|| path.contains("rail")
				|| path.contains("hopper");
	}

	private static boolean isWearingConductiveArmor(class_1309 entity) {
		for (class_1799 stack : entity.method_5661()) {
			if (stack.method_7960()) {
				continue;
			}
			String itemPath = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
			if (itemPath.contains("iron") || itemPath.contains("chainmail") || itemPath.contains("gold")
					|| itemPath.contains("netherite") || itemPath.contains("copper")) {
				return true;
			}
		}
		return false;
	}

	private static class_243 handPosition(class_1309 player) {
		class_243 direction = player.method_5828(1.0F).method_1029();
		class_243 side = direction.method_1036(new class_243(0.0D, 1.0D, 0.0D));
		if (side.method_1027() < 1.0E-6D) {
			side = new class_243(1.0D, 0.0D, 0.0D);
		} else {
			side = side.method_1029();
		}
		// The hand point sits 0.42 ahead, 0.30 to the side and 0.20 below the storm origin.
		return stormOrigin(player).method_1019(direction.method_1021(0.42D)).method_1019(side.method_1021(0.30D)).method_1031(0.0D, -0.20D, 0.0D);
	}

	private static class_243 stormOrigin(class_1309 player) {
		// Casts start 1.45 above the entity's position and 0.35 along its look vector, which is
		// also the base for handPosition.
		return player.method_19538().method_1031(0.0D, 1.45D, 0.0D).method_1019(player.method_5828(1.0F).method_1029().method_1021(0.35D));
	}

	private static boolean canUse(class_3222 player) {
		// Being alive, having STORMFRONT or SIXSEVEN, not being silenced and not having input
		// locked are all required.
		return player.method_5805()
				&& hasLightningStrike(player)
				&& !PowerSilenceManager.isSilenced(player)
				&& !UncontrolledActivationManager.isInputLocked(player);
	}

	private static boolean hasLightningStrike(class_3222 player) {
		// SIXSEVEN grants the strike and stream too, but flight, fall immunity and some other
		// checks here ask for STORMFRONT alone.
		return PowerAbilityAccess.has(player, ModPowers.STORMFRONT)
				|| PowerAbilityAccess.has(player, ModPowers.SIXSEVEN);
	}

	private static void tickEnergy(class_3222 player, StormState state) {
		StormfrontConfig config = StormfrontConfig.current();
		// Energy is clamped first so that a bad or out-of-range value cannot carry over.
		normalizeEnergy(state, config);
		if (state.energyFailSoundCooldownTicks > 0) {
			state.energyFailSoundCooldownTicks--;
		}
		// Unlimited energy keeps the bar full and skips the recharge delay.
		if (hasUnlimitedEnergy(player)) {
			state.energy = config.maximumEnergy;
			state.spentEnergyThisTick = false;
			return;
		}
		// Recharge needs no spend this tick, a bar below full and the recharge delay passed since
		// the last spend; EnergyModifiers may change the per-tick amount.
		if (!state.spentEnergyThisTick
				&& state.energy < config.maximumEnergy
				&& player.method_37908().method_8510() - state.lastEnergyUseTick >= ENERGY_RECHARGE_DELAY_TICKS) {
			double recharge = config.idleRechargePerSecond / 20.0D;
			recharge = EnergyModifiers.modifyRecharge(player, recharge);
			state.energy = Math.min(config.maximumEnergy, state.energy + recharge);
		}
		state.spentEnergyThisTick = false;
	}

	private static boolean spendEnergy(class_3222 player, StormState state, double amount) {
		StormfrontConfig config = StormfrontConfig.current();
		normalizeEnergy(state, config);
		// The cost is adjusted by VSystemManager before any test, so modifiers can raise it, lower
		// it or make it free.
		amount = VSystemManager.adjustResourceCost(player, amount);
		// A cost of zero or below succeeds without marking a spend, so free actions do not pause
		// recharge.
		if (amount <= 0.0D || hasUnlimitedEnergy(player)) {
			if (hasUnlimitedEnergy(player)) {
				state.energy = config.maximumEnergy;
			}
			return true;
		}
		// A 0.0001 tolerance lets a spend through when energy is a rounding error short, for
		// example 4.99995 against a cost of 5.
		if (state.energy + 0.0001D < amount) {
			state.energy = Math.max(0.0D, state.energy);
			return false;
		}
		state.energy = Math.max(0.0D, state.energy - amount);
		// These two fields are what tickEnergy reads to hold back recharge for
		// ENERGY_RECHARGE_DELAY_TICKS.
		state.spentEnergyThisTick = true;
		state.lastEnergyUseTick = player.method_37908().method_8510();
		return true;
	}

	private static void normalizeEnergy(StormState state, StormfrontConfig config) {
		// NaN or infinite energy is reset to full before clamping into 0 to maximumEnergy.
		if (!Double.isFinite(state.energy)) {
			state.energy = config.maximumEnergy;
		}
		state.energy = Math.max(0.0D, Math.min(config.maximumEnergy, state.energy));
	}

	private static boolean hasUnlimitedEnergy(class_3222 player) {
		return EnergyModifiers.hasUnlimitedEnergy(player);
	}

	static double rainRechargeMultiplier() {
		return RAIN_RECHARGE_MULTIPLIER;
	}

	private static boolean hasConductiveLightning(class_1309 entity) {
		return PassiveAccess.hasForPower(entity, PassiveRegistry.CONDUCTIVE_LIGHTNING, ModPowers.STORMFRONT);
	}

	private static void sendEnergy(class_3222 player, StormState state) {
		StormfrontConfig config = StormfrontConfig.current();
		normalizeEnergy(state, config);
		// Energy is sent as a percentage of maximumEnergy, for example 60 of 150 sends 40.
		float percent = (float) (state.energy * 100.0D / config.maximumEnergy);
		// The empty flag is set only for players without unlimited energy whose energy is at zero.
		StormfrontNetworking.sendEnergy(player, percent, !hasUnlimitedEnergy(player) && state.energy <= 0.0D);
	}

	private static void sendChargeProgress(class_3222 player, StormState state) {
		boolean active = state.attacking
				&& player.method_37908().method_8510() >= state.nextStrikeAllowedTick
				&& state.strikeChargeTicks > 0;
		// Progress is the sound stage out of three, for example stage 2 sends about 0.67, and -1
		// is sent while not charging or in the repeat delay.
		float progress = active ? Math.min(1.0F, state.chargeSoundStage / 3.0F) : -1.0F;
		StormfrontNetworking.sendChargeProgress(player, progress, active, state.chargeSoundStage);
	}

	private static void playEnergyFailSound(class_3222 player, StormState state) {
		// The fail sound is throttled to once per ENERGY_FAIL_SOUND_COOLDOWN_TICKS, counted down
		// in tickEnergy.
		if (state.energyFailSoundCooldownTicks > 0) {
			return;
		}
		state.energyFailSoundCooldownTicks = ENERGY_FAIL_SOUND_COOLDOWN_TICKS;
		player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
				class_3417.field_23117.comp_349(), class_3419.field_15248, 0.7F, 1.0F);
	}

	private static StormState state(class_1309 player) {
		// Creates the state on first use, so getters that go through here also create a state.
		return STATES.computeIfAbsent(player.method_5667(), ignored -> new StormState());
	}

	public static double passiveEnergy(class_3222 player) {
		return state(player).energy;
	}

	public static void setPassiveEnergy(class_3222 player, double value) {
		StormfrontConfig config = StormfrontConfig.current();
		// Values are clamped to 0 through maximumEnergy, and no spend is recorded, so recharge
		// timing is unchanged.
		state(player).energy = Math.max(0.0D, Math.min(config.maximumEnergy, value));
	}

	public static double passiveMaximumEnergy() {
		return StormfrontConfig.current().maximumEnergy;
	}

	private static boolean spendMobEnergy(PowerCaster caster, double rawAmount) {
		if (caster == null || !(caster.entity() instanceof class_1308 mob)) {
			return false;
		}
		// Negative costs are clamped to zero before the mob cost adjustment.
		double adjusted = MobVSystemManager.adjustResourceCost(mob, Math.max(0.0D, rawAmount));
		return MobResourceAccess.tryConsume(mob, ModPowers.STORMFRONT, adjusted);
	}

	private static boolean isPlayerFlightState(StormState state) {
		// Any flight flag or non-NONE phase counts, which keeps mob casts from starting on a state
		// the player flight code is using.
		return state.flying || state.sprintFlight || state.slamDive || state.flightPhase != FlightPhase.NONE;
	}

	/**
	 * chain is true for conductive hop arcs and false for the main bolts; visualScale sizes the
	 * arc on the client.
	 */
	public record ArcSegment(class_243 start, class_243 end, boolean chain, float visualScale) {}

	/**
	 * Exactly one of target and blockPos is set for a hit; both are null when the ray ended in
	 * air.
	 */
	private record LightningHit(class_243 position, class_1309 target, class_2338 blockPos) {}

	/** Continuous (stream) chains resolve instantly; strike chains hop one tick at a time. */
	private record ChainContext(double damage, double knockback, boolean continuous, Set<class_2338> visitedBlocks, Set<UUID> hitEntities, List<ArcSegment> arcs, int hopDelayTicks) {
		/**
		 * The visited-block set, hit-entity set and arc list are shared by every hop and branch of
		 * one cast.
		 */
		private ChainContext(double damage, double knockback, boolean continuous) {
			this(damage, knockback, continuous, new HashSet<>(), new HashSet<>(), new ArrayList<>(),
					continuous ? 0 : CHAIN_HOP_DELAY_TICKS);
		}
	}

	/**
	 * Extends FlightState so FlightManager can drive flight on the same object that holds strike,
	 * stream, tether, energy and mob-session data.
	 */
	private static final class StormState extends FlightState {
		private boolean attacking;
		private boolean lightningHoldActive;
		private boolean streamFired;
		private boolean streamPoseActive;
		private int strikeChargeTicks;
		private int chargeSoundStage;
		private int streamCooldownTicks;
		private int streamHeldTicks;
		/**
		 * A LinkedHashSet keeps capture order, which fixes each target's place in the row that
		 * tickTether builds.
		 */
		private final Set<UUID> tetherTargetUuids = new LinkedHashSet<>();
		/**
		 * Stores each held target's method_5740 flag from capture time so release can put it back.
		 */
		private final Map<UUID, Boolean> tetherOriginalNoGravity = new ConcurrentHashMap<>();
		private int tetherTicks;
		private int tetherDamageTicks;
		private int tetherVisualTicks;
		private int holdSoundTicks;
		private long nextStrikeAllowedTick;
		private long streamRecoveryUntil;
		private long nextHoverGroundLightningDamageTick;
		private long nextWeatherAllowedTick;
		/**
		 * Set from the config when the state is created, so new casters start with a full bar.
		 */
		private double energy = StormfrontConfig.current().maximumEnergy;
		private boolean spentEnergyThisTick;
		/**
		 * Starts far in the past so the recharge delay has already passed, and the subtraction in
		 * tickEnergy stays within long range.
		 */
		private long lastEnergyUseTick = -4611686018427387904L;
		private int energyFailSoundCooldownTicks;
		/**
		 * A mob session stays open after mobActive turns false until stop clears the state, which
		 * keeps canStart refusing new casts meanwhile.
		 */
		private boolean mobSession;
		private boolean mobActive;
		private MobCast mobCast;
		private int mobAge;
		private class_243 mobDirection = new class_243(0.0D, 0.0D, 1.0D);
		private UUID mobTargetUuid;
	}
}
