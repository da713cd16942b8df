/*
 * Registers five Kimiko mob abilities and routes each one's lifecycle calls to the manager that
 * runs it. One adapter instance is made for each action, and switches on that action choose the
 * path. Regeneration, the two radiation modes and the downed state go to KimikoManager. The chest
 * blast runs through SoldierBoyManager with its flag set to true. Chest-blast duration and range
 * are read from KimikoConfig.current() when register runs, so they reflect whatever config is
 * current at that moment.
 */
package lorvalin.compoundv.kimiko;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.ability.AbilityRequirementRegistry;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;
import lorvalin.compoundv.soldierboy.SoldierBoyManager;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1282;
import net.minecraft.class_2960;

public final class KimikoMobAbilityAdapter implements MobPowerAbilityAdapter {
	/**
	 * Chooses which manager calls an adapter instance makes; each registered spec gets its own
	 * instance.
	 */
	private enum Action {
		REGENERATION,
		RADIATION_TAP,
		RADIATION_HOLD,
		CHEST_BLAST,
		DOWNED
	}

	private final Action action;

	private KimikoMobAbilityAdapter(Action action) {
		this.action = action;
	}

	public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
		Power power = ModPowers.KIMIKO;
		// The chest blast's run length is its charge time plus its firing time; with the defaults
		// that is 200 + 120 = 320 ticks.
		MobPowerBehaviorRegistry.add(specs, power,
				new MobAbilitySpec(MobPowerBehaviorRegistry.ability("kimiko_chest_blast"), power,
						class_2960.method_43902("compoundv", "kimiko/chest_blast"),
						MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.ULTIMATE,
						KimikoConfig.current().chestBlastChargeTicks + KimikoConfig.current().chestBlastDurationTicks,
						180, 3.0D, KimikoConfig.current().chestBlastRange, false, true, true, true,
						false, new KimikoMobAbilityAdapter(Action.CHEST_BLAST)),
				new MobAbilitySpec(MobPowerBehaviorRegistry.ability("kimiko_regeneration"), power,
						class_2960.method_43902("compoundv", "regeneration"),
						MobAbilitySpec.WeightClass.NORMAL, MobAbilitySpec.CooldownClass.SUSTAINED,
						240, 20, 0.0D, 20.0D, false, true, true, true, true,
						new KimikoMobAbilityAdapter(Action.REGENERATION)),
				new MobAbilitySpec(MobPowerBehaviorRegistry.ability("kimiko_radiation_tap"), power,
						class_2960.method_43902("compoundv", "radiation_tap"),
						MobAbilitySpec.WeightClass.NORMAL, MobAbilitySpec.CooldownClass.CLOSE_AOE,
						2, 12, 0.0D, 14.0D, false, true, false, true, true,
						new KimikoMobAbilityAdapter(Action.RADIATION_TAP)),
				new MobAbilitySpec(MobPowerBehaviorRegistry.ability("kimiko_radiation_hold"), power,
						class_2960.method_43902("compoundv", "radiation_hold"),
						MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.SUSTAINED,
						120, 20, 0.0D, 16.0D, false, true, true, true, true,
						new KimikoMobAbilityAdapter(Action.RADIATION_HOLD)),
				new MobAbilitySpec(MobPowerBehaviorRegistry.ability("kimiko_downed"), power,
						class_2960.method_43902("compoundv", "kimiko_downed"),
						MobAbilitySpec.WeightClass.UTILITY, MobAbilitySpec.CooldownClass.ULTIMATE,
						120, 1200, 0.0D, 40.0D, false, true, true, true, true,
						new KimikoMobAbilityAdapter(Action.DOWNED)));
	}

	@Override
	public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
		// Tap and hold share one gate, the radiation unlock plus KimikoManager's "radiation"
		// check. The chest blast needs its own unlock before SoldierBoyManager is asked.
		return switch (action) {
		case REGENERATION -> KimikoManager.canStart(caster, "regeneration");
		case RADIATION_TAP, RADIATION_HOLD ->
				AbilityRequirementRegistry.isUnlocked(caster.entity(), AbilityRequirementRegistry.KIMIKO_RADIATION)
					&& KimikoManager.canStart(caster, "radiation");
		case CHEST_BLAST ->
				AbilityRequirementRegistry.isUnlocked(caster.entity(), AbilityRequirementRegistry.KIMIKO_CHEST_BLAST)
					&& SoldierBoyManager.canStart(caster, true);
		// Downed can only start while the entity is already downed, and start repeats the same
		// test.
		case DOWNED -> KimikoManager.isDowned(caster.entity());
		};
	}

	@Override
	public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
		return switch (action) {
		case REGENERATION -> KimikoManager.startRegeneration(caster);
		case RADIATION_TAP -> KimikoManager.startRadiation(caster, false);
		case RADIATION_HOLD -> KimikoManager.startRadiation(caster, true);
		case CHEST_BLAST -> SoldierBoyManager.start(caster, true);
		case DOWNED -> KimikoManager.isDowned(caster.entity());
		};
	}

	@Override
	public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
		// Tap finishes on its first tick without calling any manager, so all of its work happens
		// in start.
		if (action == Action.RADIATION_TAP) {
			return TickResult.FINISHED;
		}
		if (action == Action.CHEST_BLAST) {
			return SoldierBoyManager.tick(caster) ? TickResult.ACTIVE : TickResult.FINISHED;
		}
		// Regeneration, hold and downed all report through the single KimikoManager.tick.
		return KimikoManager.tick(caster) ? TickResult.ACTIVE : TickResult.FINISHED;
	}

	@Override
	public void release(MobPowerCaster caster, MobAbilityRuntime runtime) {
		// Only the chest blast releases through SoldierBoyManager; every other action releases
		// through KimikoManager.
		if (action == Action.CHEST_BLAST) {
			SoldierBoyManager.release(caster);
		} else {
			KimikoManager.release(caster);
		}
	}

	@Override
	public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
		// Stopping, whether aborted or not, is the same as releasing.
		release(caster, runtime);
	}

	@Override
	public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
		// Follows the same split as release: the chest blast asks SoldierBoyManager and every
		// other action asks KimikoManager.
		if (action == Action.CHEST_BLAST) {
			return SoldierBoyManager.isActive(caster);
		}
		return KimikoManager.isActive(caster);
	}

	@Override
	public void depower(MobPowerCaster caster) {
		// Depowering always goes to KimikoManager, even for the chest-blast instance.
		KimikoManager.depower(caster);
	}

	@Override
	public boolean beforeDamage(MobPowerCaster caster, class_1282 source, float amount) {
		// Each instance gives the caster a chance to enter the downed state before damage lands.
		// The boolean from tryEnterDowned is returned unchanged.
		return KimikoManager.tryEnterDowned(caster, source, amount);
	}

	@Override
	public void idleTick(MobPowerCaster caster) {
		// Forwarded to KimikoManager for every action, chest blast included.
		KimikoManager.idleTick(caster);
	}
}
