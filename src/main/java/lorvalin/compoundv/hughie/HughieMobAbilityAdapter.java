/*
 * Registers two mob abilities for the Hughie power, a directional teleport built with mode 0 and a
 * random teleport built with mode 1, and maps every adapter callback onto a static HughieManager
 * call. The stored mode is passed only to the calls that take one, canStart and startTeleport.
 * tick performs a single manager tick and reports the ability finished straight away, while
 * idleTick keeps the manager ticking between activations. Damage interception and depowering are
 * likewise left entirely to the manager.
 */
package lorvalin.compoundv.hughie;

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

public final class HughieMobAbilityAdapter implements MobPowerAbilityAdapter {
    /**
     * Selects the teleport kind handed to the manager: 0 for the directional ability, 1 for the
     * random one, as built in register.
     */
    private final int mode;

    private HughieMobAbilityAdapter(int mode) {
        this.mode = mode;
    }

    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        Power power = ModPowers.HUGHIE;
        // Both specs use the same weight class, cooldown class, integers and flags, and differ
        // only in ability key, id, the two decimal arguments and the adapter mode.
        MobPowerBehaviorRegistry.add(specs, power,
                new MobAbilitySpec(MobPowerBehaviorRegistry.ability("hughie_directional_teleport"), power,
                        class_2960.method_43902("compoundv", "directional_teleport"), MobAbilitySpec.WeightClass.UTILITY,
                        MobAbilitySpec.CooldownClass.MOBILITY, 2, 10, 4.0D, 32.0D,
                        false,
                        true, false, true, true,
                        new HughieMobAbilityAdapter(0)),
                new MobAbilitySpec(MobPowerBehaviorRegistry.ability("hughie_random_teleport"), power,
                        class_2960.method_43902("compoundv", "random_teleport"), MobAbilitySpec.WeightClass.UTILITY,
                        MobAbilitySpec.CooldownClass.MOBILITY, 2, 10, 2.0D, 24.0D,
                        false,
                        true, false, true, true,
                        new HughieMobAbilityAdapter(1)));
    }

    @Override
    public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        return HughieManager.canStart(caster, mode);
    }

    @Override
    public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
        return HughieManager.startTeleport(caster, mode);
    }

    @Override
    public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        HughieManager.tick(caster);
        // Always reports FINISHED, so each activation runs for one tick, and longer effects rely
        // on idleTick continuing to drive the manager.
        return TickResult.FINISHED;
    }

    @Override
    public void release(MobPowerCaster caster, MobAbilityRuntime runtime) {
        HughieManager.release(caster);
    }

    @Override
    public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
        // An aborted stop and a normal stop take the same path through release.
        release(caster, runtime);
    }

    @Override
    public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return HughieManager.isActive(caster);
    }

    @Override
    public void depower(MobPowerCaster caster) {
        HughieManager.depower(caster);
    }

    @Override
    public boolean beforeDamage(MobPowerCaster caster, class_1282 source, float amount) {
        // The manager receives the caster's entity rather than the caster, and its answer decides
        // whether the incoming damage is cancelled.
        return HughieManager.shouldCancelDamage(caster.entity(), source, amount);
    }

    @Override
    public void idleTick(MobPowerCaster caster) {
        HughieManager.tick(caster);
    }
}
