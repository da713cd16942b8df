/*
 * Defines the mob-side lifecycle of an ability: canStart gates a spec, start begins it with a
 * MobAbilityRuntime, tick reports ACTIVE, FINISHED or ABORTED, and stop ends it with a flag saying
 * whether it was interrupted. The defaults describe an adapter that never locks aim, owns
 * movement, reacts to damage or idles, and whose flight rules come only from the spec's flight
 * capability, so an adapter overrides just what it changes.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.power.caster.MobPowerCaster;

import net.minecraft.class_1282;

/**
 * Mob-side behaviour of a power ability.  The registry maps each power to the MobAbilitySpecs
 * that reference these adapters.
 */
public interface MobPowerAbilityAdapter {
    enum TickResult { ACTIVE, FINISHED, ABORTED }

    boolean canStart(MobPowerCaster caster, MobAbilitySpec spec);
    boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime);
    TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime);
    void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean interrupted);
    boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime);
    default boolean locksAim(MobPowerCaster caster, MobAbilityRuntime runtime) { return false; }
    default boolean ownsCommittedLifecycle(MobPowerCaster caster, MobAbilityRuntime runtime) { return false; }
    default boolean allowsLiveRetargeting(MobPowerCaster caster, MobAbilityRuntime runtime) { return false; }
    default boolean ownsMovement(MobPowerCaster caster, MobAbilityRuntime runtime) { return false; }
    /** True when the spec allows any kind of flight. */
    default boolean supportsFlight(MobPowerCaster caster, MobAbilitySpec spec) {
        // Any capability other than NONE counts, BURST included, so this is true wherever
        // permitsFlightBurst is.
        return spec != null && spec.flightCapability() != MobAbilitySpec.FlightCapability.NONE;
    }
    /** Flight profile used for this adapter. */
    default MobFlightProfile flightProfile(MobPowerCaster caster, MobAbilitySpec spec) {
        return MobFlightProfile.DEFAULT;
    }
    /**
     * Delegates to flightProfile, so overriding flightProfile also changes what this returns.
     */
    default MobFlightProfile mobFlightProfile(MobPowerCaster caster, MobAbilitySpec spec) {
        return flightProfile(caster, spec);
    }
    /** True only when the spec grants a burst of flight. */
    default boolean permitsFlightBurst(MobPowerCaster caster, MobAbilitySpec spec) {
        return spec != null && spec.flightCapability() == MobAbilitySpec.FlightCapability.BURST;
    }
    /** Adjustment to the tactical score of this spec. */
    default double tacticalScoreModifier(MobPowerCaster caster, MobCombatSnapshot snapshot,
                                         MobCombatMemory memory, MobAbilitySpec spec) {
        return 0.0D;
    }
    /**
     * Flight movement and aim default to ownsMovement and locksAim, so an adapter overriding those
     * also claims flight control unless it overrides these too.
     */
    default boolean ownsFlightMovement(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return ownsMovement(caster, runtime);
    }
    default boolean ownsFlightAim(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return locksAim(caster, runtime);
    }
    default void tickMovement(MobPowerCaster caster, MobAbilityRuntime runtime) {}
    default void release(MobPowerCaster caster, MobAbilityRuntime runtime) {}
    default boolean beforeDamage(MobPowerCaster caster, class_1282 source, float amount) { return false; }
    default void afterDamage(MobPowerCaster caster, class_1282 source, float amount, boolean successful) {}
    default void idleTick(MobPowerCaster caster) {}
    default void depower(MobPowerCaster caster) {}
}
