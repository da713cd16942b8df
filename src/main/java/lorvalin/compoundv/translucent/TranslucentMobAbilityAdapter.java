/*
 * Registers translucent invisibility as a mob ability spec and forwards each
 * MobPowerAbilityAdapter hook to TranslucentManager's caster methods. Mob invisibility therefore
 * shares that manager's State map, start checks and damage immunity.
 */
package lorvalin.compoundv.translucent;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1282;
import net.minecraft.class_2960;

/**
 * Holds no fields; register creates one instance per spec it adds.
 */
public final class TranslucentMobAbilityAdapter implements MobPowerAbilityAdapter {
    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        Power power = ModPowers.TRANSLUCENT;
        MobPowerBehaviorRegistry.add(specs, power, new MobAbilitySpec(
                MobPowerBehaviorRegistry.ability("translucent_invisibility"), power,
                class_2960.method_43902("compoundv", "translucent_invisibility"),
                MobAbilitySpec.WeightClass.UTILITY, MobAbilitySpec.CooldownClass.SUSTAINED,
                240, 20, 0.0D, 40.0D, false, true,
                true, true, true, new TranslucentMobAbilityAdapter()));
    }

    @Override public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        return TranslucentManager.canStart(caster);
    }

    @Override public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
        return TranslucentManager.start(caster);
    }

    /**
     * Reports ACTIVE while the caster is still invisible. It reports FINISHED once the caster
     * loses eligibility or its invisibility ends, such as after damage drains the resource store.
     */
    @Override public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return TranslucentManager.tick(caster) ? TickResult.ACTIVE : TickResult.FINISHED;
    }

    @Override public void release(MobPowerCaster caster, MobAbilityRuntime runtime) {
        TranslucentManager.release(caster);
    }

    /**
     * The aborted flag is dropped, so stopping is the same as releasing.
     */
    @Override public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
        release(caster, runtime);
    }

    @Override public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return TranslucentManager.isActive(caster);
    }

    @Override public void depower(MobPowerCaster caster) {
        TranslucentManager.depower(caster);
    }

    /**
     * Returns true only for a hit the manager blocks, after charging its cost; any other hit
     * returns false untouched.
     */
    @Override public boolean beforeDamage(MobPowerCaster caster, class_1282 source, float amount) {
        if (!TranslucentManager.blocksMeleeOrProjectileDamage(caster.entity(), source)) return false;
        TranslucentManager.onImmuneDamage(caster.entity(), amount);
        return true;
    }
}
