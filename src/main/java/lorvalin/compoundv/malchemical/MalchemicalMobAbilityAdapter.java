/*
 * Connects the generic mob ability system to the Malchemical toxic breath. register adds a single
 * spec to the shared spec map and names the singleton as its adapter. Every lifecycle callback
 * then forwards the caster to MalchemicalAbilityManager. The spec and runtime arguments are never
 * read, so per-mob ability state is kept in the manager, not here.
 */
package lorvalin.compoundv.malchemical;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

/** Malchemical mob-capable ability adapter. */
public final class MalchemicalMobAbilityAdapter implements MobPowerAbilityAdapter {
    /**
     * Single stateless instance, also passed into the spec as its adapter.
     */
    public static final MalchemicalMobAbilityAdapter INSTANCE = new MalchemicalMobAbilityAdapter();

    private MalchemicalMobAbilityAdapter() {}

    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        // The config is read once at registration, so the spec keeps the toxicBreathRange of that
        // moment; a later reload does not change it unless register runs again.
        MalchemicalConfig config = MalchemicalConfig.current();
        MobPowerBehaviorRegistry.add(specs, ModPowers.MALCHEMICAL, new MobAbilitySpec(MobPowerBehaviorRegistry.ability("malchemical_toxic_breath"), ModPowers.MALCHEMICAL, class_2960.method_43902("compoundv", "malchemical/toxic_breath"), MobAbilitySpec.WeightClass.NORMAL, MobAbilitySpec.CooldownClass.SUSTAINED, 60, 60, 0.0D, config.toxicBreathRange, false, true, true, true, false, INSTANCE));
    }

    @Override
    public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        return MalchemicalAbilityManager.canStart(caster);
    }

    @Override
    public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
        return MalchemicalAbilityManager.start(caster);
    }

    @Override
    public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // The switch lists every manager result with no default, so adding a constant to that
        // result type breaks compilation here until it is mapped.
        return switch (MalchemicalAbilityManager.tick(caster)) {
            case ACTIVE -> TickResult.ACTIVE;
            case FINISHED -> TickResult.FINISHED;
            case ABORTED -> TickResult.ABORTED;
        };
    }

    @Override
    public void release(MobPowerCaster caster, MobAbilityRuntime runtime) {
        MalchemicalAbilityManager.release(caster);
    }

    @Override
    public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
        // The aborted flag is ignored: normal and aborted stops both go through cancel.
        MalchemicalAbilityManager.cancel(caster);
    }

    @Override
    public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return MalchemicalAbilityManager.isActive(caster);
    }

    @Override
    public void depower(MobPowerCaster caster) {
        MalchemicalAbilityManager.depower(caster);
    }
}
