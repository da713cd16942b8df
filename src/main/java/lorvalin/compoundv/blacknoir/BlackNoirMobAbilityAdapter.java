/*
 * Connects Black Noir's mob-driven casting to the shared mob ability system. register() adds one
 * climb spec under the BLACK_NOIR power, and the singleton adapter passes every lifecycle callback
 * to the matching BlackNoirManager method. The cast to run is stored in the spec's variation id
 * path and recovered by cast(), so the naming in spec() and cast() must match.
 */
package lorvalin.compoundv.blacknoir;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1282;
import net.minecraft.class_2960;

public final class BlackNoirMobAbilityAdapter implements MobPowerAbilityAdapter {
    public static final BlackNoirMobAbilityAdapter INSTANCE = new BlackNoirMobAbilityAdapter();

    private BlackNoirMobAbilityAdapter() {
    }

    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        // Climb: 40 max ticks, 30-tick cooldown, range 0 to 24, ground flag false.
        MobPowerBehaviorRegistry.add(specs, ModPowers.BLACK_NOIR,
            spec("black_noir_climb", BlackNoirManager.MobCast.CLIMB,
                MobAbilitySpec.WeightClass.NORMAL, MobAbilitySpec.CooldownClass.MOBILITY,
                40, 30, 0.0, 24.0, false));
    }

    private static MobAbilitySpec spec(String name, BlackNoirManager.MobCast cast,
                                       MobAbilitySpec.WeightClass weight,
                                       MobAbilitySpec.CooldownClass cooldown,
                                       int maxTicks, int cooldownTicks, double minRange, double maxRange,
                                       boolean ground) {
        // Variation id is compoundv:black_noir/ plus the lower-cased cast name, so CLIMB gives
        // black_noir/climb; two of the flags are true only for CLIMB.
        return new MobAbilitySpec(MobPowerBehaviorRegistry.ability(name), ModPowers.BLACK_NOIR,
            class_2960.method_43902("compoundv", "black_noir/" + cast.name().toLowerCase(Locale.ROOT)),
            weight, cooldown, maxTicks, cooldownTicks, minRange, maxRange,
            ground, true, cast == BlackNoirManager.MobCast.CLIMB, true,
            cast == BlackNoirManager.MobCast.CLIMB, INSTANCE);
    }

    @Override
    public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        BlackNoirManager.MobCast cast = cast(spec);
        return cast != null && BlackNoirManager.canStart(caster, cast);
    }

    @Override
    public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
        BlackNoirManager.MobCast cast = cast(spec);
        return cast != null && BlackNoirManager.start(caster, cast);
    }

    @Override
    public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // BlackNoirManager.tick takes the runtime age and reports whether the cast continues.
        return BlackNoirManager.tick(caster, runtime.age()) ? TickResult.ACTIVE : TickResult.FINISHED;
    }

    @Override
    public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
        // Aborted and normal stops are handled the same way.
        BlackNoirManager.stop(caster);
    }

    @Override
    public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return BlackNoirManager.isActive(caster);
    }

    @Override
    public void idleTick(MobPowerCaster caster) {
        BlackNoirManager.idleTick(caster);
    }

    @Override
    public boolean beforeDamage(MobPowerCaster caster, class_1282 source, float amount) {
        return BlackNoirManager.shouldCancelDamage(caster.entity(), source, amount);
    }

    @Override
    public void depower(MobPowerCaster caster) {
        // Null casters or casters without a mob are skipped.
        if (caster != null && caster.mob() != null) {
            BlackNoirManager.removeMob(caster.mob());
        }
    }

    private static BlackNoirManager.MobCast cast(MobAbilitySpec spec) {
        if (spec == null) return null;
        // Keeps the text after the last '/', upper-cased, so black_noir/climb becomes CLIMB; a
        // path without '/' is used whole, because lastIndexOf returns -1.
        String value = spec.variation().method_12832();
        value = value.substring(value.lastIndexOf('/') + 1).toUpperCase(Locale.ROOT);
        try {
            return BlackNoirManager.MobCast.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
