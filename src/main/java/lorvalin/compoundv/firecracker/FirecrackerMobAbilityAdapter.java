/*
 * Connects the Firecracker spark to the mob ability system. register adds one spec under the
 * FIRECRACKER power that points at the shared INSTANCE, and the hooks forward to
 * FirecrackerManager's PowerCaster methods.
 */
package lorvalin.compoundv.firecracker;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.List;
import java.util.Map;

/** Lets mobs with the Firecracker power use its spark as an instant ability. */
public final class FirecrackerMobAbilityAdapter implements MobPowerAbilityAdapter {
    public static final FirecrackerMobAbilityAdapter INSTANCE = new FirecrackerMobAbilityAdapter();

    private FirecrackerMobAbilityAdapter() {}

    public static void register(Map<net.minecraft.class_2960, List<MobAbilitySpec>> specs) {
        // sparkRange is read once here and copied into the spec, so a later config reload does not
        // change the range stored in it.
        MobPowerBehaviorRegistry.add(specs, ModPowers.FIRECRACKER, new MobAbilitySpec(MobPowerBehaviorRegistry.ability("firecracker_spark"), ModPowers.FIRECRACKER,
                net.minecraft.class_2960.method_43902("compoundv", "firecracker/spark"), MobAbilitySpec.WeightClass.NORMAL,
                MobAbilitySpec.CooldownClass.BASIC, 1, 40, 0.0d, FirecrackerConfig.current().sparkRange, false, true, false, true, false, INSTANCE));
    }

    @Override public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) { return FirecrackerManager.canStart(caster); }
    /**
     * The whole spark happens in start, and its return value reports whether the caster could
     * start.
     */
    @Override public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) { return FirecrackerManager.spark(caster); }
    /**
     * Maps the manager's result one-to-one onto TickResult. For a live caster this finishes on the
     * first tick.
     */
    @Override public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) { return switch (FirecrackerManager.tick(caster)) { case FINISHED -> TickResult.FINISHED; case ABORTED -> TickResult.ABORTED; }; }
    /**
     * These hooks are empty because an instant spark leaves nothing to release, stop or report as
     * active.
     */
    @Override public void release(MobPowerCaster caster, MobAbilityRuntime runtime) {}
    @Override public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {}
    @Override public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) { return false; }
    @Override public void depower(MobPowerCaster caster) { FirecrackerManager.depower(caster); }
}
