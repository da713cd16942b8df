package lorvalin.compoundv.thirdimpact;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The field of crosses that rises around the spawn as the wave passes. The same seed gives the
 * same crosses on the server, which times the cross sounds, and on every client, which draws them.
 */
public final class ThirdImpactCrossPattern {
    private static final double MINIMUM_RADIUS = 12.0D;
    private static final float MAXIMUM_TIMING_NOISE_TICKS = 24.0F;

    private ThirdImpactCrossPattern() {
    }

    /**
     * Offsets are spread evenly over the area out to the maximum wave radius, and each cross turns
     * its arms to face the spawn. A cross activates when the wave reaches its radius, plus up to 24
     * ticks of noise.
     */
    public static List<Cross> generate(long seed) {
        Random random = new Random(seed);
        List<Cross> crosses = new ArrayList<>(ThirdImpactTimeline.CROSS_COUNT);
        for (int index = 0; index < ThirdImpactTimeline.CROSS_COUNT; index++) {
            double direction = random.nextDouble() * Math.PI * 2.0D;
            // The square root keeps the density even over the disc instead of crowding the centre.
            double radius = MINIMUM_RADIUS + Math.sqrt(random.nextDouble())
                    * (ThirdImpactTimeline.MAXIMUM_WAVE_RADIUS - MINIMUM_RADIUS);
            float height = 8.0F + random.nextFloat() * 18.0F;
            float armSpan = height * (0.45F + random.nextFloat() * 0.2F);
            float thickness = 0.6F + random.nextFloat() * 0.8F;
            // Arms run along the tangent of the ring, so each cross faces the centre.
            float angle = (float) (direction + Math.PI / 2.0D) + (random.nextFloat() - 0.5F) * 0.3F;
            float brightness = 0.7F + random.nextFloat() * 0.3F;
            float activationTick = ThirdImpactTimeline.activationTick((float) radius,
                    random.nextFloat() * MAXIMUM_TIMING_NOISE_TICKS);
            crosses.add(new Cross(Math.cos(direction) * radius, Math.sin(direction) * radius,
                    height, armSpan, thickness, angle, brightness, activationTick));
        }
        return List.copyOf(crosses);
    }

    /**
     * Offsets are in blocks from the spawn block's centre, sizes in blocks, angle in radians and
     * the activation in event ticks.
     */
    public record Cross(double offsetX, double offsetZ, float height, float armSpan, float thickness, float angle,
                        float brightness, float activationTick) {
    }
}
