/*
 * Carries one tick's reading of a mob's fight as an immutable record. The compact constructor
 * normalises every input, so readers need no checks: collections are copied, or become empty if
 * null, and non-finite vectors become class_243.field_1353. Distances and horizontal speed become
 * non-negative finite values, signed values become 0 when non-finite, fractions are clamped to [0,
 * 1], counts are clamped at 0, and a null mode becomes ENGAGE.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.power.Power;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;

/** Immutable per-tick view of a mob's combat situation. */
public record MobCombatSnapshot(
        class_1308 mob,
        class_1309 target,
        Power power,
        long tick,
        double range,
        double horizontalRange,
        double verticalDifference,
        boolean lineOfSight,
        double targetHorizontalSpeed,
        double targetVerticalSpeed,
        boolean targetEscaping,
        boolean targetClosing,
        boolean targetAirborne,
        double healthFraction,
        double resourceFraction,
        boolean casterAirborne,
        int globalCooldown,
        Map<class_2960, Integer> abilityCooldowns,
        List<MobAbilitySpec> eligibleAbilities,
        class_243 targetPosition,
        class_243 targetVelocity,
        class_243 casterVelocity,
        int noProgressTicks,
        int targetlessTicks,
        MobCombatMemory.Mode mode
) {
    /**
     * For example, healthFraction 1.4 becomes 1.0, NaN becomes 0.0, and a range of -2 becomes 0.
     */
    public MobCombatSnapshot {
        // Map.copyOf and List.copyOf throw NullPointerException on null keys, values or elements.
        abilityCooldowns = abilityCooldowns == null ? Map.of() : Map.copyOf(abilityCooldowns);
        eligibleAbilities = eligibleAbilities == null ? List.of() : List.copyOf(eligibleAbilities);
        targetPosition = finite(targetPosition) ? targetPosition : class_243.field_1353;
        targetVelocity = finite(targetVelocity) ? targetVelocity : class_243.field_1353;
        casterVelocity = finite(casterVelocity) ? casterVelocity : class_243.field_1353;
        range = finiteNonNegative(range);
        horizontalRange = finiteNonNegative(horizontalRange);
        verticalDifference = finite(verticalDifference) ? verticalDifference : 0.0D;
        targetHorizontalSpeed = finiteNonNegative(targetHorizontalSpeed);
        targetVerticalSpeed = finite(targetVerticalSpeed) ? targetVerticalSpeed : 0.0D;
        healthFraction = fraction(healthFraction);
        resourceFraction = fraction(resourceFraction);
        globalCooldown = Math.max(0, globalCooldown);
        noProgressTicks = Math.max(0, noProgressTicks);
        targetlessTicks = Math.max(0, targetlessTicks);
        mode = mode == null ? MobCombatMemory.Mode.ENGAGE : mode;
    }

    /**
     * Needs both a non-null target and a true method_5805 result.
     */
    public boolean hasTarget() { return target != null && target.method_5805(); }
    public double targetSpeed() {
        // Combines the horizontal and vertical parts, so 3 and 4 give 5; targetMovement returns
        // the same value.
        return Math.sqrt(targetHorizontalSpeed * targetHorizontalSpeed + targetVerticalSpeed * targetVerticalSpeed);
    }
    public double targetMovement() { return targetSpeed(); }
    public boolean targetIsEscaping() { return targetEscaping; }
    public boolean targetIsClosing() { return targetClosing; }
    public boolean casterIsAirborne() { return casterAirborne; }
    public boolean hasEligibleAbility() { return !eligibleAbilities.isEmpty(); }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) && value >= 0.0D ? value : 0.0D;
    }

    private static boolean finite(double value) { return Double.isFinite(value); }
    /**
     * NaN maps to 0, then the result is clamped into [0, 1].
     */
    private static double fraction(double value) { return Math.max(0.0D, Math.min(1.0D, Double.isFinite(value) ? value : 0.0D)); }
    private static boolean finite(class_243 value) {
        return value != null
                && Double.isFinite(value.field_1352)
                && Double.isFinite(value.field_1351)
                && Double.isFinite(value.field_1350);
    }
}
