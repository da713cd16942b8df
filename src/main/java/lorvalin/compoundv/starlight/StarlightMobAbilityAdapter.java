/*
 * Adapts the Starlight power to the mob ability system. register builds three ability specs whose
 * variation identifiers end in a MobCast name, and each spec points back at the shared INSTANCE.
 * The lifecycle calls canStart, start, tick, stop and isActive recover the cast by parsing that
 * identifier and forward the work to StarlightManager. Only the charged cast gets the custom
 * flight profile, which reads its speeds from the current StarlightConfig, pays energy each tick
 * by flight phase and releases the charge when a dive reaches its target.
 */
package lorvalin.compoundv.starlight;

import lorvalin.compoundv.flight.FlightPhase;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobAbilitySpec.AirbornePolicy;
import lorvalin.compoundv.power.mob.MobAbilitySpec.CooldownClass;
import lorvalin.compoundv.power.mob.MobAbilitySpec.FlightCapability;
import lorvalin.compoundv.power.mob.MobAbilitySpec.WeightClass;
import lorvalin.compoundv.power.mob.MobFlightController;
import lorvalin.compoundv.power.mob.MobFlightProfile;
import lorvalin.compoundv.power.mob.MobFlightRuntime;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;
import lorvalin.compoundv.power.mob.MobResourceAccess;
import lorvalin.compoundv.power.mob.MobVSystemManager;
import lorvalin.compoundv.starlight.StarlightManager.MobCast;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2960;

public final class StarlightMobAbilityAdapter implements MobPowerAbilityAdapter {
	public static final StarlightMobAbilityAdapter INSTANCE = new StarlightMobAbilityAdapter();

