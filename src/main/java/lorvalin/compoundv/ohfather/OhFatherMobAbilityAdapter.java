/*
 * Connects the shout power to the generic mob ability system. register adds two specs for
 * ModPowers.FATHER_SPEECH, one per OhFatherManager.Cast, and each spec carries INSTANCE as its
 * adapter. The cast is encoded in the spec's variation id and recovered by cast(), and the
 * lifecycle callbacks hand the mob caster and that cast to OhFatherManager. While a run is going,
 * tick forces a release once the spec's tick limit is reached and reports FINISHED when the
 * manager says the cast is done.
 */
package lorvalin.compoundv.ohfather;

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

/** Exposes both OH FATHER projections through the generic NPC ability system. */
public final class OhFatherMobAbilityAdapter implements MobPowerAbilityAdapter {
    public static final OhFatherMobAbilityAdapter INSTANCE = new OhFatherMobAbilityAdapter();
    private OhFatherMobAbilityAdapter() {}

    /**
     * The quick shout gets a limit of 1 tick and the held pulse 60 ticks, both with a 40 tick
     * cooldown.
     */
    public static void register(Map<class_2960, List<MobAbilitySpec>> abilities) {
        MobPowerBehaviorRegistry.add(abilities, ModPowers.FATHER_SPEECH,
                spec("father_quick", OhFatherManager.Cast.QUICK_SHOUT,
                        MobAbilitySpec.WeightClass.NORMAL,
                        MobAbilitySpec.CooldownClass.BASIC, 1, 40),
                spec("father_held", OhFatherManager.Cast.HELD_PULSE,
                        MobAbilitySpec.WeightClass.NORMAL,
                        MobAbilitySpec.CooldownClass.SUSTAINED, 60, 40));
    }

    /**
     * The variation id is compoundv:oh_father/ plus the lower-case cast name, for example
     * oh_father/held_pulse, which cast() reverses. The range argument is read from
     * FatherSpeechConfig.current() when the spec is built: at defaults 24.0 * 0.7 = 16.8, the tap
     * shout range. Specs built earlier keep that value after a reload.
     */
    private static MobAbilitySpec spec(String name, OhFatherManager.Cast cast,
            MobAbilitySpec.WeightClass weight, MobAbilitySpec.CooldownClass cooldown,
            int maxTicks, int cooldownTicks) {
        return new MobAbilitySpec(MobPowerBehaviorRegistry.ability(name),
                ModPowers.FATHER_SPEECH,
                class_2960.method_43902("compoundv", "oh_father/"
                        + cast.name().toLowerCase(Locale.ROOT)),
                weight, cooldown, maxTicks, cooldownTicks, 0.0,
                FatherSpeechConfig.current().travelDistance
                        * FatherSpeechConfig.current().rangeMultiplier,
                false, true, cast == OhFatherManager.Cast.HELD_PULSE, true, false,
                INSTANCE);
    }

    @Override
    public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        // A spec whose variation names no cast cannot start.
        return cast(spec) != null && OhFatherManager.canStart(caster, cast(spec));
    }

    @Override
    public boolean start(MobPowerCaster caster, MobAbilitySpec spec,
            MobAbilityRuntime runtime) {
        OhFatherManager.Cast cast = cast(spec);
        return cast != null && OhFatherManager.start(caster, cast);
    }

    @Override
    public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Once age reaches maxTicks, the manager is told to release before ticking, and again on
        // each later tick until it reports finished; for the quick shout this starts at age 1.
        if (runtime.age() >= runtime.spec().maxTicks()) {
            OhFatherManager.release(caster);
        }
        OhFatherManager.tick(caster);
        return OhFatherManager.isFinished(caster)
                ? TickResult.FINISHED : TickResult.ACTIVE;
    }

    @Override
    public void stop(MobPowerCaster caster, MobAbilityRuntime runtime,
            boolean interrupted) {
        // An interrupted run is cancelled, and a normal end goes through finishSession.
        if (interrupted) OhFatherManager.cancel(caster);
        else OhFatherManager.finishSession(caster);
    }

    @Override
    public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return OhFatherManager.isActive(caster);
    }

    @Override
    public boolean locksAim(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Aim stays locked while an ability runtime exists.
        return runtime != null;
    }

    @Override
    public void idleTick(MobPowerCaster caster) {
        // The entity overload is ticked here only while no cast is active.
        if (!OhFatherManager.isActive(caster)) {
            OhFatherManager.tick(caster.entity());
        }
    }

    @Override
    public void depower(MobPowerCaster caster) {
        OhFatherManager.depower(caster);
    }

    private static OhFatherManager.Cast cast(MobAbilitySpec spec) {
        if (spec == null) return null;
        String path = spec.variation().method_12832();
        // Takes the text after the last slash, or the whole path when there is none, and
        // upper-cases it, so held_pulse becomes HELD_PULSE; an unknown name returns null instead
        // of throwing.
        String suffix = path.substring(path.lastIndexOf('/') + 1)
                .toUpperCase(Locale.ROOT);
        try {
            return OhFatherManager.Cast.valueOf(suffix);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
