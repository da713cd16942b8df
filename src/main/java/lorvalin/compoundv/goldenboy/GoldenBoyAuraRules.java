/*
 * Turns a per-second damage rate into the damage of one pulse fired every intervalTicks ticks.
 */
package lorvalin.compoundv.goldenboy;

/**
 * Duration-normalized incineration pulse.
 */
public final class GoldenBoyAuraRules {
    private GoldenBoyAuraRules() {
    }

    public static double pulseDamage(double damagePerSecond, int intervalTicks) {
        // Example: 24 per second every 5 ticks gives 24 × 5 / 20 = 6.0.
        return Math.max(0.0, damagePerSecond) * Math.max(1, intervalTicks) / 20.0;
    }
}
