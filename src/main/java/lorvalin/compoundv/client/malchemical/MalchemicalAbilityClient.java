/*
 * Handles the malchemical breath ability on the client: it reports presses and releases of ability
 * key 1 to the server, and it draws the gas cloud the server announces. The tick handler first
 * sends input changes, then steers every tracked gas particle. On a server packet the handler
 * builds a seeded spread of particles and adds them to a shared list. Each tick the list is
 * walked, so a particle is dropped when it hits something along its last step, reaches water,
 * travels its maximum distance or reaches 120 ticks of age. Alpha fades and scale grows with the
 * distance travelled.
 */
package lorvalin.compoundv.client.malchemical;

import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.mixin.BillboardParticleAccessor;
import lorvalin.compoundv.client.mixin.ParticleAccessor;
import lorvalin.compoundv.client.ohfather.OhFatherParticlePressure;
import lorvalin.compoundv.malchemical.MalchemicalAbilityNetworking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SplittableRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_638;
import net.minecraft.class_703;

@Environment(EnvType.CLIENT)
public final class MalchemicalAbilityClient {
    /** Lifetime in ticks of each tracked gas particle. */
    private static final int MAX_PARTICLE_AGE = 120;
    /**
     * Particles still being steered. Entries are added by emitGas and removed in tickGasParticles,
     * or all at once on disconnect and when there is no world or player.
     */
    private static final List<TrackedGasParticle> TRACKED_GAS = new ArrayList<>();
    /**
     * The key state last reported to the server, so only changes are sent.
     */
    private static boolean breathPressed;