	/**
	 * Flight tuning for the charged cast; flightProfile hands out this single shared object, and
	 * the other casts get MobFlightProfile.DEFAULT.
	 */
	private static final MobFlightProfile MOB_FLIGHT_PROFILE = new MobFlightProfile() {
		@Override
		public boolean canStartFlight(MobPowerCaster caster, MobAbilitySpec ability) {
			// All four checks must pass: the caster holds Starlight, has the flight passive
			// granted through Starlight, and StarlightManager agrees; a null caster returns false
			// before any call is made.
			return caster != null
					&& caster.has(ModPowers.STARLIGHT)
					&& PassiveAccess.hasForPower(caster.entity(), PassiveRegistry.FLIGHT, ModPowers.STARLIGHT)
					&& StarlightManager.canMobStartFlight(caster);
		}

		@Override
		public double hoverHeight(MobPowerCaster caster, MobFlightRuntime session) {
			return StarlightConfig.current().hoverHeight;
		}

		@Override
		public double maximumFlightSpeed(MobPowerCaster caster, MobFlightRuntime session) {
			return StarlightConfig.current().maximumFlightSpeed;
		}

		@Override
		public double takeoffUpwardAcceleration(MobPowerCaster caster, MobFlightRuntime session) {
			return StarlightConfig.current().flightUpwardAcceleration;
		}

		// The combat geometry below is fixed rather than read from config: a range of 12 blocks, a
		// preferred altitude of 6.5 with 4 and 9 as its minimum and maximum, and 180 ticks (9
		// seconds at 20 ticks per second) per sortie.
		@Override
		public double preferredCombatRange(MobPowerCaster caster, MobFlightRuntime session) {
			return 12.0D;
		}

		@Override
		public double preferredCombatAltitude(MobPowerCaster caster, MobFlightRuntime session) {
			return 6.5D;
		}

		@Override
		public double minimumCombatAltitude(MobPowerCaster caster, MobFlightRuntime session) {
			return 4.0D;
		}

		@Override
		public double maximumCombatAltitude(MobPowerCaster caster, MobFlightRuntime session) {
			return 9.0D;
		}

		@Override
		public int maximumSortieTicks(MobPowerCaster caster, MobFlightRuntime session) {
			return 180;
		}

		@Override
		public double orbitSpeedRatio(MobPowerCaster caster, MobFlightRuntime session) {
			return 0.42D;
		}

		@Override
		public double strafeSpeedRatio(MobPowerCaster caster, MobFlightRuntime session) {
			return 0.56D;
		}

		@Override
		public boolean allowsGroundedAbilitiesDuringResourceRecovery(MobPowerCaster caster, MobFlightRuntime session) {
			return true;
		}

		@Override
		public boolean spendFlightEnergy(MobPowerCaster caster, MobFlightRuntime session, FlightPhase phase) {
			// Resource consumption needs a mob entity, so any other caster reports that flight
			// energy could not be paid.
			if (caster == null || !(caster.entity() instanceof net.minecraft.class_1308 mob)) return false;
			StarlightConfig config = StarlightConfig.current();
			double cost;
			// Config rates are per second and are divided by 20 to get a per-tick cost, so
			// hoverEnergyPerSecond of 10 costs 0.5 each tick; phases not listed, such as RISING or
			// LANDING, cost nothing.
			switch (phase) {
				case TAKEOFF -> cost = config.risingEnergyPerSecond / 20.0D;
				case PREP_HOVER, ATTACK_HOVER, IDLE_HOVER -> cost = config.hoverEnergyPerSecond / 20.0D;
				case ATTACK_RUN, DIVE, REBOUND -> cost = config.flightEnergyPerSecond / 20.0D;
				default -> cost = 0.0D;
			}
			// Math.max stops a negative config rate from granting energy, and the cost goes
			// through the V-system adjustment before it is consumed.
			return MobResourceAccess.tryConsume(mob, ModPowers.STARLIGHT,
					MobVSystemManager.adjustResourceCost(mob, Math.max(0.0D, cost)));
		}

		@Override
		public boolean shouldDive(MobPowerCaster caster, MobFlightRuntime session, class_1309 target) {
			// A dive is chosen only once the mob's charge is ready and the target is present and
			// alive.
			return StarlightManager.isMobChargeReady(caster)
					&& target != null
					&& target.method_5805();
		}

		@Override
		public boolean shouldUseAttackRun(MobPowerCaster caster, MobFlightRuntime session, class_1309 target) {
			return false;
		}

		@Override
		public double flightContactDistance(
				MobPowerCaster caster,
				MobFlightRuntime session,
				class_1309 target,
				FlightPhase phase
		) {
			// Contact is only tested during DIVE, at 2.25 blocks; a distance of 0 in any other
			// phase gives no contact range.
			return phase == FlightPhase.DIVE ? 2.25D : 0.0D;
		}

		@Override
		public boolean refreshDiveWaypoint(MobPowerCaster caster, MobFlightRuntime session, class_1309 target) {
			// Returning true on every call asks for the dive waypoint to be refreshed each time,
			// so the dive follows a moving target.
			return true;
		}

		@Override
		public boolean onFlightContact(
				MobPowerCaster caster,
				MobFlightRuntime session,
				class_1309 target,
				FlightPhase phase
		) {
			// Charge release is the last check, so releaseMob runs only on a dive contact with a
			// live target while the charge is ready, and its result decides whether the contact
			// counts.
			return phase == FlightPhase.DIVE
					&& caster != null
					&& target != null
					&& target.method_5805()
					&& StarlightManager.isMobChargeReady(caster)
					&& StarlightManager.releaseMob(caster);
		}

		@Override
		public void broadcastFlightVisual(MobPowerCaster caster, FlightPhase phase) {
			if (caster == null) return;
			// Several phases share one client mode; any phase not listed, for example RISING's
			// counterpart states added later, falls back to FLIGHT_NONE.
			int mode = switch (phase) {
				case TAKEOFF, RISING, REBOUND -> StarlightNetworking.FLIGHT_RISING;
				case PREP_HOVER, ATTACK_HOVER, IDLE_HOVER, LANDING, HOVER -> StarlightNetworking.FLIGHT_HOVER;
				case ATTACK_RUN, SPRINT -> StarlightNetworking.FLIGHT_SPRINT;
				case DIVE -> StarlightNetworking.FLIGHT_SLAM;
				default -> StarlightNetworking.FLIGHT_NONE;
			};
			StarlightNetworking.broadcastFlight(caster.entity(), mode);
		}

		@Override
		public void clearFlightVisual(MobPowerCaster caster) {
			if (caster != null) StarlightNetworking.broadcastFlight(caster.entity(), StarlightNetworking.FLIGHT_NONE);
		}
	};

	private StarlightMobAbilityAdapter() {}

