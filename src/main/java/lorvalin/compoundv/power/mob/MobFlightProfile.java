/*
 * Default flight tuning and callbacks for powered mobs, layered on FlightProfile; DEFAULT uses
 * every default unchanged. Several values are derived from others: the combat range from
 * attackHoverDistance, the altitude band from hoverHeight, and the contact-pass distances from the
 * combat range, so overriding a base value shifts the values that depend on it. Flight energy is
 * drawn per tick through MobPowerManager.trySpendEnergy at a phase-dependent cost, and the
 * lifecycle hooks do nothing unless overridden.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.config.MobPowersConfig;
import lorvalin.compoundv.flight.FlightPhase;
import lorvalin.compoundv.flight.FlightProfile;
import lorvalin.compoundv.flight.FlightRuntime;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.caster.MobPowerCaster;

import net.minecraft.class_1307;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1331;
import net.minecraft.class_1407;
import net.minecraft.class_243;

/** Mob-facing flight policy layered over the shared flight profile. */
public interface MobFlightProfile extends FlightProfile {
    MobFlightProfile DEFAULT = new MobFlightProfile() {};

    default boolean canStartFlight(MobPowerCaster caster, MobAbilitySpec spec) { return caster != null && caster.alive(); }
    /**
     * True when the mob is a class_1307, its method_5962 result is a class_1331, or its
     * method_5942 result is a class_1407.
     */
    default boolean isNativeFlyer(class_1308 mob) {
        return mob != null && (mob instanceof class_1307
                || mob.method_5962() instanceof class_1331
                || mob.method_5942() instanceof class_1407);
    }
    /**
     * When isNativeFlyer is false, runtime is never read, so a null runtime is tolerated only in
     * that case.
     */
    default boolean preserveNativeLocomotion(class_1308 mob, MobFlightRuntime runtime) { return isNativeFlyer(mob) && !runtime.poweredFlight(); }
    default boolean allowsGroundedAbilitiesDuringResourceRecovery(MobPowerCaster caster, MobFlightRuntime runtime) { return false; }

    default double takeoffDistance(MobPowerCaster caster, MobFlightRuntime runtime) { return 5.0D; }
    default int preparationTicks(MobPowerCaster caster, MobFlightRuntime runtime) { return 20; }
    /**
     * getHoverHeight and hoverHeight read the same config value separately, so overriding one
     * leaves the other unchanged; the speed and acceleration pairs below are separate in the same
     * way.
     */
    @Override
    default double getHoverHeight(class_1309 entity, FlightRuntime runtime) { return MobPowersConfig.current().mobFlightHoverHeight; }
    default double hoverHeight(MobPowerCaster caster, MobFlightRuntime runtime) { return MobPowersConfig.current().mobFlightHoverHeight; }
    default double minimumHoverHeight(MobPowerCaster caster, MobFlightRuntime runtime) { return MobPowersConfig.current().mobFlightMinimumHoverHeight; }
    default double maximumHoverProbeDistance(MobPowerCaster caster, MobFlightRuntime runtime) { return 32.0D; }
    default double ceilingClearance(MobPowerCaster caster, MobFlightRuntime runtime) { return 1.0D; }
    @Override
    default double getMaximumFlightSpeed(class_1309 entity, FlightRuntime runtime) { return 1.0D; }
    default double maximumFlightSpeed(MobPowerCaster caster, MobFlightRuntime runtime) { return 1.0D; }
    @Override
    default double getFlightUpwardAcceleration(class_1309 entity, FlightRuntime runtime) { return 0.18D; }
    default double takeoffUpwardAcceleration(MobPowerCaster caster, MobFlightRuntime runtime) { return 0.18D; }
    default double takeoffUpwardSpeed(MobPowerCaster caster, MobFlightRuntime runtime) { return 0.8D; }

    default double attackHoverDistance(MobPowerCaster caster, MobFlightRuntime runtime) { return 10.0D; }
    default double preferredCombatRange(MobPowerCaster caster, MobFlightRuntime runtime) {
        // The default attackHoverDistance of 10 gives 10, while an override of 3 is raised to 4.
        return Math.max(4.0D, attackHoverDistance(caster, runtime));
    }
    default double preferredCombatAltitude(MobPowerCaster caster, MobFlightRuntime runtime) {
        // hoverHeight is raised to a floor of 4.
        return Math.max(4.0D, hoverHeight(caster, runtime));
    }
    default double minimumCombatAltitude(MobPowerCaster caster, MobFlightRuntime runtime) {
        // Three below the preferred altitude, with a floor of 2: a preferred altitude of 6 gives
        // 3, and 4 gives 2.
        return Math.max(2.0D, preferredCombatAltitude(caster, runtime) - 3.0D);
    }
    default double maximumCombatAltitude(MobPowerCaster caster, MobFlightRuntime runtime) {
        // Three above the preferred altitude, but never below the minimum: a preferred altitude of
        // 4 gives a band from 2 to 7.
        return Math.max(minimumCombatAltitude(caster, runtime), preferredCombatAltitude(caster, runtime) + 3.0D);
    }
    default int maximumSortieTicks(MobPowerCaster caster, MobFlightRuntime runtime) { return 220; }
    default double orbitSpeedRatio(MobPowerCaster caster, MobFlightRuntime runtime) { return 0.48D; }
    default double strafeSpeedRatio(MobPowerCaster caster, MobFlightRuntime runtime) { return 0.68D; }
    default double contactPassStagingDistance(MobPowerCaster caster, MobFlightRuntime runtime) {
        // A combat range of 10 gives max(8, 8.0) = 8, and 20 gives 16.
        return Math.max(8.0D, preferredCombatRange(caster, runtime) * 0.80D);
    }
    default double contactPassOvershootDistance(MobPowerCaster caster, MobFlightRuntime runtime) {
        // 0.55 of the range, clamped to [6, 12]: a range of 10 gives 6, 20 gives 11, and 30 gives
        // 12.
        return Math.max(6.0D, Math.min(12.0D, preferredCombatRange(caster, runtime) * 0.55D));
    }
    default double contactPassSpeedRatio(MobPowerCaster caster, MobFlightRuntime runtime) { return 1.0D; }
    default double obstaclePadding(MobPowerCaster caster, MobFlightRuntime runtime) { return 0.15D; }
    default double landingSpeed(MobPowerCaster caster, MobFlightRuntime runtime) { return 0.25D; }
    default double reboundSpeed(MobPowerCaster caster, MobFlightRuntime runtime) { return 0.8D; }
    default int reboundTicks(MobPowerCaster caster, MobFlightRuntime runtime) { return 8; }
    default int groundLockoutTicks(MobPowerCaster caster, MobFlightRuntime runtime) { return 100; }

