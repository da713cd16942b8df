/*
 * Percent arithmetic for V toxicity: clamped totals, temporary decay time, and a scaling ratio.
 * Inputs are clamped to 0–100, with non-finite values treated as 0.
 */
package lorvalin.compoundv.power;

public final class VToxicityRules {
    public static final double GODOLKIN_TOXICITY_FLOOR = 99.0;

    private VToxicityRules() {
    }

    /**
     * Each part is clamped, then the sum is clamped again; for example, 70 and 50 give 100. An
     * active virus raises the result to at least 99.
     */
    public static double total(double permanent, double temporary, boolean godolkinActive) {
        double total = clampPercent(permanent) + clampPercent(temporary);
        total = clampPercent(total);
        return godolkinActive ? Math.max(GODOLKIN_TOXICITY_FLOOR, total) : total;
    }

    public static double damageEventTotal(double permanent, double temporary) {
        return total(permanent, temporary, false);
    }

    public static double temporaryDecayPerTick() {
        return 0.00125;
    }

    /**
     * At 0.00125 per tick, 10 temporary toxicity needs 8000 ticks to decay.
     */
    public static int temporaryTicksRemaining(double temporaryToxicity) {
        double decayPerTick = temporaryDecayPerTick();
        if (decayPerTick <= 0.0 || temporaryToxicity <= 0.0) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE,
                Math.ceil(clampPercent(temporaryToxicity) / decayPerTick));
    }

    /**
     * Returns the factor that scales both parts so their sum reaches the target; for example, 60
     * and 40 with a target of 50 give 0.5. Zero parts give 0, and the factor never exceeds 1.
     */
    public static double lethalReductionRatio(double permanent, double temporary, double targetTotal) {
        double componentTotal = clampPercent(permanent) + clampPercent(temporary);
        if (componentTotal <= 0.0) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, clampPercent(targetTotal) / componentTotal));
    }

    public static double afterLethalDeath(double severePenaltyThreshold) {
        return clampPercent(severePenaltyThreshold);
    }

    private static double clampPercent(double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(100.0, value)) : 0.0;
    }
}