	/**
	 * The three specs are built from config values at registration time. The charged cast's
	 * estimated duration is flashChargeTicks + 160 (a flashChargeTicks of 40 gives 200), and it is
	 * airborne-only with powered flight over a range of 3 to 48. The tap takes its cooldown from
	 * config, and the absorb has a range of 0 to 32.
	 */
	public static void register(Map<class_2960, List<MobAbilitySpec>> abilities) {
		MobPowerBehaviorRegistry.add(
				abilities,
				ModPowers.STARLIGHT,
				spec("starlight_charged", MobCast.CHARGED, WeightClass.CHARGED, CooldownClass.CHARGED,
						StarlightConfig.current().flashChargeTicks + 160, 100, 3.0D, 48.0D,
						AirbornePolicy.AIRBORNE_ONLY, FlightCapability.POWERED),
				spec("starlight_tap", MobCast.TAP, WeightClass.NORMAL, CooldownClass.BASIC,
						2, StarlightConfig.current().flashTapCooldownTicks, 2.0D, 32.0D,
						AirbornePolicy.ANY, FlightCapability.NONE),
				spec("starlight_absorb", MobCast.ABSORB, WeightClass.UTILITY, CooldownClass.FIELD,
						80, 60, 0.0D, 32.0D,
						AirbornePolicy.ANY, FlightCapability.NONE)
		);
	}

	private static MobAbilitySpec spec(
			String path,
			MobCast cast,
			WeightClass weight,
			CooldownClass cooldown,
			int estimatedTicks,
			int cooldownTicks,
			double minimumRange,
			double maximumRange,
			AirbornePolicy airbornePolicy,
			FlightCapability flightCapability
	) {
		// The variation is built as compoundv:starlight/ plus the lowercase cast name, which
		// cast() turns back into a MobCast; the second boolean flag is true only for ABSORB.
		return new MobAbilitySpec(
				MobPowerBehaviorRegistry.ability(path),
				ModPowers.STARLIGHT,
				class_2960.method_43902("compoundv", "starlight/" + cast.name().toLowerCase(Locale.ROOT)),
				weight,
				cooldown,
				estimatedTicks,
				cooldownTicks,
				minimumRange,
				maximumRange,
				airbornePolicy,
				true,
				cast == MobCast.ABSORB,
				true,
				false,
				flightCapability,
				INSTANCE
		);
	}

	@Override
	public boolean canStart(MobPowerCaster caster, MobAbilitySpec ability) {
		MobCast cast = cast(ability);
		return cast != null && StarlightManager.canStart(caster, cast);
	}

	@Override
	public boolean start(MobPowerCaster caster, MobAbilitySpec ability, MobAbilityRuntime session) {
		MobCast cast = cast(ability);
		return cast != null && StarlightManager.start(caster, cast);
	}

	@Override
	public TickResult tick(MobPowerCaster caster, MobAbilityRuntime session) {
		// Each tick passes the session age to the manager, and the ability stays ACTIVE for as
		// long as the manager returns true.
		return StarlightManager.tick(caster, session.age()) ? TickResult.ACTIVE : TickResult.FINISHED;
	}

	@Override
	public void stop(MobPowerCaster caster, MobAbilityRuntime session, boolean interrupted) {
		StarlightManager.stop(caster);
	}

	@Override
	public boolean isActive(MobPowerCaster caster, MobAbilityRuntime session) {
		return StarlightManager.isActive(caster);
	}

	@Override
	public boolean ownsMovement(MobPowerCaster caster, MobAbilityRuntime session) {
		// Movement ownership comes from the flight controller's state for the mob, not from this
		// session; a caster that is not a mob never owns movement.
		return caster != null
				&& caster.entity() instanceof net.minecraft.class_1308 mob
				&& MobFlightController.ownsMovement(mob);
	}

	@Override
	public MobFlightProfile flightProfile(MobPowerCaster caster, MobAbilitySpec ability) {
		// A null or unparseable ability makes cast() return null, so the default profile is used.
		return cast(ability) == MobCast.CHARGED ? MOB_FLIGHT_PROFILE : MobFlightProfile.DEFAULT;
	}

	@Override
	public void depower(MobPowerCaster caster) {
		StarlightManager.depowerMob(caster);
	}

	/**
	 * Example: a variation path of starlight/tap is cut after the last slash to tap, upper-cased
	 * to TAP and resolved to MobCast.TAP. A path with no slash is used whole, and a name with no
	 * matching constant yields null, so canStart and start then return false.
	 */
	private static MobCast cast(MobAbilitySpec ability) {
		if (ability == null) return null;
		String variation = ability.variation().method_12832();
		int separator = variation.lastIndexOf('/');
		if (separator >= 0) variation = variation.substring(separator + 1);
		variation = variation.toUpperCase(Locale.ROOT);
		try {
			return MobCast.valueOf(variation);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}
}
