/*
 * Registers four mob abilities for the Stormfront power and routes the mob power framework's
 * callbacks to StormfrontManager. register builds each spec through spec, which stores the cast's
 * enum name in the path of the variation id. Every later callback recovers the cast from that id
 * through cast, so the id format and the MobCast constant names must stay in step. INVOKE_RAIN is
 * handled apart from the other three: tick finishes it at once, stop leaves the manager alone for
 * it, and it uses the default flight profile. The adapter keeps no per-caster state and passes the
 * caster straight to the manager.
 */
package lorvalin.compoundv.stormfront;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobFlightController;
import lorvalin.compoundv.power.mob.MobFlightProfile;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;
import lorvalin.compoundv.stormfront.StormfrontManager.MobCast;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1308;
import net.minecraft.class_2960;

public final class StormfrontMobAbilityAdapter implements MobPowerAbilityAdapter {
    /**
     * Single shared instance; spec hands it to every spec it builds as that spec's adapter.
     */
    public static final StormfrontMobAbilityAdapter INSTANCE = new StormfrontMobAbilityAdapter();

    private StormfrontMobAbilityAdapter() {
    }

    /**
     * Adds the four specs to the given map under ModPowers.STORMFRONT. The rain cooldown is read
     * from StormfrontConfig.current() at the moment this runs, and its int value is stored in the
     * spec.
     */
    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        MobPowerBehaviorRegistry.add(specs, ModPowers.STORMFRONT,
                spec("stormfront_tap", MobCast.TAP_STRIKE, MobAbilitySpec.WeightClass.NORMAL, MobAbilitySpec.CooldownClass.BASIC,
                        2, 35, 2.0D, 32.0D, MobAbilitySpec.AirbornePolicy.ANY, MobAbilitySpec.FlightCapability.POWERED),
                spec("stormfront_charged", MobCast.CHARGED_STRIKE, MobAbilitySpec.WeightClass.CHARGED,
                        MobAbilitySpec.CooldownClass.CHARGED, 80, 100, 3.0D, 48.0D, MobAbilitySpec.AirbornePolicy.ANY,
                        MobAbilitySpec.FlightCapability.NONE),
                spec("stormfront_hold", MobCast.LIGHTNING_HOLD, MobAbilitySpec.WeightClass.UTILITY,
                        MobAbilitySpec.CooldownClass.SUSTAINED, 60, 180, 10.0D, 36.0D, MobAbilitySpec.AirbornePolicy.ANY,
                        MobAbilitySpec.FlightCapability.NONE),
                spec("stormfront_invoke_rain", MobCast.INVOKE_RAIN, MobAbilitySpec.WeightClass.UTILITY,
                        MobAbilitySpec.CooldownClass.FIELD, 1, StormfrontConfig.current().weatherCooldownTicks,
                        0.0D, 64.0D, MobAbilitySpec.AirbornePolicy.GROUND_ONLY, MobAbilitySpec.FlightCapability.NONE)
        );
    }

    /**
     * Builds the variation id as "stormfront/" plus the lower-cased cast name, so LIGHTNING_HOLD
     * gives "stormfront/lightning_hold", which cast turns back into the constant. Of the four
     * booleans passed, only the second changes per spec: it is true only for LIGHTNING_HOLD.
     */
    private static MobAbilitySpec spec(String id, MobCast cast, MobAbilitySpec.WeightClass weightClass,
                                       MobAbilitySpec.CooldownClass cooldownClass, int maxTicks, int cooldownTicks,
                                       double minRange, double maxRange, MobAbilitySpec.AirbornePolicy airbornePolicy,
                                       MobAbilitySpec.FlightCapability flightCapability) {
        return new MobAbilitySpec(MobPowerBehaviorRegistry.ability(id), ModPowers.STORMFRONT,
                class_2960.method_43902("compoundv", "stormfront/" + cast.name().toLowerCase(java.util.Locale.ROOT)),
                weightClass, cooldownClass, maxTicks, cooldownTicks, minRange, maxRange, airbornePolicy, true,
                cast == MobCast.LIGHTNING_HOLD, true, false, flightCapability, INSTANCE);
    }

    @Override
    public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        MobCast cast = cast(spec);
        // A spec whose id does not map to a cast can never start.
        return cast != null && StormfrontManager.canStart(caster, cast);
    }

    @Override
    public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
        MobCast cast = cast(spec);
        return cast != null && StormfrontManager.start(caster, cast);
    }

    @Override
    public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        MobCast cast = cast(runtime.spec());
        // Invoking rain is a one-shot cast with nothing to sustain.
        if (cast == MobCast.INVOKE_RAIN) {
            return TickResult.FINISHED;
        }
        // A cast keeps running only while StormfrontManager.tick returns true for the runtime's
        // age. An unknown cast finishes on its first tick.
        return cast != null && StormfrontManager.tick(caster, runtime.age()) ? TickResult.ACTIVE : TickResult.FINISHED;
    }

    @Override
    public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
        // A null runtime gives a null cast, which is not INVOKE_RAIN, so the manager is still
        // stopped. Only a rain cast skips the stop, because tick finishes it without anything to
        // sustain.
        if (cast(runtime == null ? null : runtime.spec()) != MobCast.INVOKE_RAIN) {
            StormfrontManager.stop(caster);
        }
    }

    @Override
    public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Asks the manager about the caster as a whole, whatever spec the runtime holds.
        return StormfrontManager.isActive(caster);
    }

    @Override
    public boolean locksAim(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return false;
    }

    @Override
    public boolean ownsMovement(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Movement is claimed only when the caster's entity is a class_1308 and
        // MobFlightController says it owns that entity's movement. A null caster claims nothing.
        return caster != null && caster.entity() instanceof class_1308 mob && MobFlightController.ownsMovement(mob);
    }

    @Override
    public MobFlightProfile flightProfile(MobPowerCaster caster, MobAbilitySpec spec) {
        MobCast cast = cast(spec);
        // Unknown casts and rain get MobFlightProfile.DEFAULT. The other three casts share the
        // manager's profile.
        return cast == null || cast == MobCast.INVOKE_RAIN ? MobFlightProfile.DEFAULT : StormfrontManager.mobFlightProfile();
    }

    @Override
    public void depower(MobPowerCaster caster) {
        // Stops the manager for the caster without checking which cast is running.
        StormfrontManager.stop(caster);
    }

    // Maps the last path segment of the spec's variation id back to its cast.
    private static MobCast cast(MobAbilitySpec spec) {
        if (spec == null) {
            return null;
        }
        String name = spec.variation().method_12832();
        // Keeps the text after the last '/', so "stormfront/charged_strike" becomes
        // "CHARGED_STRIKE". With no slash, lastIndexOf returns -1 and the whole path is kept.
        name = name.substring(name.lastIndexOf('/') + 1).toUpperCase(java.util.Locale.ROOT);
        try {
            // valueOf throws when no constant matches. That case is turned into null, so a foreign
            // or malformed id counts as no cast.
            return MobCast.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
