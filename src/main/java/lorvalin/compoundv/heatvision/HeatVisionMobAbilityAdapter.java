/*
 * Lets mobs with Heat Vision use the shared laser beam as a mob ability. register adds one spec
 * under HEAT_VISION that points back at INSTANCE. The mob ability system then drives the beam
 * through canStart, start, tick and stop. Each of these delegates to LaserVisionManager with the
 * caster, so beam state is held there and the adapter keeps none of its own.
 */
package lorvalin.compoundv.heatvision;

import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

public final class HeatVisionMobAbilityAdapter implements MobPowerAbilityAdapter {
    /**
     * One shared object serves every mob, because the adapter has no fields.
     */
    public static final HeatVisionMobAbilityAdapter INSTANCE = new HeatVisionMobAbilityAdapter();

    private HeatVisionMobAbilityAdapter() {}

    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        // The numbers fill the same constructor slots that HomelanderMobAbilityAdapter.spec names
        // maxTicks 160, cooldownTicks 80, minRange 4.0 and maxRange 64.0.
        MobPowerBehaviorRegistry.add(specs, ModPowers.HEAT_VISION, new MobAbilitySpec(
                MobPowerBehaviorRegistry.ability("heat_vision_laser"),
                ModPowers.HEAT_VISION,
                class_2960.method_43902("compoundv", "heat_vision/laser"),
                MobAbilitySpec.WeightClass.NORMAL,
                MobAbilitySpec.CooldownClass.SUSTAINED,
                160, 80, 4.0, 64.0,
                MobAbilitySpec.AirbornePolicy.ANY,
                true, true, true, false,
                MobAbilitySpec.FlightCapability.NONE,
                INSTANCE));
    }

    @Override
    public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        // Refuses a second start while this caster's beam is still running, then defers to the
        // manager's own mob checks.
        return !LaserVisionManager.isActive(caster) && LaserVisionManager.canStartMobBeam(caster);
    }

    @Override
    public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
        return LaserVisionManager.start(caster);
    }

    @Override
    public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Passes the runtime's age; the ability stays ACTIVE while the manager returns true and
        // ends as FINISHED otherwise, never ABORTED.
        return LaserVisionManager.tick(caster, runtime.age()) ? TickResult.ACTIVE : TickResult.FINISHED;
    }

    @Override
    public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
        // Aborted and normal stops are handled the same way.
        LaserVisionManager.stop(caster);
    }

    @Override
    public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return LaserVisionManager.isActive(caster);
    }

    @Override
    public boolean locksAim(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Aim is locked exactly while the beam is active.
        return LaserVisionManager.isActive(caster);
    }

    @Override
    public boolean allowsLiveRetargeting(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return true;
    }

    @Override
    public void depower(MobPowerCaster caster) {
        // Losing the power only stops the beam, since the adapter holds nothing else to clear.
        LaserVisionManager.stop(caster);
    }
}
