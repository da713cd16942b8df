/*
 * Computes Little Cricket's size steps as whole percentages and forwards validated player requests
 * to TermiteManager. nextPercent moves to the neighbouring multiple of 10 within either the fixed
 * 10–500 range or the empowered range read from LittleCricketConfig. requestPlayerScale checks the
 * power and the player's own scale bounds before passing percent / 100 as the scale.
 */
package lorvalin.compoundv.littlecricket;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.termite.TermiteManager;

import net.minecraft.class_3222;

/**
 * Little Cricket's scale stepping; actual scale changes are delegated to Termite's scaling.
 */
public final class LittleCricketManager {
    public static final int MIN_PERCENT = 10;
    public static final int MAX_PERCENT = 500;
    public static final int STEP_PERCENT = 10;

    private LittleCricketManager() {
    }

    /**
     * Fixed-range check: 250 passes, while 255 and 510 fail.
     */
    public static boolean isValidPercent(int percent) {
        return percent >= MIN_PERCENT && percent <= MAX_PERCENT && percent % STEP_PERCENT == 0;
    }

    /**
     * Player-specific check that also accepts the exact rounded bounds when they are not multiples
     * of 10. For example, a minimum scale of 0.01 rounds to 1, so 1 is accepted alongside 10, 20
     * and the rest.
     */
    private static boolean isValidPercent(class_3222 player, int percent) {
        int minimum = Math.round(TermiteManager.minimumScale(player) * 100.0F);
        int maximum = Math.round(TermiteManager.maximumScale(player) * 100.0F);
        return percent >= minimum
                && percent <= maximum
                && (percent == minimum || percent == maximum || percent % STEP_PERCENT == 0);
    }

    public static int nextPercent(int currentPercent, boolean shrinking) {
        return nextPercent(currentPercent, shrinking, false);
    }

    public static int nextPercent(int currentPercent, boolean shrinking, boolean empowered) {
        // Empowered bounds come from the persisted Little Cricket configuration.
        int minimum = empowered ? Math.round((float) LittleCricketConfig.current().empoweredMinimumScale * 100.0F) : MIN_PERCENT;
        // With the default config the empowered bounds are 0.01 → 1% and 10.0 → 1000%.
        int maximum = empowered ? Math.round((float) LittleCricketConfig.current().empoweredMaximumScale * 100.0F) : MAX_PERCENT;
        return nextPercent(currentPercent, shrinking, minimum, maximum);
    }

    public static int nextPercent(int currentPercent, boolean shrinking, int minimum, int maximum) {
        // Shrinking at or below 10% jumps straight to the minimum. In empowered mode 10 shrinks to
        // 1, and in normal mode it stays at 10.
        if (shrinking && currentPercent <= MIN_PERCENT) {
            return minimum;
        }
        // Growing from below the minimum or below 10 returns to 10 rather than stepping.
        if (!shrinking && (currentPercent < minimum || currentPercent < MIN_PERCENT)) {
            return MIN_PERCENT;
        }

        // The current value is rounded to the nearest multiple of 10 before stepping. Shrinking
        // from 34 rounds to 30 and returns 20, while 35 rounds up to 40 and grows to 50.
        int nearestStep = Math.round(currentPercent / 10.0F) * 10;
        int next = nearestStep + (shrinking ? -STEP_PERCENT : STEP_PERCENT);
        // Results are clamped to the bounds, so growing from 500 in normal mode gives 510, which
        // is clamped back to 500.
        return Math.max(minimum, Math.min(maximum, next));
    }

    /**
     * Scales up to about 2.5 toggle to 5×, and anything larger returns to 1×; the 2.5001 tolerance
     * makes exactly 2.5 grow.
     */
    public static float instantToggleTarget(float currentScale) {
        return currentScale <= 2.5001F ? 5.0F : 1.0F;
    }

    /**
     * Null players, players without the power and rejected percentages are ignored silently.
     */
    public static void requestPlayerScale(class_3222 player, int percent) {
        if (player == null
                || !PowerAbilityAccess.has(player, ModPowers.LITTLE_CRICKET)
                || !isValidPercent(player, percent)) {
            return;
        }

        TermiteManager.requestScale(player, percent / 100.0F);
    }
}
