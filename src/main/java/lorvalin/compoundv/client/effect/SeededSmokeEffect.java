/*
 * Spawns a repeatable burst of tinted smoke particles around a point, then a spray of colored dust
 * embers from that same point. All randomness comes from one SplittableRandom seeded by the
 * caller, so the same seed and inputs give the same layout. The public overloads fill in defaults
 * and funnel into one private method. The plain variants reuse the smoke color for the embers and
 * pass no lifetime cap or per-particle hook; the other variant fixes the ember color and passes a
 * duration and a setup callback. Particle counts scale with the configured particle multiplier.
 */
package lorvalin.compoundv.client.effect;

import lorvalin.compoundv.client.config.VisualEffectsConfig;

import java.util.SplittableRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_703;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class SeededSmokeEffect {
    private SeededSmokeEffect() {}

    /**
     * Same as the sized overload with a size scale of 1.
     */
    public static void spawnImpact(class_310 client, class_243 center, int rgb, int amount, long seed) {
        spawnImpact(client, center, rgb, amount, seed, 1.0D);
    }

    public static void spawnImpact(class_310 client, class_243 center, int rgb, int amount, long seed,
            double sizeScale) {
        spawnImpact(client, center, rgb, amount, seed, sizeScale, 0, null, rgb);
    }

    public static void spawnNaqibImpact(class_310 client, class_243 center, int rgb, int amount, long seed,
            double sizeScale, int duration, java.util.function.Consumer<class_703> smokeSetup) {
        spawnImpact(client, center, rgb, amount, seed, sizeScale, duration, smokeSetup, 0xFFAC46);
    }

    /**
     * Counts example: amount 10 and multiplier 1.5 give max(24, 10) * 1.5 = 36 smoke particles and
     * max(12, 5) * 1.5 = 18 embers. Each particle takes its random draws in a fixed order, so
     * reordering or adding draws changes every seeded layout.
     */
    private static void spawnImpact(class_310 client, class_243 center, int rgb, int amount, long seed,
            double sizeScale, int duration, java.util.function.Consumer<class_703> smokeSetup, int flameRgb) {
        float multiplier = VisualEffectsConfig.get().particleMultiplier();
        // Returns before the generator is created, so nothing spawns when the client world is null
        // or the multiplier is zero or negative.
        if (client.field_1687 == null || multiplier <= 0F) return;
        SplittableRandom random = new SplittableRandom(seed);
        float r = ((rgb >> 16) & 255) / 255F, g = ((rgb >> 8) & 255) / 255F, b = (rgb & 255) / 255F;
        // Floors the scale at 0.1, so a zero or negative size still gives a small burst. Speed and
        // start offset grow linearly with the scale; particle size grows with its square root.
        double scale = Math.max(0.1D, sizeScale);
        int count = Math.round(Math.max(24, amount) * multiplier);
        for (int i = 0; i < count; i++) {
            class_243 dir = new class_243(
                    random.nextDouble(-1D, 1D), random.nextDouble(-0.45D, 1D), random.nextDouble(-1D, 1D));
            // A near-zero vector cannot be normalized, so it falls back to straight up.
            dir = dir.method_1027() < 1.0E-5D ? new class_243(0D, 1D, 0D) : dir.method_1029();
            double speed = random.nextDouble(0.08D, 0.34D) * scale;
            class_243 pos = center.method_1019(dir.method_1021(random.nextDouble(0.03D, 0.24D) * scale));
            // Every fourth particle (i = 0, 4, 8 …) uses the alternate particle type. When
            // creation returns null, the draws inside the block below are skipped, which shifts
            // the random sequence for later particles.
            class_703 particle = client.field_1713.method_3056(i % 4 == 0
                    ? class_2398.field_17430 : class_2398.field_11237,
                    pos.field_1352, pos.field_1351, pos.field_1350,
                    dir.field_1352 * speed, dir.field_1351 * speed + random.nextDouble(0.015D, 0.09D),
                    dir.field_1350 * speed);
            if (particle != null) {
                // Lifetime is capped by the requested duration when one is given.
                if (duration > 0) particle.method_3077(Math.min(duration, 55 + random.nextInt(55)));
                // Darkens the base color to between 48% and 92% of its value.
                float tint = (float) random.nextDouble(0.48D, 0.92D);
                particle.method_3084(r * tint, g * tint, b * tint);
                particle.method_3087((float) (random.nextDouble(1.65D, 3.25D) * Math.sqrt(scale)));
                // Reapply the directional velocity after the particle has been created.
                particle.method_34753(dir.field_1352 * speed,
                        dir.field_1351 * speed + random.nextDouble(0.015D, 0.09D),
                        dir.field_1350 * speed);
                // The hook runs last, so it can override lifetime, color, size or velocity.
                if (smokeSetup != null) smokeSetup.accept(particle);
            }
        }
        class_2390 embers = new class_2390(
                new Vector3f(((flameRgb >> 16) & 255) / 255F, ((flameRgb >> 8) & 255) / 255F,
                        (flameRgb & 255) / 255F), 1.35F);
        for (int i = 0; i < Math.round(Math.max(12, amount / 2) * multiplier); i++) {
            class_243 dir = new class_243(
                    random.nextDouble(-1D, 1D), random.nextDouble(-0.35D, 1D), random.nextDouble(-1D, 1D));
            dir = dir.method_1027() < 1.0E-5D ? new class_243(0D, 1D, 0D) : dir.method_1029();
            double speed = random.nextDouble(0.28D, 0.85D) * scale;
            // Embers all start exactly at the center and are added through the world, so no
            // particle handle comes back to adjust.
            client.field_1687.method_8406(embers, center.field_1352, center.field_1351, center.field_1350,
                    dir.field_1352 * speed, dir.field_1351 * speed, dir.field_1350 * speed);
        }
    }
}
