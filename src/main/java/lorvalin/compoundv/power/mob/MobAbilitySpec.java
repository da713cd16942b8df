/*
 * Describes one mob ability: the power it needs, its duration and cooldown, the distance band to
 * its target, whether it may start grounded or airborne, its flight capability, and the adapter
 * that runs it. Every field is final and normalized in the single constructor that assigns them;
 * the three other constructors fill in defaults or reorder arguments and forward to it. isEligible
 * tests a MobPowerCaster against these rules in a fixed order and asks the adapter's canStart only
 * after every built-in rule passes. MobAbilityRuntime reads maxTicks from the spec to decide when
 * a run has expired.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.caster.MobPowerCaster;

import java.util.Objects;

import net.minecraft.class_1309;
import net.minecraft.class_2960;

public final class MobAbilitySpec {
    public enum WeightClass { NORMAL, CHARGED, UTILITY }
    public enum CooldownClass { BASIC, MOBILITY, SUSTAINED, CLOSE_AOE, CHARGED, ULTIMATE, FIELD }
    /** Whether the caster must be grounded, airborne, or either to start the ability. */
    public enum AirbornePolicy { ANY, GROUND_ONLY, AIRBORNE_ONLY }
    /** Mob-compatible flight capability. */
    public enum FlightCapability { NONE, POWERED, BURST }

    private final class_2960 id;
    private final Power power;
    private final class_2960 variation;
    private final WeightClass weightClass;
    private final CooldownClass cooldownClass;
    private final int maxTicks;
    private final int cooldownTicks;
    /**
     * After construction both bounds are finite and non-negative, and minRange never exceeds
     * maxRange.
     */
    private final double minRange;
    private final double maxRange;
    private final AirbornePolicy airbornePolicy;
    /**
     * isEligible reads neither interruptible nor sustained.
     */
    private final boolean interruptible;
    private final boolean sustained;
    private final boolean safeModeCompatible;
    private final boolean ignoreLineOfSight;
    /**
     * Never null; a null argument becomes NONE.
     */
    private final FlightCapability flightCapability;
    private final MobPowerAbilityAdapter adapter;

    /**
     * requiresGround true maps to GROUND_ONLY and false to ANY, so this form can never produce
     * AIRBORNE_ONLY; flight is fixed to NONE.
     */
    public MobAbilitySpec(
            class_2960 id,
            Power power,
            class_2960 variation,
            WeightClass weightClass,
            CooldownClass cooldownClass,
            int maxTicks,
            int cooldownTicks,
            double minRange,
            double maxRange,
            boolean requiresGround,
            boolean interruptible,
            boolean sustained,
            boolean safeModeCompatible,
            boolean ignoreLineOfSight,
            MobPowerAbilityAdapter adapter
    ) {
        this(id, power, variation, weightClass, cooldownClass, maxTicks, cooldownTicks, minRange, maxRange,
                requiresGround ? AirbornePolicy.GROUND_ONLY : AirbornePolicy.ANY, interruptible, sustained,
                safeModeCompatible, ignoreLineOfSight, FlightCapability.NONE, adapter);
    }

    /**
     * Forwards with flight fixed to NONE.
     */
    public MobAbilitySpec(
            class_2960 id,
            Power power,
            class_2960 variation,
            WeightClass weightClass,
            CooldownClass cooldownClass,
            int maxTicks,
            int cooldownTicks,
            double minRange,
            double maxRange,
            AirbornePolicy airbornePolicy,
            boolean interruptible,
            boolean sustained,
            boolean safeModeCompatible,
            boolean ignoreLineOfSight,
            MobPowerAbilityAdapter adapter
    ) {
        this(id, power, variation, weightClass, cooldownClass, maxTicks, cooldownTicks,
                minRange, maxRange, airbornePolicy, interruptible, sustained, safeModeCompatible,
                ignoreLineOfSight, FlightCapability.NONE, adapter);
    }

    /**
     * Every other constructor delegates here.
     */
    public MobAbilitySpec(
            class_2960 id,
            Power power,
            class_2960 variation,
            WeightClass weightClass,
            CooldownClass cooldownClass,
            int maxTicks,
            int cooldownTicks,
            double minRange,
            double maxRange,
            AirbornePolicy airbornePolicy,
            boolean interruptible,
            boolean sustained,
            boolean safeModeCompatible,
            boolean ignoreLineOfSight,
            FlightCapability flightCapability,
            MobPowerAbilityAdapter adapter
    ) {
        // id, power, variation, both classes, airbornePolicy and adapter must be non-null,
        // otherwise a NullPointerException names the field; only flightCapability may be null.
        this.id = Objects.requireNonNull(id, "id");
        this.power = Objects.requireNonNull(power, "power");
        this.variation = Objects.requireNonNull(variation, "variation");
        this.weightClass = Objects.requireNonNull(weightClass, "weightClass");
        this.cooldownClass = Objects.requireNonNull(cooldownClass, "cooldownClass");
        // A maxTicks of 0 or less becomes 1, and a negative cooldown becomes 0.
        this.maxTicks = Math.max(1, maxTicks);
        this.cooldownTicks = Math.max(0, cooldownTicks);
        // Bad ranges are repaired, not rejected: NaN, infinite or negative values become 0, then
        // maxRange is raised to minRange. So min 8 with max 3 gives [8, 8], and min 2 with an
        // infinite or NaN max gives [2, 2].
        this.minRange = finiteNonNegative(minRange);
        this.maxRange = Math.max(this.minRange, finiteNonNegative(maxRange));
        this.airbornePolicy = Objects.requireNonNull(airbornePolicy, "airbornePolicy");
        this.interruptible = interruptible;
        this.sustained = sustained;
        this.safeModeCompatible = safeModeCompatible;
        this.ignoreLineOfSight = ignoreLineOfSight;
        this.flightCapability = flightCapability == null ? FlightCapability.NONE : flightCapability;
        this.adapter = Objects.requireNonNull(adapter, "adapter");
    }

    /**
     * Takes adapter and flightCapability in the opposite order and forwards them unchanged.
     */
    public MobAbilitySpec(
            class_2960 id,
            Power power,
            class_2960 variation,
            WeightClass weightClass,
            CooldownClass cooldownClass,
            int maxTicks,
            int cooldownTicks,
            double minRange,
            double maxRange,
            AirbornePolicy airbornePolicy,
            boolean interruptible,
            boolean sustained,
            boolean safeModeCompatible,
            boolean ignoreLineOfSight,
            MobPowerAbilityAdapter adapter,
            FlightCapability flightCapability
    ) {
        this(id, power, variation, weightClass, cooldownClass, maxTicks, cooldownTicks,
                minRange, maxRange, airbornePolicy, interruptible, sustained, safeModeCompatible,
                ignoreLineOfSight, flightCapability, adapter);
    }

    public class_2960 id() { return id; }
    public Power power() { return power; }
    public class_2960 variation() { return variation; }
    public WeightClass weightClass() { return weightClass; }
    public CooldownClass cooldownClass() { return cooldownClass; }
    public int maxTicks() { return maxTicks; }
    public int cooldownTicks() { return cooldownTicks; }
    public double minRange() { return minRange; }
    public double maxRange() { return maxRange; }
    public AirbornePolicy airbornePolicy() { return airbornePolicy; }
    /**
     * True only for GROUND_ONLY; AIRBORNE_ONLY also returns false here.
     */
    public boolean requiresGround() { return airbornePolicy == AirbornePolicy.GROUND_ONLY; }
    public boolean interruptible() { return interruptible; }
    public boolean sustained() { return sustained; }
    public boolean safeModeCompatible() { return safeModeCompatible; }
    public boolean ignoreLineOfSight() { return ignoreLineOfSight; }
    public FlightCapability flightCapability() { return flightCapability; }
    /**
     * POWERED and BURST cannot both hold, since a spec has one capability.
     */
    public boolean supportsPoweredFlight() { return flightCapability == FlightCapability.POWERED; }
    public boolean supportsPoweredBurst() { return flightCapability == FlightCapability.BURST; }
    public MobPowerAbilityAdapter adapter() { return adapter; }

    /**
     * Returns false at the first failing check: a live caster that has the power, a locked target
     * in the same world, a distance inside the range band, line of sight unless ignored, the
     * airborne policy, then safe mode. The adapter decides only for casters that pass all of
     * these.
     */
    public boolean isEligible(MobPowerCaster caster) {
        if (caster == null || !caster.alive() || !caster.has(power)) return false;
        class_1309 target = caster.lockedTarget();
        if (target == null || target.method_37908() != caster.world()) return false;
        double distance = caster.entity().method_5739(target);
        // Both bounds are inclusive: with [2, 10], a distance of exactly 10 passes and 10.01
        // fails.
        if (distance < minRange || distance > maxRange) return false;
        if (!ignoreLineOfSight && !caster.entity().method_6057(target)) return false;
        // A caster for which method_5799 is true counts as not airborne even when off the ground,
        // so it passes GROUND_ONLY and fails AIRBORNE_ONLY.
        boolean airborne = !caster.entity().method_24828() && !caster.entity().method_5799();
        if (airbornePolicy == AirbornePolicy.GROUND_ONLY && airborne) return false;
        if (airbornePolicy == AirbornePolicy.AIRBORNE_ONLY && !airborne) return false;
        // Safe mode blocks only specs not marked safeModeCompatible.
        if (!safeModeCompatible && caster.safeMode()) return false;
        return adapter.canStart(caster, this);
    }

    /**
     * Maps NaN, infinities and negatives to 0 and keeps zero and positive finite values.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) && value >= 0.0D ? value : 0.0D;
    }
}
