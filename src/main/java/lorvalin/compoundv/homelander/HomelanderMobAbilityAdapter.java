/*
 * Exposes three Homelander mob abilities, a laser, a ground pound and a clap, all under LASER_EYES
 * and all served by one adapter instance. Each call works out which ability it concerns from the
 * spec's variation id: the last path segment, upper-cased, is looked up in HomelanderCast. The
 * laser is delegated to LaserVisionManager, while the other two go to HomelanderAbilityManager
 * with the matching MobCast. Every lifecycle method therefore branches on that cast.
 */
package lorvalin.compoundv.homelander;

import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobFlightProfile;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2960;

public final class HomelanderMobAbilityAdapter implements MobPowerAbilityAdapter {
    public static final HomelanderMobAbilityAdapter INSTANCE = new HomelanderMobAbilityAdapter();

    private HomelanderMobAbilityAdapter() {}

    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        // All three specs go under LASER_EYES, so a mob with that power gets every one of them;
        // the pound and clap are ground-only close-range casts, while the laser may run airborne
        // with powered flight.
        MobPowerBehaviorRegistry.add(specs, ModPowers.LASER_EYES,
                spec("homelander_laser", HomelanderCast.LASER, MobAbilitySpec.WeightClass.NORMAL,
                        MobAbilitySpec.CooldownClass.SUSTAINED, 160, 80, 4.0, 64.0,
                        MobAbilitySpec.AirbornePolicy.ANY, MobAbilitySpec.FlightCapability.POWERED, true),
                spec("homelander_ground_pound", HomelanderCast.GROUND_POUND, MobAbilitySpec.WeightClass.CHARGED,
                        MobAbilitySpec.CooldownClass.CLOSE_AOE, 70, 100, 0.0, 24.0,
                        MobAbilitySpec.AirbornePolicy.GROUND_ONLY, MobAbilitySpec.FlightCapability.NONE, true),
                spec("homelander_clap", HomelanderCast.CLAP, MobAbilitySpec.WeightClass.NORMAL,
                        MobAbilitySpec.CooldownClass.CLOSE_AOE, 60, 70, 0.0, 28.0,
                        MobAbilitySpec.AirbornePolicy.GROUND_ONLY, MobAbilitySpec.FlightCapability.NONE, true));
    }

    private static MobAbilitySpec spec(String name, HomelanderCast cast,
                                       MobAbilitySpec.WeightClass weight, MobAbilitySpec.CooldownClass cooldown,
                                       int maxTicks, int cooldownTicks, double minRange, double maxRange,
                                       MobAbilitySpec.AirbornePolicy airbornePolicy,
                                       MobAbilitySpec.FlightCapability flight, boolean sustained) {
        // Builds the variation id as compoundv:homelander/ plus the lowercase cast name; for
        // example, GROUND_POUND gives homelander/ground_pound, which cast() turns back into the
        // constant.
        return new MobAbilitySpec(MobPowerBehaviorRegistry.ability(name), ModPowers.LASER_EYES,
                class_2960.method_43902("compoundv", "homelander/" + cast.name().toLowerCase(Locale.ROOT)),
                weight, cooldown, maxTicks, cooldownTicks, minRange, maxRange, airbornePolicy,
                true, sustained, true, false, flight, INSTANCE);
    }

    @Override
    public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        HomelanderCast cast = cast(spec);
        // A spec whose variation matches no cast can never start.
        if (cast == null) return false;
        return cast == HomelanderCast.LASER
                ? !LaserVisionManager.isActive(caster) && LaserVisionManager.canStartMobBeam(caster)
                : HomelanderAbilityManager.canStart(caster, cast.managerCast);
    }

    @Override
    public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
        HomelanderCast cast = cast(spec);
        if (cast == null) return false;
        // Stores the ordinal under "cast"; the other methods here recover the cast from
        // runtime.spec() instead of reading this value.
        runtime.set("cast", cast.ordinal());
        return cast == HomelanderCast.LASER
                ? LaserVisionManager.start(caster)
                : HomelanderAbilityManager.start(caster, cast.managerCast);
    }

    @Override
    public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        HomelanderCast cast = cast(runtime.spec());
        // An unrecognized variation ends the ability as ABORTED rather than FINISHED.
        if (cast == null) return TickResult.ABORTED;
        boolean active = cast == HomelanderCast.LASER
                ? LaserVisionManager.tick(caster, runtime.age())
                : HomelanderAbilityManager.tick(caster);
        return active ? TickResult.ACTIVE : TickResult.FINISHED;
    }

    @Override
    public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
        // A null runtime or unknown cast stops nothing; only the ground pound and clap receive the
        // aborted flag.
        HomelanderCast cast = cast(runtime == null ? null : runtime.spec());
        if (cast == HomelanderCast.LASER) LaserVisionManager.stop(caster);
        else if (cast != null) HomelanderAbilityManager.stop(caster, aborted);
    }

    @Override
    public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
        HomelanderCast cast = cast(runtime == null ? null : runtime.spec());
        return cast == HomelanderCast.LASER
                ? LaserVisionManager.isActive(caster)
                : cast != null && HomelanderAbilityManager.isActive(caster);
    }

    @Override
    public boolean locksAim(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return runtime != null && cast(runtime.spec()) == HomelanderCast.LASER
                && LaserVisionManager.isActive(caster);
    }

    @Override
    public boolean ownsCommittedLifecycle(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Returns false for every cast.
        return false;
    }

    @Override
    public boolean allowsLiveRetargeting(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Allowed for the laser whether or not its beam is currently running.
        return runtime != null && cast(runtime.spec()) == HomelanderCast.LASER;
    }

    @Override
    public MobFlightProfile flightProfile(MobPowerCaster caster, MobAbilitySpec spec) {
        // Only the laser uses the manager's flight profile; the ground-only casts get DEFAULT.
        return cast(spec) == HomelanderCast.LASER
                ? LaserVisionManager.mobFlightProfile()
                : MobFlightProfile.DEFAULT;
    }

    @Override
    public void depower(MobPowerCaster caster) {
        // Stops both managers without checking which cast is running, and always marks the
        // non-laser stop as aborted.
        LaserVisionManager.stop(caster);
        HomelanderAbilityManager.stop(caster, true);
    }

    private static HomelanderCast cast(MobAbilitySpec spec) {
        if (spec == null) return null;
        String variation = spec.variation().method_12832();
        // For example, homelander/clap becomes CLAP; a path with no slash is used whole, because
        // lastIndexOf gives -1 and substring then starts at 0.
        variation = variation.substring(variation.lastIndexOf('/') + 1).toUpperCase(Locale.ROOT);
        try {
            return HomelanderCast.valueOf(variation);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private enum HomelanderCast {
        /**
         * LASER carries no MobCast because it is never passed to HomelanderAbilityManager.
         */
        LASER(null), GROUND_POUND(HomelanderAbilityManager.MobCast.GROUND_POUND), CLAP(HomelanderAbilityManager.MobCast.CLAP);
        private final HomelanderAbilityManager.MobCast managerCast;
        HomelanderCast(HomelanderAbilityManager.MobCast managerCast) { this.managerCast = managerCast; }
    }
}