    private MalchemicalAbilityClient() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            tickInput(client);
            tickGasParticles();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            breathPressed = false;
            TRACKED_GAS.clear();
        });
        ClientPlayNetworking.registerGlobalReceiver(MalchemicalAbilityNetworking.GAS_VISUAL_PACKET,
                (client, handler, buffer, responseSender) -> {
                    // The packet is read in a fixed order: source id as a varint, origin,
                    // direction, seed, velocity multiplier and maximum distance.
                    int sourceId = buffer.method_10816();
                    class_243 origin = readVec(buffer);
                    class_243 direction = readVec(buffer);
                    long seed = buffer.readLong();
                    double velocityMultiplier = buffer.readDouble();
                    double maximumDistance = buffer.readDouble();
                    client.execute(() -> {
                        // Gas is only drawn when the world exists and the source id resolves to a
                        // class_1309 in it; otherwise the packet is ignored.
                        if (client.field_1687 == null || !(client.field_1687.method_8469(sourceId) instanceof class_1309)) {
                            return;
                        }
                        emitGas(client, origin, direction, seed, velocityMultiplier, maximumDistance);
                    });
                });
    }

    /**
     * With no player, no network handler or another displayed power, a pending press is closed
     * with a release (if a handler still exists) and the state is cleared, so the next press
     * starts fresh.
     */
    private static void tickInput(class_310 client) {
        if (client.field_1724 == null || client.method_1562() == null
                || !CompoundControlsData.isDisplayedPower("malchemical")) {
            if (breathPressed && client.method_1562() != null) {
                ClientPlayNetworking.send(MalchemicalAbilityNetworking.BREATH_RELEASE,
                        PacketByteBufs.empty());
            }
            breathPressed = false;
            return;
        }
        boolean pressed = PowerKeyBindings.isAbilityRawPressed(1);
        // Packets are sent only on edges, so a key held for many ticks produces one press and one
        // release.
        if (pressed != breathPressed) {
            ClientPlayNetworking.send(pressed
                    ? MalchemicalAbilityNetworking.BREATH_PRESS
                    : MalchemicalAbilityNetworking.BREATH_RELEASE, PacketByteBufs.empty());
        }
        breathPressed = pressed;
    }

    private static void emitGas(class_310 client, class_243 origin, class_243 rawDirection, long seed,
            double velocityMultiplier, double maximumDistance) {
        class_638 world = client.field_1687;
        float particleLevel = VisualEffectsConfig.get().particleMultiplier();
        if (world == null || particleLevel <= 0.0F) {
            return;
        }
        // A zero-length direction falls back to +Z.
        class_243 forward = normalized(rawDirection, new class_243(0.0D, 0.0D, 1.0D));
        // Side and up axes are built around forward; when forward is vertical the product with the
        // vertical is near zero, so +X is used as side instead.
        class_243 side = forward.method_1036(new class_243(0.0D, 1.0D, 0.0D));
        if (side.method_1027() < 0.000_01D) {
            side = new class_243(1.0D, 0.0D, 0.0D);
        } else {
            side = side.method_1029();
        }
        class_243 up = side.method_1036(forward).method_1029();
        // Seeding with the packet's seed makes the orientation, jitter and ranges repeat for the
        // same packet.
        SplittableRandom random = new SplittableRandom(seed);
        double orientation = random.nextDouble() * Math.PI * 2.0D;
        // The stream count scales with the particle setting and never falls below 2: a level of
        // 1.0 gives 5, 0.2 gives 2, and 2.0 gives 10.
        int streams = Math.max(2, Math.round(5.0F * particleLevel));

        for (int index = 0; index < streams; index++) {
            // Stream 0 is the core: no spread, no offset and a fixed base speed of 0.1.
            boolean core = index == 0;
            // Streams are spaced evenly around forward (72 degrees apart for 5), plus up to 0.18
            // radians of jitter each.
            double angle = orientation + index * Math.PI * 2.0D / streams
                    + random.nextDouble(-0.18D, 0.18D);
            double spread = core ? 0.0D : random.nextDouble(0.035D, 0.27D);
            class_243 particleDirection = forward
                    .method_1019(side.method_1021(Math.cos(angle) * spread))
                    .method_1019(up.method_1021(Math.sin(angle) * spread)).method_1029();
            double baseSpeed = core ? 0.100D : random.nextDouble(0.090D, 0.110D);
            class_243 velocity = particleDirection.method_1021(baseSpeed * velocityMultiplier);
            double offset = core ? 0.0D : random.nextDouble(0.008D, 0.028D);
            class_243 particlePosition = origin.method_1019(side.method_1021(Math.cos(angle) * offset))
                    .method_1019(up.method_1021(Math.sin(angle) * offset));
            // Indexes 0, 4, 8 and so on use field_17430; the rest use field_11237.
            class_703 particle = client.field_1713.method_3056(
                    index % 4 == 0 ? class_2398.field_17430 : class_2398.field_11237, particlePosition.field_1352,
                    particlePosition.field_1351, particlePosition.field_1350, velocity.field_1352,
                    velocity.field_1351, velocity.field_1350);
            // A stream with no particle is skipped and never tracked, but its random draws have
            // already been used.
            if (particle == null) {
                continue;
            }
            float scale = (float) random.nextDouble(0.055D, 0.075D);
            float alpha = (float) random.nextDouble(0.68D, 0.82D);
            // The three components are drawn from separate ranges, with the second kept highest.
            particle.method_3084((float) random.nextDouble(0.035D, 0.070D),
                    (float) random.nextDouble(0.62D, 0.84D), (float) random.nextDouble(0.055D, 0.105D));
            particle.method_34753(velocity.field_1352, velocity.field_1351, velocity.field_1350);
            ParticleAccessor accessor = (ParticleAccessor) particle;
            accessor.compoundv$setMaxAge(MAX_PARTICLE_AGE);
            accessor.compoundv$setAlpha(alpha);
            ((BillboardParticleAccessor) particle).compoundv$setScale(scale);
            // The spawn position is stored as the origin that distance and fading are measured
            // from.
            TRACKED_GAS.add(new TrackedGasParticle(particle, particlePosition, velocity, scale, alpha, maximumDistance));
        }
    }

    private static void tickGasParticles() {
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        // Without a world or player nothing can be ray-cast, so tracking is dropped entirely.
        if (world == null || client.field_1724 == null) {
            TRACKED_GAS.clear();
            return;
        }
        Iterator<TrackedGasParticle> tracked = TRACKED_GAS.iterator();
        while (tracked.hasNext()) {
            TrackedGasParticle state = tracked.next();
            class_703 particle = state.particle();
            ParticleAccessor accessor = (ParticleAccessor) particle;
            // A deflected velocity is taken once and replaces the stored one, so it stays in
            // effect for later ticks.
            class_243 deflectedVelocity = OhFatherParticlePressure.consumeDeflectedVelocity(particle);
            if (deflectedVelocity != null) {
                state.setVelocity(deflectedVelocity);
            }
            class_243 currentPosition = new class_243(accessor.compoundv$getX(), accessor.compoundv$getY(),
                    accessor.compoundv$getZ());
            // A ray from the last checked position to the current one catches collisions during
            // the step. Any result other than field_1332, or water at the current block, ends the
            // particle and stops tracking it.
            class_3965 hit = world.method_17742(new class_3959(state.previousPosition(), currentPosition,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1347, client.field_1724));
            boolean water = world.method_8316(class_2338.method_49638(currentPosition)).method_15767(class_3486.field_15517);
            if (hit.method_17783() != class_239.class_240.field_1332 || water) {
                particle.method_3085();
                tracked.remove();
                continue;
            }
            // Only surviving particles advance their previous position, so the next ray starts
            // where this one ended.
            state.setPreviousPosition(currentPosition);
            double offsetX = accessor.compoundv$getX() - state.origin().field_1352;
            double offsetY = accessor.compoundv$getY() - state.origin().field_1351;
            double offsetZ = accessor.compoundv$getZ() - state.origin().field_1350;
            double distance = Math.sqrt(offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ);
            // Progress is distance over maximum distance, capped at 1; with a maximum of 4 and 1
            // travelled, progress 0.25 gives 75% of the starting alpha and 125% of the starting
            // scale.
            float progress = (float) Math.min(1.0D, distance / state.maximumDistance());
            if (progress >= 1.0F || accessor.compoundv$getAge() >= MAX_PARTICLE_AGE) {
                particle.method_3085();
                tracked.remove();
                continue;
            }
            // The maximum age is written again each tick, so the particle keeps the 120-tick limit
            // that this loop also checks.
            accessor.compoundv$setMaxAge(MAX_PARTICLE_AGE);
            accessor.compoundv$setAlpha(state.startAlpha() * (1.0F - progress));
            ((BillboardParticleAccessor) particle).compoundv$setScale(
                    state.startScale() * (1.0F + progress));
            // The stored velocity is applied to the particle again each tick.
            particle.method_34753(state.velocity().field_1352, state.velocity().field_1351,
                    state.velocity().field_1350);
        }
    }

    private static class_243 readVec(class_2540 buffer) {
        return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static class_243 normalized(class_243 vector, class_243 fallback) {
        // Vectors with a squared length under 1e-8 return the fallback instead of being
        // normalized.
        return vector.method_1027() < 0.000_000_01D ? fallback : vector.method_1029();
    }

    @Environment(EnvType.CLIENT)
    private static final class TrackedGasParticle {
        private final class_703 particle;
        private final class_243 origin;
        private class_243 velocity;
        private final float startScale;
        private final float startAlpha;
        private final double maximumDistance;
        private class_243 previousPosition;

        private TrackedGasParticle(class_703 particle, class_243 origin, class_243 velocity, float startScale,
                float startAlpha, double maximumDistance) {
            this.particle = particle;
            this.origin = origin;
            this.velocity = velocity;
            this.startScale = startScale;
            this.startAlpha = startAlpha;
            // The distance is clamped to at least 0.01, so the progress division never divides by
            // zero.
            this.maximumDistance = Math.max(0.01D, maximumDistance);
            // The first ray starts at the spawn point.
            this.previousPosition = origin;
        }

        private class_703 particle() { return particle; }
        private class_243 origin() { return origin; }
        private class_243 velocity() { return velocity; }
        private void setVelocity(class_243 velocity) { this.velocity = velocity; }
        private float startScale() { return startScale; }
        private float startAlpha() { return startAlpha; }
        private double maximumDistance() { return maximumDistance; }
        private class_243 previousPosition() { return previousPosition; }
        private void setPreviousPosition(class_243 previousPosition) { this.previousPosition = previousPosition; }
    }
}
