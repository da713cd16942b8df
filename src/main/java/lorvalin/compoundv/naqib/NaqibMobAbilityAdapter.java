/*
 * Plugs the Naqib charge-and-detonate power into the shared mob ability framework. register adds
 * one spec to the spec map, and the framework then drives the single shared instance through
 * canStart, start, tick, the movement hooks and stop. Charge state lives in NaqibManager, keyed by
 * the mob, so the adapter holds no state of its own. Each tick decides whether the charge keeps
 * going, detonates or aborts, and both stop and depower cancel through the manager.
 */
package lorvalin.compoundv.naqib;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2960;

/** Charge-and-detonate ability automation for mob Naqib casters. */
public final class NaqibMobAbilityAdapter implements MobPowerAbilityAdapter {
	/**
	 * The adapter has no fields, so this one instance serves every caster.
	 */
	private static final NaqibMobAbilityAdapter INSTANCE = new NaqibMobAbilityAdapter();

	private NaqibMobAbilityAdapter() {
	}

	public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
		MobPowerBehaviorRegistry.add(specs, ModPowers.NAQIB, new MobAbilitySpec(
			NaqibManager.ABILITY,
			ModPowers.NAQIB,
			class_2960.method_43902("compoundv", "naqib/self_detonation"),
			MobAbilitySpec.WeightClass.CHARGED,
			MobAbilitySpec.CooldownClass.CLOSE_AOE,
			NaqibConfig.current().chargeTicks + 20,
			0,
			0.0,
			12.0,
			false,
			false,
			false,
			true,
			false,
			INSTANCE));
	}

	@Override
	public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
		// Refuses to start while a cooldown remains or a charge is already running, so one mob
		// never holds two overlapping charges.
		return NaqibManager.usable(caster.mob())
			&& NaqibManager.cooldown(caster.mob()) == 0
			&& !NaqibManager.charging(caster.mob());
	}

	@Override
	public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
		return NaqibManager.start(caster.mob());
	}

	@Override
	public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
		class_1309 target = caster.lockedTarget();
		// Aborts when there is no locked target, the target fails the liveness check, the target
		// is in another world, or the power is no longer usable.
		if (target == null || !target.method_5805() || target.method_37908() != caster.world() || !NaqibManager.usable(caster.mob()))
			return TickResult.ABORTED;
		if (!NaqibManager.charging(caster.mob()))
			return TickResult.ABORTED;
		// Keeps charging until NaqibManager reports the charge ready; the range checks apply only
		// at that point.
		if (!NaqibManager.ready(caster.mob()))
			return TickResult.ACTIVE;

		double strength = NaqibConfig.current().explosionStrength;
		// Detonation reach is twice the configured explosion strength. With strength 6 the reach
		// is 12, and the squared distance is compared against 144.
		double reach = strength * 2.0;
		if (caster.mob().method_5858(target) > reach * reach || !caster.mob().method_6057(target))
			return TickResult.ABORTED;
		// A release that fails counts as an abort rather than a finish.
		return NaqibManager.release(caster.mob()) ? TickResult.FINISHED : TickResult.ABORTED;
	}

	@Override
	public boolean ownsMovement(MobPowerCaster caster, MobAbilityRuntime runtime) {
		return true;
	}

	@Override
	public void tickMovement(MobPowerCaster caster, MobAbilityRuntime runtime) {
		class_1309 target = caster.lockedTarget();
		if (target == null)
			return;
		caster.trackLockedTarget(8.0);
		// Beyond 3 blocks (squared distance 9) the mob paths toward the target at speed 1.0;
		// closer than that, its navigation is stopped so it holds position while charging.
		if (caster.mob().method_5858(target) > 9.0)
			caster.mob().method_5942().method_6335(target, 1.0);
		else
			caster.mob().method_5942().method_6340();
	}

	@Override
	public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
		// The aborted flag is ignored, so a finished run and an aborted run both cancel the same
		// way.
		NaqibManager.cancel(caster.mob());
	}

	@Override
	public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
		return NaqibManager.charging(caster.mob());
	}

	@Override
	public void depower(MobPowerCaster caster) {
		NaqibManager.cancel(caster.mob());
	}
}