    default double energyCostPerTick(MobPowerCaster caster, MobFlightRuntime runtime, FlightPhase phase) {
        // 0.08 per tick while in IDLE_HOVER, 0.1 in any other phase.
        return phase == FlightPhase.IDLE_HOVER ? 0.08D : 0.1D;
    }

    default boolean spendFlightEnergy(MobPowerCaster caster, MobFlightRuntime runtime, FlightPhase phase) {
        double cost = energyCostPerTick(caster, runtime, phase);
        // A zero or negative cost returns true without spending anything; otherwise caster must be
        // non-null, since caster.mob() is read.
        return cost <= 0.0D || MobPowerManager.trySpendEnergy(caster.mob(), cost);
    }

    /**
     * Infinite energy gives 1. A missing caster, mob or power gives 0, a non-finite or
     * non-positive maximum gives 1, and a non-finite current value gives 0. Otherwise the ratio is
     * clamped, so 30 of 120 gives 0.25 and 150 of 120 gives 1.
     */
    default double remainingResourceFraction(MobPowerCaster caster, MobFlightRuntime runtime) {
        if (GeneralConfig.infiniteEnergy()) return 1.0D;
        if (caster == null || caster.mob() == null) return 0.0D;
        Power power = MobPowerManager.getEffectivePower(caster.mob());
        if (power == null) return 0.0D;
        double maximum = MobResourceAccess.maximum(power);
        if (!Double.isFinite(maximum) || maximum <= 0.0D) return 1.0D;
        double remaining = MobResourceAccess.get(caster.mob(), power);
        if (!Double.isFinite(remaining)) return 0.0D;
        return Math.max(0.0D, Math.min(1.0D, remaining / maximum));
    }

    default boolean shouldUseAttackRun(MobPowerCaster caster, MobFlightRuntime runtime, class_1309 target) {
        // Compares caster.entity().method_5739(target) with attackHoverDistance, which is 10 by
        // default.
        return target != null && target.method_5805()
                && caster.entity().method_5739(target) > attackHoverDistance(caster, runtime);
    }

    default double flightContactDistance(MobPowerCaster caster, MobFlightRuntime runtime, class_1309 target, FlightPhase phase) {
        return 0.0D;
    }

    default boolean permitsNativePoweredBurst(MobPowerCaster caster, MobAbilitySpec spec) {
        // Only specs marked BURST qualify; a null spec gives false.
        return spec != null && spec.flightCapability() == MobAbilitySpec.FlightCapability.BURST;
    }

    /**
     * Needs a target whose method_23318 plus 4 is below the caster's method_23318, and a
     * method_5739 value above takeoffDistance, which is 5 by default.
     */
    default boolean shouldDive(MobPowerCaster caster, MobFlightRuntime runtime, class_1309 target) {
        return target != null && target.method_5805()
                && target.method_23318() + 4.0D < caster.entity().method_23318()
                && caster.entity().method_5739(target) > takeoffDistance(caster, runtime);
    }

    default boolean refreshDiveWaypoint(MobPowerCaster caster, MobFlightRuntime runtime, class_1309 target) { return false; }

    /**
     * Aims from the caster's eyePos toward the target's method_33571 result. It falls back to
     * aimDirection when there is no target, or when method_1027 of the delta is below 1.0E-8, so
     * that method_1029 is never applied to a near-zero delta.
     */
    default class_243 preferredDirection(MobPowerCaster caster, class_1309 target) {
        if (target == null) return caster.aimDirection();
        class_243 delta = target.method_33571().method_1020(caster.eyePos());
        return delta.method_1027() < 1.0E-8D ? caster.aimDirection() : delta.method_1029();
    }

    /**
     * By default, contact is not handled and returns false; the hooks below do nothing.
     */
    default boolean onFlightContact(MobPowerCaster caster, MobFlightRuntime runtime, class_1309 target, FlightPhase phase) { return false; }
    default void onPhaseChanged(MobPowerCaster caster, MobFlightRuntime runtime, FlightPhase previous, FlightPhase next) {}
    default void onFlightTick(MobPowerCaster caster, MobFlightRuntime runtime) {}
    default void broadcastFlightVisual(MobPowerCaster caster, FlightPhase phase) {}
    default void clearFlightVisual(MobPowerCaster caster) {}
    default void onCleanup(MobPowerCaster caster, MobFlightRuntime runtime) {}
}
