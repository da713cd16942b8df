/*
 * Drives a client-side particle swarm that gathers toward a moving center while charging and then
 * bursts outward. A caller feeds charge() while power builds, tick() once per client tick with the
 * current center, and draw() each frame; awaitFire(), completeConvergence() and release() switch
 * the swarm between converging, holding at the center and exploding. Every step scales by a time
 * factor sampled at the center each tick, so spawning, motion, countdowns and aging slow or speed
 * together. isDone() reports when nothing is left to count down or draw, and clear() resets all
 * state at once.
 */
package lorvalin.compoundv.client.render;

import lorvalin.compoundv.client.speed.SandevistanClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class OrbConvergenceEffect {
    /**
     * Cap shared by the charging spawn loop and the release burst; neither adds past it, though
     * release still converts every existing particle.
     */
    private static final int MAX_PARTICLES = 96;

    private final List<ConvergenceParticle> particles = new ArrayList<>();
    /**
     * Updated by each tick(); release() measures outward directions from it, so a release before
     * the first tick works from the zero vector.
     */
    private class_243 center = class_243.field_1353;
    private float chargeFraction;
    private int primaryColor;
    private int secondaryColor;
    private boolean charging;
    private boolean completing;
    /**
     * Countdown, in scaled ticks, until tick() calls release() by itself.
     */
    private float awaitingFireTicks;
    /**
     * Countdown after a release that only keeps isDone() false; particles themselves expire by
     * age.
     */
    private float releaseTicks;
    /**
     * Fractional spawns carried between ticks, so rates that are not whole numbers still add up
     * correctly.
     */
    private float spawnAccumulator;

    /**
     * Each call restarts charging and cancels any pending fire, completion or release countdown,
     * so calling it every tick keeps the swarm converging.
     */
    public void charge(float chargeFraction, int primaryColor, int secondaryColor) {
        this.chargeFraction = chargeFraction;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.charging = true;
        this.completing = false;
        this.awaitingFireTicks = 0.0f;
        this.releaseTicks = 0.0f;
    }

    /**
     * Stops spawning and raises the fire countdown to at least 12 scaled ticks, so repeated calls
     * keep pushing the automatic release back rather than shortening it.
     */
    public void awaitFire() {
        charging = false;
        awaitingFireTicks = Math.max(awaitingFireTicks, 12.0f);
    }

    /**
     * Stops spawning without releasing; from now on particles that reach the center are pinned
     * there briefly instead of being dropped, until charge(), release() or clear().
     */
    public void completeConvergence() {
        charging = false;
        completing = true;
        awaitingFireTicks = 0.0f;
        releaseTicks = 0.0f;
    }

    /**
     * Without a world there is no random source, so the effect is cleared instead of burst.
     */
    public void release(class_310 client) {
        if (client.field_1687 == null) {
            clear();
            return;
        }

        charging = false;
        completing = false;
        awaitingFireTicks = 0.0f;
        releaseTicks = Math.max(releaseTicks, 18.0f);
        // Adds up to 42 burst particles just around the center, alternating the two colors. The
        // loop after this one also reaches them, so their lifetime becomes 18 and their velocity
        // is rebuilt from their outward offset plus a quarter of the velocity set here.
        for (int index = 0; index < 42 && particles.size() < MAX_PARTICLES; index++) {
            class_243 direction = randomUnitVector(client);
            class_243 spawnPosition = center.method_1019(direction.method_1021(0.08
                + client.field_1687.field_9229.method_43058() * 0.22));
            class_243 velocity = direction.method_1021(0.18
                + chargeFraction * 0.12)
                .method_1031(0.0, 0.025
                    + client.field_1687.field_9229.method_43058() * 0.04, 0.0);
            particles.add(new ConvergenceParticle(spawnPosition, velocity, 0.0f,
                16 + (index % 8),
                true,
                (index % 2) == 0 ? primaryColor : secondaryColor));
        }
        // Existing particles are flung outward from the center
        for (ConvergenceParticle particle : particles) {
            class_243 outward = particle.position.method_1020(center);
            // A particle sitting exactly on the center has no outward direction, so it is sent
            // straight up.
            if (outward.method_1027() < 1e-06) {
                outward = new class_243(0.0, 1.0, 0.0);
            }
            // Resetting age restarts the fade-out in draw(), which runs from full to zero over
            // these 18 ticks.
            particle.exploding = true;
            particle.age = 0.0f;
            particle.maxAge = 18;
            // Example with chargeFraction 0.5: an outward speed of 0.2 plus a quarter of the
            // particle's previous velocity.
            particle.velocity = outward.method_1029()
                .method_1021(0.16
                    + chargeFraction * 0.08)
                .method_1019(particle.velocity.method_1021(0.25));
        }
    }

    /**
     * Only one of spawning, the fire countdown and the release countdown advances per tick, in
     * that order of priority; then every particle moves and ages. When the fire countdown reaches
     * zero, release() runs within this same tick, so the burst particles already move in the loop
     * below.
     */
    public void tick(class_310 client, class_243 center) {
        if (client.field_1687 == null) {
            clear();
            return;
        }

        this.center = center;
        float deltaTicks = SandevistanClient.timeScaleAt(center.field_1352, center.field_1350);
        if (charging) {
            // Spawn rate is 2 to 4 particles per scaled tick; with chargeFraction 0.25 and a
            // factor of 1 the accumulator gains 2.5, so ticks alternate between 2 and 3 spawns.
            spawnAccumulator += (2.0f
                + chargeFraction * 2.0f) * deltaTicks;
            int spawnCount = (int) spawnAccumulator;
            spawnAccumulator -= spawnCount;
            for (int index = 0; index < spawnCount && particles.size() < MAX_PARTICLES; index++) {
                particles.add(spawnParticle(client, center, (index % 2) == 0
                    ? primaryColor : secondaryColor));
            }
        } else if (awaitingFireTicks > 0.0f) {
            awaitingFireTicks -= deltaTicks;
            if (awaitingFireTicks <= 0.0f) {
                release(client);
            }
        } else if (releaseTicks > 0.0f) {
            releaseTicks -= deltaTicks;
        }

        Iterator<ConvergenceParticle> iterator = particles.iterator();
        while (iterator.hasNext()) {
            ConvergenceParticle particle = iterator.next();
            // Converged particles stay where they are and only age out over their short lifetime.
            if (particle.converged) {
                particle.age += deltaTicks;
                if (particle.age >= particle.maxAge) {
                    iterator.remove();
                }
                continue;
            }
            if (!particle.exploding) {
                class_243 toCenter = center.method_1020(particle.position);
                double distance = toCenter.method_1033();
                // Within 0.12 of the center a particle counts as arrived: pinned there while
                // completing, otherwise dropped.
                if (distance < 0.12) {
                    if (completing) {
                        particle.position = center;
                        particle.velocity = class_243.field_1353;
                        particle.converged = true;
                        particle.age = 0.0f;
                        particle.maxAge = 4;
                    } else {
                        iterator.remove();
                    }
                    continue;
                }
                // Dividing by the distance gives the pull a fixed length toward the center, 0.045
                // to 0.085 per scaled tick; the floor keeps the division finite.
                class_243 pull = toCenter.method_1021(
                    (0.045 + chargeFraction * 0.04) * deltaTicks / Math.max(0.001, distance));
                // Raising the damping to the power of the time factor keeps the decay per unit of
                // time the same whatever the factor.
                particle.velocity = particle.velocity.method_1021(Math.pow(0.78, deltaTicks)).method_1019(pull);
            } else {
                // Exploding particles only coast and slow down, with milder damping than
                // converging ones.
                particle.velocity = particle.velocity.method_1021(Math.pow(0.9, deltaTicks));
            }
            particle.position = particle.position.method_1019(particle.velocity.method_1021(deltaTicks));
            particle.age += deltaTicks;
            if (particle.age >= particle.maxAge) {
                iterator.remove();
            }
        }
    }

    /**
     * Emits one camera-facing quad per particle; positions are made relative to the camera before
     * they reach the matrix.
     */
    public void draw(Matrix4f positionMatrix, class_4588 buffer, class_243 cameraPos) {
        for (ConvergenceParticle particle : particles) {
            class_243 toParticle = cameraPos.method_1020(particle.position);
            // Crossing the view direction with world up gives a horizontal right axis; looking
            // straight up or down makes it vanish, so the x axis is used instead.
            class_243 right = toParticle.method_1036(new class_243(0.0, 1.0, 0.0));
            if (right.method_1027() < 1e-06) {
                right = new class_243(1.0, 0.0, 0.0);
            } else {
                right = right.method_1029();
            }
            // A second cross product completes an axis pair perpendicular to the view, so the quad
            // faces the camera.
            class_243 up = right.method_1036(toParticle.method_1029()).method_1029();
            float normalizedAge = particle.age / particle.maxAge;
            // Converging particles fade in over the first third of their life; exploding and
            // converged ones fade out linearly. Example: age 6 of 36 while converging gives fade
            // 0.5.
            float fade = particle.exploding || particle.converged
                ? 1.0f - normalizedAge
                : Math.min(1.0f, normalizedAge * 3.0f);
            float billboardScale = particle.exploding
                ? 0.05f
                : 0.032f;
            // Alpha peaks at 190 for burst particles and 165 for converging ones, clamped to 0
            // through 205.
            int alpha = Math.max(
                0,
                Math.min(
                    205,
                    Math.round((particle.exploding
                        ? 190.0f
                        : 165.0f) * fade)
                )
            );
            drawBillboard(positionMatrix, buffer, particle.position.method_1020(cameraPos), right, up, billboardScale,
                red(particle.colorRgb), green(particle.colorRgb), blue(particle.colorRgb), alpha);
        }
    }

    public void clear() {
        particles.clear();
        charging = false;
        completing = false;
        awaitingFireTicks = 0.0f;
        releaseTicks = 0.0f;
        spawnAccumulator = 0.0f;
    }

    public class_243 center() {
        return center;
    }

    /**
     * completing is not checked, so a completed swarm counts as done once its pinned particles
     * have aged out.
     */
    public boolean isDone() {
        return !charging && awaitingFireTicks <= 0.0f && releaseTicks <= 0.0f && particles.isEmpty();
    }

    /**
     * New charging particles start on a shell 1.15 to 2.8 from the center, already moving inward
     * at 0.045 to 0.09, and live 34 to 49 ticks.
     */
    private ConvergenceParticle spawnParticle(class_310 client, class_243 center, int color) {
        class_243 direction = randomUnitVector(client).method_1021(
            1.15 + client.field_1687.field_9229.method_43058() * 1.65);
        class_243 position = center.method_1019(direction);
        class_243 velocity = center.method_1020(position).method_1029().method_1021(
            0.045 + chargeFraction * 0.045);
        return new ConvergenceParticle(position, velocity, 0.0f,
            34 + client.field_1687.field_9229.method_43048(16),
            false, color);
    }

    /**
     * Normalizing three Gaussian samples spreads directions evenly over the sphere; the rare
     * near-zero vector falls back to straight up.
     */
    private static class_243 randomUnitVector(class_310 client) {
        class_243 vector = new class_243(
            client.field_1687.field_9229.method_43059(),
            client.field_1687.field_9229.method_43059(),
            client.field_1687.field_9229.method_43059()
        );
        return vector.method_1027() < 1e-06
            ? new class_243(0.0, 1.0, 0.0)
            : vector.method_1029();
    }

    /**
     * size is a half-width: the quad spans from minus to plus size along each axis, so a scale of
     * 0.05 gives a square 0.1 across.
     */
    private static void drawBillboard(Matrix4f positionMatrix, class_4588 buffer, class_243 center, class_243 right, class_243 up,
                                      float size, int red, int green, int blue, int alpha) {
        class_243 horizontal = right.method_1021(size);
        class_243 vertical = up.method_1021(size);
        // Emitted in both windings so the quad is visible from either side
        vertex(positionMatrix, buffer, center.method_1020(horizontal).method_1020(vertical), red, green, blue, alpha);
        vertex(positionMatrix, buffer, center.method_1019(horizontal).method_1020(vertical), red, green, blue, alpha);
        vertex(positionMatrix, buffer, center.method_1019(horizontal).method_1019(vertical), red, green, blue, alpha);
        vertex(positionMatrix, buffer, center.method_1020(horizontal).method_1019(vertical), red, green, blue, alpha);
        vertex(positionMatrix, buffer, center.method_1020(horizontal).method_1019(vertical), red, green, blue, alpha);
        vertex(positionMatrix, buffer, center.method_1019(horizontal).method_1019(vertical), red, green, blue, alpha);
        vertex(positionMatrix, buffer, center.method_1019(horizontal).method_1020(vertical), red, green, blue, alpha);
        vertex(positionMatrix, buffer, center.method_1020(horizontal).method_1020(vertical), red, green, blue, alpha);
    }

    private static void vertex(Matrix4f positionMatrix, class_4588 buffer, class_243 position, int red, int green, int blue, int alpha) {
        buffer.method_22918(positionMatrix, (float) position.field_1352, (float) position.field_1351, (float) position.field_1350)
            .method_1336(red, green, blue, alpha)
            .method_1344();
    }

    /**
     * Channels are unpacked from 0xRRGGBB; for 0x3366FF red is 51, green 102 and blue 255.
     */
    private static int red(int color) {
        return (color >> 16) & 0xFF;
    }

    private static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    private static int blue(int color) {
        return color & 0xFF;
    }

    /**
     * One swarm member; exploding and converged select its motion and fade rules, and maxAge is
     * rewritten when release() or arrival changes its phase.
     */
    @Environment(EnvType.CLIENT)
    private static final class ConvergenceParticle {
        private class_243 position;
        private class_243 velocity;
        private float age;
        private int maxAge;
        private boolean exploding;
        private boolean converged;
        private final int colorRgb;

        private ConvergenceParticle(class_243 position, class_243 velocity, float age, int maxAge, boolean exploding, int colorRgb) {
            this.position = position;
            this.velocity = velocity;
            this.age = age;
            this.maxAge = maxAge;
            this.exploding = exploding;
            this.colorRgb = colorRgb;
        }
    }
}
