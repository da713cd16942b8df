/*
 * Holds the virus damage formulas and the pulse timing. The cloud manager uses the hit damage and
 * the pulse test. damageForHit starts at 30% of maximum health, with a floor of 10 on the first
 * hit, and halves with each earlier hit. For maximum health 20 the first hit gives 6, raised to
 * 10, then 3, then 1.5. Non-finite or non-positive input gives 0.
 */
package lorvalin.compoundv.godolkin;

public final class GodolkinDamageRules {
    public static final double FIRST_HIT_MAX_HEALTH_FRACTION = 0.30;
    public static final float FIRST_HIT_MINIMUM_DAMAGE = 10.0F;
    public static final double CONSECUTIVE_HIT_MULTIPLIER = 0.5;
    public static final int LINGERING_PULSE_INTERVAL_TICKS = 20;

    private GodolkinDamageRules() {
    }

    public static float damageForHit(float maximumHealth, int previousHits) {
        if (!Float.isFinite(maximumHealth) || maximumHealth <= 0.0F) {
            return 0.0F;
        }
        int hitIndex = Math.max(0, previousHits);
        double damage = maximumHealth
                * FIRST_HIT_MAX_HEALTH_FRACTION
                * Math.pow(CONSECUTIVE_HIT_MULTIPLIER, hitIndex);
        if (hitIndex == 0) {
            damage = Math.max(FIRST_HIT_MINIMUM_DAMAGE, damage);
        }
        return Double.isFinite(damage) ? (float) Math.max(0.0, damage) : 0.0F;
    }

    public static float damageForCurrentHealth(float currentHealth, double fraction) {
        if (!Float.isFinite(currentHealth) || currentHealth <= 0.0F || !Double.isFinite(fraction)) {
            return 0.0F;
        }
        // A negative fraction is clamped to 0. For example, 20 health at 0.25 gives 5.
        return (float) (currentHealth * Math.max(0.0, fraction));
    }

    public static boolean isLingeringPulse(int elapsedTicks) {
        // True at elapsed 20, 40, 60 and so on. Zero is excluded so a new cloud doesn't pulse on
        // its first tick.
        return elapsedTicks > 0 && elapsedTicks % LINGERING_PULSE_INTERVAL_TICKS == 0;
    }
}
