/*
 * Connects the blood-manipulation power to the mob ability framework. register builds seven
 * ability specs from the current config and adds them under BLOOD_MANIPULATION, with each spec's
 * variation id holding an action name. canStart, start, tick, release, stop and isActive recover
 * that action from the spec and forward to the tendril, explosion, shard or piercing manager,
 * passing the caster. The shared INSTANCE is the adapter stored in every spec, and the map
 * overloads turn each manager's tick result into the framework's TickResult.
 */
package lorvalin.compoundv.blood;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2960;

public final class BloodManipulationMobAbilityAdapter implements MobPowerAbilityAdapter {
	/**
	 * The single adapter object. spec() stores it in every MobAbilitySpec it builds, and the
	 * private constructor stops any other instance from being made.
	 */
	public static final BloodManipulationMobAbilityAdapter INSTANCE = new BloodManipulationMobAbilityAdapter();

	private BloodManipulationMobAbilityAdapter() {
	}

	public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
		BloodManipulationConfig config = BloodManipulationConfig.current();
		// The beam's compression phase is a fraction of the full compression time. For example, 40
		// compression ticks with a sustained threshold of 0.5 gives 20.
		int beamCompressionTicks = compressionTicks(config, config.piercingBloodSustainedThreshold);
		// The beam's max ticks are compression, then beam duration, then 8 extra ticks. For
		// example, 20 + 60 + 8 = 88.
		int beamMaxTicks = beamCompressionTicks + config.piercingBloodBeamDurationTicks + 8;

