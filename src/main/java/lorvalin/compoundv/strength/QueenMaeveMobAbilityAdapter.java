/*
 * Registers three mob abilities under the super strength power and forwards the mob ability
 * system's lifecycle calls to QueenMaeveAbilityManager through one shared INSTANCE. Each spec
 * stores its cast as a variation id of the form queen_maeve/<lowercase cast name>. cast() parses
 * that path back into the enum, so the two must stay in step. Only canStart, start and locksAim
 * read the spec; the other calls pass just the caster, so per-caster state lives in the manager.
 */
package lorvalin.compoundv.strength;

import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2960;

public final class QueenMaeveMobAbilityAdapter implements MobPowerAbilityAdapter {

    /**
     * Every spec built by spec() points at this one adapter.
     */
    public static final QueenMaeveMobAbilityAdapter INSTANCE = new QueenMaeveMobAbilityAdapter();

    private QueenMaeveMobAbilityAdapter() {
    }

    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        // Each entry gives maximum ticks, cooldown ticks and a minimum to maximum range. For
        // example, the ground pound runs up to 70 ticks, cools down for 90 and accepts targets
        // from 0 to 24 blocks.
        MobPowerBehaviorRegistry.add(specs, ModPowers.SUPER_STRENGTH,
                spec("maeve_lunge", QueenMaeveAbilityManager.MobCast.LUNGE, MobAbilitySpec.WeightClass.UTILITY,
                        MobAbilitySpec.CooldownClass.MOBILITY, 30, 60, 0.0D, 20.0D, true),
                spec("maeve_ground_pound", QueenMaeveAbilityManager.MobCast.GROUND_POUND,
                        MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.CLOSE_AOE, 70, 90, 0.0D, 24.0D, true),
                spec("maeve_clap", QueenMaeveAbilityManager.MobCast.CLAP, MobAbilitySpec.WeightClass.NORMAL,
                        MobAbilitySpec.CooldownClass.CLOSE_AOE, 60, 70, 0.0D, 28.0D, false));
    }

    private static MobAbilitySpec spec(String name, QueenMaeveAbilityManager.MobCast cast,
                                       MobAbilitySpec.WeightClass weight, MobAbilitySpec.CooldownClass cooldown,
                                       int maxTicks, int cooldownTicks, double minRange, double maxRange, boolean ground) {
        // For GROUND_POUND this builds compoundv:queen_maeve/ground_pound. Locale.ROOT keeps the
        // lowercasing independent of the system locale.
        return new MobAbilitySpec(MobPowerBehaviorRegistry.ability(name), ModPowers.SUPER_STRENGTH,
                class_2960.method_43902("compoundv", "queen_maeve/" + cast.name().toLowerCase(Locale.ROOT)), weight, cooldown,
                maxTicks, cooldownTicks, minRange, maxRange, ground, true, true, true, false, INSTANCE);
    }

    @Override
    public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        QueenMaeveAbilityManager.MobCast cast = cast(spec);
        return cast != null && QueenMaeveAbilityManager.canStart(caster, cast);
    }

    @Override
    public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
        QueenMaeveAbilityManager.MobCast cast = cast(spec);
        return cast != null && QueenMaeveAbilityManager.start(caster, cast);
    }

    @Override
    public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // False from the manager ends the ability.
        return QueenMaeveAbilityManager.tick(caster) ? TickResult.ACTIVE : TickResult.FINISHED;
    }

    @Override
    public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
        QueenMaeveAbilityManager.stop(caster, aborted);
    }

    @Override
    public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return QueenMaeveAbilityManager.isActive(caster);
    }

    @Override
    public boolean locksAim(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Because && binds tighter than ||, a lunge locks aim for its whole run. A clap locks only
        // once its age reaches the configured windup, floored at 1, so a windup of 0 still leaves
        // age 0 unlocked. A null runtime gives a null cast, and short-circuiting then skips
        // runtime.age().
        QueenMaeveAbilityManager.MobCast cast = cast(runtime == null ? null : runtime.spec());
        return cast == QueenMaeveAbilityManager.MobCast.LUNGE
                || cast == QueenMaeveAbilityManager.MobCast.CLAP
                && runtime.age() >= Math.max(1, LaserConfig.current().clapWindupTicks);
    }

    @Override
    public void depower(MobPowerCaster caster) {
        // Losing the power always counts as an aborted stop.
        QueenMaeveAbilityManager.stop(caster, true);
    }

    private static QueenMaeveAbilityManager.MobCast cast(MobAbilitySpec spec) {
        if (spec == null) {
            return null;
        }
        // Reverses spec(), so queen_maeve/ground_pound becomes GROUND_POUND. A path with no slash
        // is used whole, since lastIndexOf returns -1.
        String value = spec.variation().method_12832();
        value = value.substring(value.lastIndexOf('/') + 1).toUpperCase(Locale.ROOT);
        try {
            return QueenMaeveAbilityManager.MobCast.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
