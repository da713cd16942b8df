/*
 * Registers Intangibility as a mob ability and implements the mob ability callbacks by forwarding
 * each one to IntangibilityManager, so mobs share the manager's start, tick, release and
 * damage-blocking logic. The adapter keeps no state of its own. register() builds one spec
 * carrying a new adapter instance and the manager's mob tick limit, and adds it to the given spec
 * map under the power.
 */
package lorvalin.compoundv.intangibility;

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

/** Mob projection of Intangibility. Mobs can phase out and avoid damage while phased. */
public final class IntangibilityMobAbilityAdapter implements MobPowerAbilityAdapter {
    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        Power power = ModPowers.INTANGIBILITY;
        MobPowerBehaviorRegistry.add(specs, power, new MobAbilitySpec(MobPowerBehaviorRegistry.ability("intangibility_phase"), power,
                class_2960.method_43902("compoundv", "intangibility_phase"), MobAbilitySpec.WeightClass.UTILITY,
                MobAbilitySpec.CooldownClass.SUSTAINED, IntangibilityManager.mobMaxTicks(), 20, 0.0D, 40.0D,
                false, true, true, true, true, new IntangibilityMobAbilityAdapter()));
    }

    @Override public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) { return IntangibilityManager.canStart(caster); }
    @Override public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) { return IntangibilityManager.start(caster); }
    /**
     * The manager's boolean tick result maps to ACTIVE while it returns true and to FINISHED once
     * it returns false.
     */
    @Override public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) { return IntangibilityManager.tick(caster) ? TickResult.ACTIVE : TickResult.FINISHED; }
    @Override public void release(MobPowerCaster caster, MobAbilityRuntime runtime) { IntangibilityManager.release(caster); }
    /**
     * Aborted and normal stops take the same path: both just release through the manager.
     */
    @Override public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) { release(caster, runtime); }
    @Override public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) { return IntangibilityManager.isActive(caster); }
    @Override public void depower(MobPowerCaster caster) { IntangibilityManager.depower(caster); }
    /**
     * Checks the caster's underlying entity against the damage source; the returned flag is the
     * manager's blocksDamage answer, unchanged.
     */
    @Override public boolean beforeDamage(MobPowerCaster caster, class_1282 source, float amount) { return IntangibilityManager.blocksDamage(caster.entity(), source); }
}
