/*
 * Pure curves over a 1200-tick event, all taking elapsed ticks as floats. Tint ramps up over the
 * first 60 ticks, holds at 0.72 and fades over the last 80. The wave radius grows from 0 at tick
 * 60 to 256 at tick 530 with ease-out. Each cross gets an activation tick proportional to its
 * radius and then grows over 12 ticks.
 */
package lorvalin.compoundv.thirdimpact;

public final class ThirdImpactTimeline {
    public static final int DURATION_TICKS = 1200;
    public static final int CONVERSION_TICK = 60;
    public static final int WAVE_END_TICK = 530;
    public static final int FADE_START_TICK = 1120;
    public static final int CROSS_COUNT = 640;
    public static final float MAXIMUM_WAVE_RADIUS = 256.0F;
    public static final float SPHERE_RADIUS = 20.0F;
    public static final double SPHERE_Y = 200.0D;

    private ThirdImpactTimeline() {
    }

    /**
     * Worked values: at tick 30, 30/60 = 0.5, smoothStep gives 0.5, so the tint is 0.36; at tick
     * 1160, 40/80 = 0.5 gives 0.36 on the way down. It returns 0 at or below 0 and at or past
     * 1200.
     */
    public static float tintStrength(float elapsedTicks) {
        if (elapsedTicks <= 0.0F || elapsedTicks >= DURATION_TICKS) {
            return 0.0F;
        }
        if (elapsedTicks < CONVERSION_TICK) {
            return 0.72F * smoothStep(elapsedTicks / CONVERSION_TICK);
        }
        if (elapsedTicks >= FADE_START_TICK) {
            return 0.72F * (1.0F - smoothStep(
                    (elapsedTicks - FADE_START_TICK) / (DURATION_TICKS - FADE_START_TICK)
            ));
        }
        return 0.72F;
    }

    public static float waveRadius(float elapsedTicks) {
        if (elapsedTicks <= CONVERSION_TICK) {
            return 0.0F;
        }
        float progress = clamp01(
                (elapsedTicks - CONVERSION_TICK) / (WAVE_END_TICK - CONVERSION_TICK)
        );
        // Quadratic ease-out: at tick 295, progress is 235/470 = 0.5, eased is 0.75 and the radius
        // is 192.
        float eased = 1.0F - (1.0F - progress) * (1.0F - progress);
        return MAXIMUM_WAVE_RADIUS * eased;
    }

    public static float eventFade(float elapsedTicks) {
        if (elapsedTicks < FADE_START_TICK) {
            return 1.0F;
        }
        // Falls from 1 at tick 1120 to 0 at tick 1200 and stays 0 beyond that, because smoothStep
        // clamps its input.
        return 1.0F - smoothStep(
                (elapsedTicks - FADE_START_TICK) / (DURATION_TICKS - FADE_START_TICK)
        );
    }

    public static float crossGrowth(float elapsedTicks, float activationTick) {
        // 0 up to activationTick and 1 from 12 ticks after it; for example, 6 ticks in gives 0.5.
        return smoothStep((elapsedTicks - activationTick) / 12.0F);
    }

    /**
     * Linear in radius, unlike the eased waveRadius: a radius of 128 gives 60 + 0.5 × 470 = 295,
     * plus the noise. The noise may be negative, and the sum is not clamped.
     */
    public static float activationTick(float radius, float timingNoiseTicks) {
        float radialProgress = clamp01(radius / MAXIMUM_WAVE_RADIUS);
        return CONVERSION_TICK
                + radialProgress * (WAVE_END_TICK - CONVERSION_TICK)
                + timingNoiseTicks;
    }

    private static float smoothStep(float value) {
        float clamped = clamp01(value);
        // 3x² − 2x³ on the clamped input, flat at both ends.
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
