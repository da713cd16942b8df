/*
 * Connects the tentacle power to the mob ability framework. register adds two ability specs each
 * for BUTCHER and LOVE_SAUSAGE, and the interface methods forward every mob call to
 * ButcherManager. Each spec's variation identifier ends with the lowercased MobCast name, and cast
 * reads that suffix back, so the cast travels inside the spec rather than in adapter state.
 * INSTANCE is passed into every spec built here, making it the adapter for all four specs.
 */
package lorvalin.compoundv.butcher;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2960;

public final class ButcherMobAbilityAdapter implements MobPowerAbilityAdapter {
    public static final ButcherMobAbilityAdapter INSTANCE = new ButcherMobAbilityAdapter();

    private ButcherMobAbilityAdapter() {
    }

    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        // The tick budget and range are read from ButcherConfig.current() when register runs. A
        // later reload does not change the values already passed into these specs.
        int lifecycleTicks = lifecycleTicks(ButcherConfig.current());
        MobPowerBehaviorRegistry.add(specs, ModPowers.BUTCHER,
            spec(ModPowers.BUTCHER, "butcher_lash", ButcherManager.MobCast.LASH,
                MobAbilitySpec.WeightClass.NORMAL, MobAbilitySpec.CooldownClass.BASIC,
                lifecycleTicks, 30, 1.5, ButcherConfig.current().tentacleRange, false),
            spec(ModPowers.BUTCHER, "butcher_latch_rip", ButcherManager.MobCast.LATCH_RIP,
                MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.CLOSE_AOE,
                lifecycleTicks, 80, 1.5, ButcherConfig.current().tentacleRange, true));
        MobPowerBehaviorRegistry.add(specs, ModPowers.LOVE_SAUSAGE,
            spec(ModPowers.LOVE_SAUSAGE, "love_sausage_lash", ButcherManager.MobCast.LASH,
                MobAbilitySpec.WeightClass.NORMAL, MobAbilitySpec.CooldownClass.BASIC,
                lifecycleTicks, 30, 1.5, ButcherConfig.current().tentacleRange, false),
            spec(ModPowers.LOVE_SAUSAGE, "love_sausage_latch_rip", ButcherManager.MobCast.LATCH_RIP,
                MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.CLOSE_AOE,
                lifecycleTicks, 80, 1.5, ButcherConfig.current().tentacleRange, true));
    }

    /**
     * Estimates a full lash cycle in ticks as travel out, hold, retract and 12 extra ticks, with a
     * floor of 40. Speeds below 0.01 are treated as 0.01 so the division stays bounded. With the
     * defaults, 12.6/1.35 rounds up to 10, 12.6/0.90 gives 14, and with a 20-tick hold the total
     * is 10+20+14+12 = 56.
     */
    private static int lifecycleTicks(ButcherConfig config) {
        int travel = Math.max(1, (int) Math.ceil(config.tentacleRange / Math.max(0.01, config.tentacleTravelSpeed)));
        int retract = Math.max(1, (int) Math.ceil(config.tentacleRange / Math.max(0.01, config.retractSpeed)));
        return Math.max(40, travel + Math.max(1, config.lashHoldTicks) + retract + 12);
    }

    private static MobAbilitySpec spec(Power power, String name, ButcherManager.MobCast cast,
        MobAbilitySpec.WeightClass weight, MobAbilitySpec.CooldownClass cooldown, int maxTicks,
        int cooldownTicks, double minRange, double maxRange, boolean sustained) {
        // The variation identifier ends in the lowercased cast name, such as butcher/latch_rip,
        // which cast later parses back. The enum constant names and this path format must stay in
        // step.
        return new MobAbilitySpec(MobPowerBehaviorRegistry.ability(name), power,
            class_2960.method_43902("compoundv", "butcher/" + cast.name().toLowerCase(Locale.ROOT)),
            weight, cooldown, maxTicks, cooldownTicks, minRange, maxRange, false, true,
            sustained, true, false, INSTANCE);
    }

    @Override
    public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        ButcherManager.MobCast cast = cast(spec);
        return cast != null && ButcherManager.canStart(caster, cast);
    }

    @Override
    public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
        ButcherManager.MobCast cast = cast(spec);
        if (cast == null) {
            return false;
        }
        // Stores the cast ordinal in the runtime under "cast", although this adapter reads the
        // cast back from the spec instead.
        runtime.set("cast", cast.ordinal());
        return ButcherManager.start(caster, cast);
    }

    @Override
    public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        ButcherManager.MobCast cast = cast(runtime.spec());
        if (cast == null) {
            return TickResult.ABORTED;
        }
        ButcherManager.MobPowerTick result = ButcherManager.tick(caster);
        // ButcherManager can report FINISHED while isActive is still true. In that case the
        // ability keeps reporting ACTIVE until isActive turns false.
        if (result == ButcherManager.MobPowerTick.FINISHED && ButcherManager.isActive(caster)) {
            return TickResult.ACTIVE;
        }
        return switch (result) {
            case ACTIVE -> TickResult.ACTIVE;
            case FINISHED -> TickResult.FINISHED;
            case ABORTED -> TickResult.ABORTED;
        };
    }

    @Override
    public void release(MobPowerCaster caster, MobAbilityRuntime runtime) {
        ButcherManager.release(caster);
    }

    @Override
    public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
        ButcherManager.stop(caster, aborted);
    }

    @Override
    public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return ButcherManager.isActive(caster);
    }

    @Override
    public void depower(MobPowerCaster caster) {
        ButcherManager.depower(caster);
    }

    private static ButcherManager.MobCast cast(MobAbilitySpec spec) {
        if (spec == null) {
            return null;
        }
        String path = spec.variation().method_12832();
        // Takes the text after the last slash and uppercases it, so butcher/latch_rip yields
        // LATCH_RIP. If there is no slash, lastIndexOf returns -1 and the whole path is used.
        String value = path.substring(path.lastIndexOf('/') + 1).toUpperCase(Locale.ROOT);
        try {
            return ButcherManager.MobCast.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
