/*
 * Plugs Soldier Boy's abilities into the mob power system. register builds ability specs for two
 * powers, and the adapter methods route each lifecycle call to one of two managers. Each spec
 * stores its cast as the last segment of its variation id, and cast() parses that segment back, so
 * routing depends on spec() always building ids that way. Chest blast calls go to
 * SoldierBoyManager, while ground pound and clap go to SoldierBoyAbilityManager with the matching
 * MobCast.
 */
package lorvalin.compoundv.soldierboy;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2960;

public final class SoldierBoyMobAbilityAdapter implements MobPowerAbilityAdapter {
	/**
	 * Single shared instance with no fields; spec() hands it to every spec it builds, so all five
	 * specs dispatch back here.
	 */
	public static final SoldierBoyMobAbilityAdapter INSTANCE = new SoldierBoyMobAbilityAdapter();

	private SoldierBoyMobAbilityAdapter() {
	}

	/**
	 * SOLDIER_BOY gets chest blast, ground pound and clap, while BOMBSIGHT gets only ground pound
	 * and clap. The chest blast cast time is the config's charge ticks plus beam duration ticks,
	 * and that sum is taken once, when this method runs.
	 */
	public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
		MobPowerBehaviorRegistry.add(specs, ModPowers.SOLDIER_BOY,
				spec(ModPowers.SOLDIER_BOY, "soldier_boy_chest_blast", SoldierCast.CHEST_BLAST,
						MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.ULTIMATE,
						SoldierBoyConfig.current().chargeTicks + SoldierBoyConfig.current().beamDurationTicks, 180,
						3.0D, 64.0D, false),
				spec(ModPowers.SOLDIER_BOY, "soldier_boy_ground_pound", SoldierCast.GROUND_POUND,
						MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.CLOSE_AOE, 70, 110,
						0.0D, 24.0D, true),
				spec(ModPowers.SOLDIER_BOY, "soldier_boy_clap", SoldierCast.CLAP,
						MobAbilitySpec.WeightClass.NORMAL, MobAbilitySpec.CooldownClass.CLOSE_AOE, 60, 80,
						0.0D, 28.0D, false));
		MobPowerBehaviorRegistry.add(specs, ModPowers.BOMBSIGHT,
				spec(ModPowers.BOMBSIGHT, "bombsight_ground_pound", SoldierCast.GROUND_POUND,
						MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.CLOSE_AOE, 70, 110,
						0.0D, 24.0D, true),
				spec(ModPowers.BOMBSIGHT, "bombsight_clap", SoldierCast.CLAP,
						MobAbilitySpec.WeightClass.NORMAL, MobAbilitySpec.CooldownClass.CLOSE_AOE, 60, 80,
						0.0D, 28.0D, false));
	}

	/**
	 * Builds the variation id as compoundv:<power path>/<cast name in lower case>. With a power
	 * path of soldier_boy and CLAP this gives compoundv:soldier_boy/clap, whose last segment
	 * cast() upper-cases back to CLAP.
	 */
	private static MobAbilitySpec spec(Power power, String id, SoldierCast cast, MobAbilitySpec.WeightClass weight,
			MobAbilitySpec.CooldownClass cooldown, int cast_time, int cooldown_ticks, double min, double max,
			boolean ground) {
		return new MobAbilitySpec(MobPowerBehaviorRegistry.ability(id), power,
				class_2960.method_43902("compoundv", power.getId().method_12832() + "/"
						+ cast.name().toLowerCase(Locale.ROOT)),
				weight, cooldown, cast_time, cooldown_ticks, min, max, ground, true, true, true, false, INSTANCE);
	}

	@Override
	public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
		SoldierCast cast = cast(spec);
		if (cast == null) {
			return false;
		}
		// For SOLDIER_BOY only, ground pound and clap are refused unless SoldierBoyManager reports
		// a complete chest blast as affordable; BOMBSIGHT specs skip this check.
		if (spec.power() == ModPowers.SOLDIER_BOY && cast != SoldierCast.CHEST_BLAST
				&& !SoldierBoyManager.canAffordCompleteChestBlast(caster)) {
			return false;
		}
		return cast == SoldierCast.CHEST_BLAST
				? SoldierBoyManager.canStart(caster)
				: SoldierBoyAbilityManager.canStart(caster, cast.managerCast);
	}

	@Override
	public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
		SoldierCast cast = cast(spec);
		if (cast == null) {
			return false;
		}
		runtime.set("cast", cast.ordinal());
		return cast == SoldierCast.CHEST_BLAST
				? SoldierBoyManager.start(caster)
				: SoldierBoyAbilityManager.start(caster, cast.managerCast);
	}

	@Override
	public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
		SoldierCast cast = cast(runtime.spec());
		if (cast == null) {
			// A spec whose variation names no cast is aborted, not finished.
			return TickResult.ABORTED;
		}
		boolean active = cast == SoldierCast.CHEST_BLAST
				? SoldierBoyManager.tick(caster)
				: SoldierBoyAbilityManager.tick(caster);
		// The manager's own tick result decides whether the ability keeps running or finishes.
		return active ? TickResult.ACTIVE : TickResult.FINISHED;
	}

	@Override
	public void release(MobPowerCaster caster, MobAbilityRuntime runtime) {
		// A null runtime yields no cast, so nothing is released.
		SoldierCast cast = cast(runtime == null ? null : runtime.spec());
		if (cast == SoldierCast.CHEST_BLAST) {
			SoldierBoyManager.release(caster);
		} else if (cast != null) {
			// Ground pound and clap have no separate release step, so they are stopped with
			// aborted set to false.
			SoldierBoyAbilityManager.stop(caster, false);
		}
	}

	@Override
	public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
		SoldierCast cast = cast(runtime == null ? null : runtime.spec());
		if (cast == SoldierCast.CHEST_BLAST) {
			SoldierBoyManager.stop(caster);
		} else if (cast != null) {
			SoldierBoyAbilityManager.stop(caster, aborted);
		}
	}

	@Override
	public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
		SoldierCast cast = cast(runtime == null ? null : runtime.spec());
		// An unknown cast reports inactive without asking either manager.
		return cast == SoldierCast.CHEST_BLAST
				? SoldierBoyManager.isActive(caster)
				: cast != null && SoldierBoyAbilityManager.isActive(caster);
	}

	@Override
	public boolean locksAim(MobPowerCaster caster, MobAbilityRuntime runtime) {
		// Only chest blast can lock aim; every other cast reports false.
		return cast(runtime == null ? null : runtime.spec()) == SoldierCast.CHEST_BLAST
				&& SoldierBoyManager.locksAim(caster);
	}

	@Override
	public boolean ownsCommittedLifecycle(MobPowerCaster caster, MobAbilityRuntime runtime) {
		return cast(runtime == null ? null : runtime.spec()) == SoldierCast.CHEST_BLAST
				&& SoldierBoyManager.ownsCommittedLifecycle(caster);
	}

	@Override
	public void depower(MobPowerCaster caster) {
		// Stops both managers without checking which cast is running, and marks any
		// ability-manager cast as aborted.
		SoldierBoyManager.stop(caster);
		SoldierBoyAbilityManager.stop(caster, true);
	}

	/**
	 * Returns null for a null spec or for a last segment that matches no constant. Every caller
	 * treats null as refuse, abort or do nothing.
	 */
	private static SoldierCast cast(MobAbilitySpec spec) {
		if (spec == null) {
			return null;
		}
		// The cast name is the last path segment of the variation id.
		String path = spec.variation().method_12832();
		path = path.substring(path.lastIndexOf('/') + 1).toUpperCase(Locale.ROOT);
		try {
			return SoldierCast.valueOf(path);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	private enum SoldierCast {
		/**
		 * Has no MobCast because chest blast is routed to SoldierBoyManager, whose calls take no
		 * cast argument.
		 */
		CHEST_BLAST(null),
		GROUND_POUND(SoldierBoyAbilityManager.MobCast.GROUND_POUND),
		CLAP(SoldierBoyAbilityManager.MobCast.CLAP);

		private final SoldierBoyAbilityManager.MobCast managerCast;

		SoldierCast(SoldierBoyAbilityManager.MobCast managerCast) {
			this.managerCast = managerCast;
		}
	}
}
