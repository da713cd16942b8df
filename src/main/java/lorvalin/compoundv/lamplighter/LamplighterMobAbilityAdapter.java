/*
 * Connects the mob power framework to the lamplighter flame stream. register adds one ability spec
 * under ModPowers.LAMPLIGHTER that points at the shared INSTANCE. Each callback forwards the
 * caster to the matching static LamplighterManager method, so all per-caster state lives there and
 * the adapter holds none. The spec and runtime arguments are not used by any of the callbacks.
 */
package lorvalin.compoundv.lamplighter;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

public final class LamplighterMobAbilityAdapter implements MobPowerAbilityAdapter {
    public static final LamplighterMobAbilityAdapter INSTANCE = new LamplighterMobAbilityAdapter();

    private LamplighterMobAbilityAdapter() {
    }

    /**
     * The config is read once here, so streamRange is fixed into the spec when it is registered. A
     * later config change takes effect only if register runs again.
     */
    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        LamplighterConfig config = LamplighterConfig.current();
        MobPowerBehaviorRegistry.add(specs, ModPowers.LAMPLIGHTER, new MobAbilitySpec(
                MobPowerBehaviorRegistry.ability("lamplighter_flame_stream"),
                ModPowers.LAMPLIGHTER,
                class_2960.method_43902("compoundv", "lamplighter/flame_stream"),
                MobAbilitySpec.WeightClass.NORMAL, MobAbilitySpec.CooldownClass.SUSTAINED,
                80, 60, 0.0D, config.streamRange,
                false, true, true, true, false, INSTANCE
        ));
    }

    @Override
    public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        // Start checks are left entirely to LamplighterManager, with no spec-specific conditions
        // added.
        return LamplighterManager.canStart(caster);
    }

    @Override
    public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
        return LamplighterManager.start(caster);
    }

    @Override
    public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Maps the manager's three results one to one. The switch has no default, so a new result
        // constant would have to be mapped here before the code compiles.
        return switch (LamplighterManager.tick(caster)) {
            case ACTIVE -> TickResult.ACTIVE;
            case FINISHED -> TickResult.FINISHED;
            case ABORTED -> TickResult.ABORTED;
        };
    }

    @Override
    public void release(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // The release and stop callbacks stay separate: release goes to
        // LamplighterManager.release, while stop goes to cancel.
        LamplighterManager.release(caster);
    }

    @Override
    public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
        // Cancels the same way whether or not the run was aborted; the aborted flag is not
        // consulted.
        LamplighterManager.cancel(caster);
    }

    @Override
    public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return LamplighterManager.isActive(caster);
    }

    @Override
    public void depower(MobPowerCaster caster) {
        LamplighterManager.depower(caster);
    }
}
