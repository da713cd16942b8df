/*
 * Pushes particles that fall inside short-lived cone-shaped waves. enqueue stores a wave that
 * lasts until three world ticks after it was added. apply is called per particle and finds the
 * first live wave whose cone holds the particle and whose volley has not already hit it. It then
 * replaces the particle's velocity and records the new value, which consumeDeflectedVelocity hands
 * out once. clear empties all three collections.
 */
package lorvalin.compoundv.client.ohfather;

import lorvalin.compoundv.client.mixin.ParticleAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_703;

@Environment(EnvType.CLIENT)
public final class OhFatherParticlePressure {
    private static final List<PressureWave> WAVES = new ArrayList<>();
    /**
     * Weak keys let entries go away once a particle is no longer referenced elsewhere.
     */
    private static final Map<class_703, Long> LAST_VOLLEY = new WeakHashMap<>();
    private static final Map<class_703, class_243> DEFLECTED_VELOCITIES = new WeakHashMap<>();

    private OhFatherParticlePressure() {
    }

    public static void enqueue(class_310 client, class_243 start, class_243 direction, double range, double waveSize, double impulse, long volleyId) {
        // A zero or negative range or impulse would push nothing, so no wave is stored.
        if (client.field_1687 == null || range <= 0.0 || impulse <= 0.0) {
            return;
        }
        // A wave added at time 100 expires at 103. removeExpired drops it only when now exceeds
        // 103.
        long expiresAt = client.field_1687.method_8510() + 3L;
        WAVES.add(new PressureWave(start, direction.method_1029(), range, waveSize, impulse, volleyId, expiresAt));
        removeExpired(client.field_1687.method_8510());
    }

    public static void apply(class_703 particle, ParticleAccessor accessor) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || WAVES.isEmpty()) {
            return;
        }

        long now = client.field_1687.method_8510();
        removeExpired(now);
        class_243 position = new class_243(accessor.compoundv$getX(), accessor.compoundv$getY(), accessor.compoundv$getZ());
        for (PressureWave wave : WAVES) {
            // Only the latest volley id per particle is kept, so a particle is pushed at most once
            // by a given volley.
            if (LAST_VOLLEY.getOrDefault(particle, Long.MIN_VALUE) == wave.volleyId) {
                continue;
            }
            class_243 fromStart = position.method_1020(wave.start);
            double forwardDistance = fromStart.method_1026(wave.direction);
            // Skips particles behind the start or beyond the range.
            if (forwardDistance < 0.0 || forwardDistance > wave.range) {
                continue;
            }

            // The cone widens from 25% of the size at the start to the full size at the range.
            // Size 2, range 10 and forward distance 5 give a radius of 1.25.
            double radius = wave.waveSize * (0.25 + 0.75 * forwardDistance / wave.range);
            class_243 closest = wave.start.method_1019(wave.direction.method_1021(forwardDistance));
            if (position.method_1022(closest) > radius) {
                continue;
            }
            LAST_VOLLEY.put(particle, wave.volleyId);
            // Keeps 35% of the current velocity and adds the impulse along the wave direction.
            class_243 velocity = new class_243(accessor.compoundv$getVelocityX(), accessor.compoundv$getVelocityY(), accessor.compoundv$getVelocityZ())
                    .method_1021(0.35)
                    .method_1019(wave.direction.method_1021(wave.impulse));
            particle.method_34753(velocity.field_1352, velocity.field_1351, velocity.field_1350);
            DEFLECTED_VELOCITIES.put(particle, velocity);
            // Stops at the first matching wave, so overlapping waves do not stack.
            return;
        }
    }

    public static class_243 consumeDeflectedVelocity(class_703 particle) {
        // Removing the entry means each deflection is returned once. A null particle gives null.
        return particle == null ? null : DEFLECTED_VELOCITIES.remove(particle);
    }

    public static void clear() {
        WAVES.clear();
        LAST_VOLLEY.clear();
        DEFLECTED_VELOCITIES.clear();
    }

    private static void removeExpired(long now) {
        WAVES.removeIf(wave -> now > wave.expiresAt);
    }

    @Environment(EnvType.CLIENT)
    private record PressureWave(class_243 start, class_243 direction, double range, double waveSize, double impulse, long volleyId, long expiresAt) {
    }
}
