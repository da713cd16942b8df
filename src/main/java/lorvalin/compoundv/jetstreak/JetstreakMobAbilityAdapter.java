/*
 * Connects the jetstreak flight power to the mob ability system. register adds one powered-flight
 * spec whose adapter is the shared INSTANCE. Each lifecycle hook (start, tick, stop, depower and
 * the active checks) forwards to JetstreakManager, keyed by the caster. The adapter keeps no state
 * of its own, so all flight state lives in JetstreakManager, and movement ownership for mobs comes
 * from MobFlightController.
 */
package lorvalin.compoundv.jetstreak;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobFlightController;
import lorvalin.compoundv.power.mob.MobFlightProfile;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1308;
import net.minecraft.class_2960;

public final class JetstreakMobAbilityAdapter implements MobPowerAbilityAdapter {
	/**
	 * Single stateless instance shared by every mob caster; it is also the adapter handed to the
	 * spec built in register.
	 */
	public static final JetstreakMobAbilityAdapter INSTANCE = new JetstreakMobAbilityAdapter();

	private JetstreakMobAbilityAdapter() {
	}

	public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
		MobPowerBehaviorRegistry.add(specs, ModPowers.JETSTREAK, new MobAbilitySpec(MobPowerBehaviorRegistry.ability("jetstreak_flight"), ModPowers.JETSTREAK,
				class_2960.method_43902("compoundv", "jetstreak/flight"), MobAbilitySpec.WeightClass.UTILITY, MobAbilitySpec.CooldownClass.MOBILITY,
				240, 40, 5.0D, 64.0D, MobAbilitySpec.AirbornePolicy.ANY, true, true, true, false, MobAbilitySpec.FlightCapability.POWERED, INSTANCE));
	}

	@Override
	public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
		// A null spec, or one not declared with POWERED flight, is refused before JetstreakManager
		// is consulted, so this adapter only starts flight for specs like the one registered
		// above.
		return spec != null
				&& spec.flightCapability() == MobAbilitySpec.FlightCapability.POWERED
				&& JetstreakManager.canStart(caster);
	}

	@Override
	public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
		return JetstreakManager.start(caster);
	}

	@Override
	public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
		// A true result from the manager keeps the ability ACTIVE; false ends it as FINISHED.
		return JetstreakManager.tick(caster) ? TickResult.ACTIVE : TickResult.FINISHED;
	}

	@Override
	public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
		// Normal and aborted ends both go through the same JetstreakManager.stop call.
		JetstreakManager.stop(caster);
	}

	@Override
	public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
		return JetstreakManager.isActive(caster);
	}

	@Override
	public boolean ownsMovement(MobPowerCaster caster, MobAbilityRuntime runtime) {
		// Movement can be handed to MobFlightController only when the entity is a class_1308; a
		// null caster or any other entity type gives false.
		return caster != null && caster.entity() instanceof class_1308 mob && MobFlightController.ownsMovement(mob);
	}

	@Override
	public boolean ownsCommittedLifecycle(MobPowerCaster caster, MobAbilityRuntime runtime) {
		// Reports a committed lifecycle for as long as the manager says flight is active, which is
		// the same test isActive uses.
		return JetstreakManager.isActive(caster);
	}

	@Override
	public boolean locksAim(MobPowerCaster caster, MobAbilityRuntime runtime) {
		return false;
	}

	@Override
	public MobFlightProfile flightProfile(MobPowerCaster caster, MobAbilitySpec spec) {
		return JetstreakManager.mobFlightProfile();
	}

	@Override
	public void depower(MobPowerCaster caster) {
		// Losing the power ends flight through the same stop path used by stop.
		JetstreakManager.stop(caster);
	}
}
