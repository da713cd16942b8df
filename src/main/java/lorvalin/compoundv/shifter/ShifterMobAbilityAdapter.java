/*
 * Registers one shifter_stalk ability for THE_SHIFTER mobs, whose cast path is inert: canStart
 * always refuses, start fails and tick aborts. The Shifter's mob behaviour instead runs through
 * idleTick, which forwards to ShifterMobManager.tick, and through depower, which forwards to
 * ShifterMobManager.onDepowered. The single stateless INSTANCE serves every caster.
 */
package lorvalin.compoundv.shifter;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

public final class ShifterMobAbilityAdapter implements MobPowerAbilityAdapter {
    private static final ShifterMobAbilityAdapter INSTANCE = new ShifterMobAbilityAdapter();
    private ShifterMobAbilityAdapter() {}

    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        // Adds the spec to the given map under THE_SHIFTER, with INSTANCE as its adapter, so both
        // hooks below reach this class.
        MobPowerBehaviorRegistry.add(specs, ModPowers.THE_SHIFTER, new MobAbilitySpec(
                MobPowerBehaviorRegistry.ability("shifter_stalk"), ModPowers.THE_SHIFTER,
                class_2960.method_43902("compoundv", "the_shifter/stalk"), MobAbilitySpec.WeightClass.UTILITY,
                MobAbilitySpec.CooldownClass.FIELD, 1, 0, 0.0D, 0.0D, MobAbilitySpec.AirbornePolicy.ANY,
                true, false, true, true, INSTANCE));
    }

    /**
     * The ability never starts as a cast.
     */
    @Override public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) { return false; }
    @Override public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) { return false; }
    @Override public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) { return TickResult.ABORTED; }
    @Override public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {}
    @Override public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) { return false; }

    /**
     * A null caster is ignored. Otherwise the caster's mob is handed to ShifterMobManager each
     * idle tick.
     */
    @Override public void idleTick(MobPowerCaster caster) {
        if (caster != null) ShifterMobManager.tick(caster.mob());
    }

    /**
     * Lets ShifterMobManager react when the mob loses the power.
     */
    @Override public void depower(MobPowerCaster caster) {
        if (caster != null) ShifterMobManager.onDepowered(caster.mob());
    }
}