		// The spec arguments are, in order: name, action, weight class, cooldown class, max ticks,
		// cooldown ticks, min range, max range and sustained. The two tendril entries set max
		// ticks to spawnTicks plus 50 or 80.
		MobPowerBehaviorRegistry.add(specs, ModPowers.BLOOD_MANIPULATION,
			spec("blood_tendril_lash", Action.TENDRIL_LASH,
				MobAbilitySpec.WeightClass.NORMAL, MobAbilitySpec.CooldownClass.BASIC, config.spawnTicks + 50,
				30, 1.5, config.tendrilRange, false),
			spec("blood_tendril_latch_rip", Action.TENDRIL_LATCH_RIP,
				MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.CLOSE_AOE, config.spawnTicks + 80,
				100, 1.5, config.tendrilRange, true),
			spec("blood_explosion_tap", Action.EXPLOSION_TAP,
				MobAbilitySpec.WeightClass.NORMAL, MobAbilitySpec.CooldownClass.BASIC, 1,
				config.bloodExplosionTapCooldownTicks, 1.5, config.bloodExplosionRange, false),
			spec("blood_explosion_charged", Action.EXPLOSION_CHARGED,
				MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.CHARGED,
				config.bloodExplosionConcentrationTicks + 2,
				config.bloodExplosionCompletionCooldownTicks, 1.5, config.bloodExplosionRange, true),
			spec("blood_shard_tap", Action.SHARD_TAP,
				MobAbilitySpec.WeightClass.NORMAL, MobAbilitySpec.CooldownClass.BASIC,
				config.shardMaterializationTicks + 5,
				config.shardCooldownTicks, 0.0, config.shardRange, false),
			spec("blood_shard_barrage", Action.SHARD_BARRAGE,
				MobAbilitySpec.WeightClass.NORMAL, MobAbilitySpec.CooldownClass.SUSTAINED,
				config.shardMaterializationTicks + 8,
				config.shardCooldownTicks, 0.0, config.shardRange, true),
			spec("blood_piercing_beam", Action.PIERCING_BEAM,
				MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.CHARGED, beamMaxTicks,
				120, 2.0, config.piercingBloodRange, true));
	}

	/**
	 * Clamps the threshold to [0, 1], scales the compression ticks by it and rounds up, never
	 * going below 1. For example, 40 × 0.33 = 13.2 gives 14, a threshold of 0 gives 1, and 1.4
	 * clamps to 1.0 and gives the full 40.
	 */
	private static int compressionTicks(BloodManipulationConfig config, double threshold) {
		return Math.max(1, (int) Math.ceil(
			config.piercingBloodCompressionTicks * Math.max(0.0, Math.min(1.0, threshold))));
	}

	private static MobAbilitySpec spec(String name, Action action, MobAbilitySpec.WeightClass weightClass,
			MobAbilitySpec.CooldownClass cooldownClass, int maxTicks, int cooldownTicks,
			double minRange, double maxRange, boolean sustained) {
		// The variation id is compoundv:blood/ followed by the lower-cased action name, such as
		// blood/piercing_beam, and action() parses it back. Only the sustained flag comes from the
		// caller, and the last boolean is true only for PIERCING_BEAM.
		return new MobAbilitySpec(MobPowerBehaviorRegistry.ability(name), ModPowers.BLOOD_MANIPULATION,
			class_2960.method_43902("compoundv", "blood/" + action.name().toLowerCase(Locale.ROOT)),
			weightClass, cooldownClass, maxTicks, cooldownTicks, minRange, maxRange, false, true,
			sustained, true, action == Action.PIERCING_BEAM, INSTANCE);
	}

	@Override
	public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
		// A spec whose id does not name a known action can never start.
		Action action = action(spec);
		if (action == null) {
			return false;
		}
		return switch (action) {
			case TENDRIL_LASH -> BloodManipulationManager.canStart(caster, BloodManipulationManager.MobCast.LASH);
			case TENDRIL_LATCH_RIP -> BloodManipulationManager.canStart(caster, BloodManipulationManager.MobCast.LATCH_RIP);
			case EXPLOSION_TAP -> BloodExplosionManager.canStart(caster, BloodExplosionManager.MobCast.TAP);
			case EXPLOSION_CHARGED -> BloodExplosionManager.canStart(caster, BloodExplosionManager.MobCast.CHARGED);
			case SHARD_TAP -> BloodShardManager.canStart(caster, BloodShardManager.MobCast.TAP);
			case SHARD_BARRAGE -> BloodShardManager.canStart(caster, BloodShardManager.MobCast.BARRAGE);
			case PIERCING_BEAM -> BloodPiercingManager.canStart(caster, BloodPiercingManager.MobVariant.SUSTAINED_BEAM);
		};
	}

	@Override
	public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
		Action action = action(spec);
		if (action == null) {
			return false;
		}
		// Stores the enum ordinal, so reordering the Action constants changes the value any reader
		// of "action" sees.
		runtime.set("action", action.ordinal());
		// Every action except the two tendril ones first calls dissolveForAbilitySwitch on the
		// caster's entity, before its own manager starts.
		if (action != Action.TENDRIL_LASH && action != Action.TENDRIL_LATCH_RIP) {
			BloodManipulationManager.dissolveForAbilitySwitch(caster.entity());
		}
		return switch (action) {
			case TENDRIL_LASH -> BloodManipulationManager.start(caster, BloodManipulationManager.MobCast.LASH);
			case TENDRIL_LATCH_RIP -> BloodManipulationManager.start(caster, BloodManipulationManager.MobCast.LATCH_RIP);
			case EXPLOSION_TAP -> BloodExplosionManager.start(caster, BloodExplosionManager.MobCast.TAP);
			case EXPLOSION_CHARGED -> BloodExplosionManager.start(caster, BloodExplosionManager.MobCast.CHARGED);
			case SHARD_TAP -> BloodShardManager.start(caster, BloodShardManager.MobCast.TAP);
			case SHARD_BARRAGE -> BloodShardManager.start(caster, BloodShardManager.MobCast.BARRAGE);
			case PIERCING_BEAM -> BloodPiercingManager.start(caster, BloodPiercingManager.MobVariant.SUSTAINED_BEAM);
		};
	}

	@Override
	public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
		// A spec that can't be resolved ends the ability at once as ABORTED.
		Action action = action(runtime.spec());
		if (action == null) {
			return TickResult.ABORTED;
		}
		return switch (action) {
			// Both tendril variants share one tick. The variant only matters in start, where the
			// MobCast is passed.
			case TENDRIL_LASH, TENDRIL_LATCH_RIP -> map(BloodManipulationManager.tick(caster));
			case EXPLOSION_TAP, EXPLOSION_CHARGED -> map(BloodExplosionManager.tick(caster));
			case SHARD_TAP, SHARD_BARRAGE -> map(BloodShardManager.tick(caster));
			case PIERCING_BEAM -> map(BloodPiercingManager.tick(caster));
		};
	}

	@Override
	public void release(MobPowerCaster caster, MobAbilityRuntime runtime) {
		// A null runtime resolves to a null action, so release does nothing.
		Action action = action(runtime == null ? null : runtime.spec());
		if (action == null) {
			return;
		}
		switch (action) {
			case TENDRIL_LASH, TENDRIL_LATCH_RIP -> BloodManipulationManager.release(caster);
			case EXPLOSION_TAP, EXPLOSION_CHARGED -> BloodExplosionManager.release(caster);
			case SHARD_TAP, SHARD_BARRAGE -> BloodShardManager.release(caster);
			case PIERCING_BEAM -> BloodPiercingManager.release(caster);
		}
	}

	@Override
	public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
		Action action = action(runtime == null ? null : runtime.spec());
		if (action == null) {
			return;
		}
		switch (action) {
			// The tendril manager is cancelled only on an aborted stop. The other three managers
			// are cancelled on every stop.
			case TENDRIL_LASH, TENDRIL_LATCH_RIP -> {
				if (aborted) {
					BloodManipulationManager.cancel(caster);
				}
			}
			case EXPLOSION_TAP, EXPLOSION_CHARGED -> BloodExplosionManager.cancel(caster);
			case SHARD_TAP, SHARD_BARRAGE -> BloodShardManager.cancel(caster);
			case PIERCING_BEAM -> BloodPiercingManager.cancel(caster);
		}
	}

	@Override
	public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
		Action action = action(runtime == null ? null : runtime.spec());
		if (action == null) {
			return false;
		}
		return switch (action) {
			case TENDRIL_LASH, TENDRIL_LATCH_RIP -> BloodManipulationManager.isActive(caster);
			case EXPLOSION_TAP, EXPLOSION_CHARGED -> BloodExplosionManager.isActive(caster);
			case SHARD_TAP, SHARD_BARRAGE -> BloodShardManager.isActive(caster);
			case PIERCING_BEAM -> BloodPiercingManager.isActive(caster);
		};
	}

	@Override
	public boolean locksAim(MobPowerCaster caster, MobAbilityRuntime runtime) {
		Action action = action(runtime == null ? null : runtime.spec());
		// && binds tighter than ||, so only a charged explosion or a piercing beam can lock aim,
		// and only when its manager agrees. Every other action returns false.
		return action == Action.EXPLOSION_CHARGED && BloodExplosionManager.locksAim(caster)
			|| action == Action.PIERCING_BEAM && BloodPiercingManager.locksAim(caster);
	}

	@Override
	public boolean ownsCommittedLifecycle(MobPowerCaster caster, MobAbilityRuntime runtime) {
		Action action = action(runtime == null ? null : runtime.spec());
		// Only the piercing beam can report owning the committed lifecycle.
		return action == Action.PIERCING_BEAM && BloodPiercingManager.ownsCommittedLifecycle(caster);
	}

	@Override
	public boolean allowsLiveRetargeting(MobPowerCaster caster, MobAbilityRuntime runtime) {
		Action action = action(runtime == null ? null : runtime.spec());
		// The beam may always retarget, even with a locked target. Other actions lose retargeting
		// once a target is locked. After that check, only the tendril actions may retarget, and
		// only while their manager reports the mob is still setting up.
		if (action == Action.PIERCING_BEAM) {
			return true;
		}
		if (caster.lockedTarget() != null) {
			return false;
		}
		return (action == Action.TENDRIL_LASH || action == Action.TENDRIL_LATCH_RIP)
			&& BloodManipulationManager.isMobSettingUp(caster);
	}

	@Override
	public void depower(MobPowerCaster caster) {
		// Depower reaches all four managers whatever action is running, so none keeps state for
		// this caster.
		BloodManipulationManager.depower(caster);
		BloodExplosionManager.depower(caster);
		BloodShardManager.depower(caster);
		BloodPiercingManager.depower(caster);
	}

	/**
	 * Each manager has its own MobPowerTick enum with the same three constants. These overloads
	 * map them one-to-one, and a switch over an enum with no default fails to compile if a
	 * constant is added.
	 */
	private static TickResult map(BloodManipulationManager.MobPowerTick result) {
		return switch (result) {
			case ACTIVE -> TickResult.ACTIVE;
			case FINISHED -> TickResult.FINISHED;
			case ABORTED -> TickResult.ABORTED;
		};
	}

	private static TickResult map(BloodExplosionManager.MobPowerTick result) {
		return switch (result) {
			case ACTIVE -> TickResult.ACTIVE;
			case FINISHED -> TickResult.FINISHED;
			case ABORTED -> TickResult.ABORTED;
		};
	}

	private static TickResult map(BloodShardManager.MobPowerTick result) {
		return switch (result) {
			case ACTIVE -> TickResult.ACTIVE;
			case FINISHED -> TickResult.FINISHED;
			case ABORTED -> TickResult.ABORTED;
		};
	}

	private static TickResult map(BloodPiercingManager.MobPowerTick result) {
		return switch (result) {
			case ACTIVE -> TickResult.ACTIVE;
			case FINISHED -> TickResult.FINISHED;
			case ABORTED -> TickResult.ABORTED;
		};
	}

	// The action is encoded as the last path segment of the spec's variation id.
	private static Action action(MobAbilitySpec spec) {
		if (spec == null) {
			return null;
		}
		String value = spec.variation().method_12832();
		// lastIndexOf returns -1 when there is no slash, so the whole path is used. For example,
		// blood/shard_tap becomes SHARD_TAP.
		value = value.substring(value.lastIndexOf('/') + 1).toUpperCase(Locale.ROOT);
		try {
			// valueOf throws on any name not in Action. Catching that turns it into null, which
			// callers treat as not startable, aborted or inactive.
			return Action.valueOf(value);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * The constant names must match, in upper case, the path segments spec() writes. Renaming one
	 * changes its ids and breaks action() for specs built under the old name.
	 */
	private enum Action {
		TENDRIL_LASH, TENDRIL_LATCH_RIP,
		EXPLOSION_TAP, EXPLOSION_CHARGED,
		SHARD_TAP, SHARD_BARRAGE,
		PIERCING_BEAM
	}
}
