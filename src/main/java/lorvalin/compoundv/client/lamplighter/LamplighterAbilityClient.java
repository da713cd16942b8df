/*
 * Runs the client side of the "lamplighter" power: it sends the stream key's press and release to
 * the server, animates the flame stream the server describes, and steers "draw fire" particles
 * toward their owner. Four packet receivers decode their data and pass it through client.execute
 * into shared static state (LAST_SEEN, POSE_ACTIVE, POSE_LAST_SEEN, TRACKED_PARTICLES, DRAW_FIRE).
 * The end-of-tick handler then advances clientTick, ages that state and prunes it against this
 * counter. A disconnect empties all of it, and none of these hooks exist until register() is
 * called.
 */
package lorvalin.compoundv.client.lamplighter;

import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.mixin.BillboardParticleAccessor;
import lorvalin.compoundv.client.mixin.ParticleAccessor;
import lorvalin.compoundv.client.ohfather.OhFatherParticlePressure;
import lorvalin.compoundv.lamplighter.LamplighterNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_638;
import net.minecraft.class_703;

/**
 * All state is static and changed only from the tick handler or from tasks queued with
 * client.execute, so the maps and lists are used without locking.
 */
@Environment(EnvType.CLIENT)
public final class LamplighterAbilityClient {
    /**
     * Stream particles are given this maximum age when created and again on every tick. The same
     * value is the age cutoff in tickParticles and the divisor for ageProgress.
     */
    private static final int MAX_PARTICLE_AGE = 32;
    /**
     * Holds the stream particles created by addParticle; tickParticles updates each one every tick
     * until a kill condition removes it.
     */
    private static final List<TrackedStreamParticle> TRACKED_PARTICLES = new ArrayList<>();
    /**
     * Keyed by the id the server sends, so spawning with an id that is already present replaces
     * the old particle instead of leaving it orphaned.
     */
    private static final Map<Long, DrawFireParticle> DRAW_FIRE = new HashMap<>();
    /**
     * Values are only ever true, so being in this map is what counts; isPoseActive checks only for
     * the key.
     */
    private static final Map<Integer, Boolean> POSE_ACTIVE = new HashMap<>();
    /**
     * Holds the tick each pose was last refreshed; a pose not refreshed for more than 40 ticks is
     * dropped in the tick handler.
     */
    private static final Map<Integer, Long> POSE_LAST_SEEN = new HashMap<>();
    /**
     * Holds the tick of the last stream packet per owner. It lets a stream start be detected after
     * a gap of more than 2 ticks, and entries are pruned after 6 ticks.
     */
    private static final Map<Integer, Long> LAST_SEEN = new HashMap<>();
    /**
     * The key state last reported to the server; tickInput compares against it so a packet goes
     * out only when the state changes.
     */
    private static boolean streamPressed;
    /**
     * Increases by one per client tick and is the time unit for every timestamp in the maps.
     */
    private static long clientTick;

    private LamplighterAbilityClient() {
    }

    public static void register() {
        // Order per tick: input first, then stream particles, then draw fire, then pose expiry.
        // clientTick is bumped first so stamps taken later in the tick are already current.
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> {
            clientTick++;
            tickInput(client);
            tickParticles();
            tickDrawFire(client);
            // A pose expires once more than 40 ticks have passed since its last refresh; a pose
            // refreshed at tick 100 is gone at tick 141. A missing timestamp counts as 0, so such
            // an entry expires once clientTick passes 40.
            POSE_ACTIVE.keySet().removeIf(id -> clientTick - POSE_LAST_SEEN.getOrDefault(id, 0L) > 40L);
            // Drops timestamps whose pose entry was just removed, which keeps the keys of the two
            // maps in step.
            POSE_LAST_SEEN.keySet().retainAll(POSE_ACTIVE.keySet());
        });

        // No release packet is sent here because the connection is already closing; streamPressed
        // is simply reset, so a new session starts from "not pressed".
        ClientPlayConnectionEvents.DISCONNECT.register((ClientPlayConnectionEvents.Disconnect) (handler, client) -> {
            streamPressed = false;
            LAST_SEEN.clear();
            POSE_ACTIVE.clear();
            POSE_LAST_SEEN.clear();
            clearParticles();
            clearDrawFire();
        });

        // Read order: owner id, active flag, then only when active the origin, direction, range,
        // seed and style byte, plus an optional trailing profile byte. Every value is decoded here
        // and captured by value in the queued task.
        ClientPlayNetworking.registerGlobalReceiver(LamplighterNetworking.STREAM_VISUAL, (client, handler, buffer, responseSender) -> {
            int ownerId = buffer.method_10816();
            boolean active = buffer.readBoolean();
            class_243 origin = active ? readVec(buffer) : class_243.field_1353;
            class_243 direction = active ? readVec(buffer) : class_243.field_1353;
            double range = active ? buffer.readDouble() : 0.0;
            long seed = active ? buffer.readLong() : 0L;
            int style = active ? buffer.readByte() : 0;
            // The profile byte is read only if bytes remain, so a packet without it gets profile
            // 0; profile 1 switches on the goldenBoy look.
            int visualProfile = active && buffer.isReadable() ? buffer.readUnsignedByte() : 0;
            client.execute(() -> {
                // The packet is ignored unless the owner id resolves, in the current world, to a
                // class_1309 instance.
                if (client.field_1687 == null || !(client.field_1687.method_8469(ownerId) instanceof class_1309)) {
                    return;
                }
                if (active) {
                    Long lastSeen = LAST_SEEN.get(ownerId);
                    // A stream counts as starting with no earlier stamp or a gap over 2 ticks.
                    // Last seen at 50 and now 53 means starting, which forces a muzzle burst in
                    // emitGas.
                    boolean starting = lastSeen == null || clientTick - lastSeen > 2L;
                    LAST_SEEN.put(ownerId, clientTick);
                    POSE_ACTIVE.put(ownerId, true);
                    POSE_LAST_SEEN.put(ownerId, clientTick);
                    emitGas(client, ownerId, origin, direction, range, seed, style, visualProfile, starting);
                } else {
                    // An inactive packet still stamps LAST_SEEN, so a stream resumed within 2
                    // ticks is not treated as a fresh start.
                    LAST_SEEN.put(ownerId, clientTick);
                }
            });
        });

        // Unlike the stream and remove receivers, this one does no world or owner check. An
        // inactive flag removes the pose at once instead of waiting for the 40-tick expiry.
        ClientPlayNetworking.registerGlobalReceiver(LamplighterNetworking.POSE_VISUAL, (client, handler, buffer, responseSender) -> {
            int ownerId = buffer.method_10816();
            boolean active = buffer.readBoolean();
            client.execute(() -> {
                if (active) {
                    POSE_ACTIVE.put(ownerId, true);
                    POSE_LAST_SEEN.put(ownerId, clientTick);
                } else {
                    POSE_ACTIVE.remove(ownerId);
                    POSE_LAST_SEEN.remove(ownerId);
                }
            });
        });

        // The owner is not checked here; spawnDrawFire checks only for a world, and tickDrawFire
        // kills the particle later if the owner fails its check.
        ClientPlayNetworking.registerGlobalReceiver(LamplighterNetworking.FIRE_PARTICLE_SPAWN, (client, handler, buffer, responseSender) -> {
            long particleId = buffer.readLong();
            int ownerId = buffer.method_10816();
            class_243 position = readVec(buffer);
            int style = buffer.readByte();
            client.execute(() -> spawnDrawFire(client, particleId, ownerId, position, style));
        });

        ClientPlayNetworking.registerGlobalReceiver(LamplighterNetworking.FIRE_PARTICLE_REMOVE, (client, handler, buffer, responseSender) -> {
            long particleId = buffer.readLong();
            int ownerId = buffer.method_10816();
            client.execute(() -> {
                // When the owner no longer resolves, the removal is skipped, and tickDrawFire
                // cleans the particle up on its next pass.
                if (client.field_1687 == null || !(client.field_1687.method_8469(ownerId) instanceof class_1309)) {
                    return;
                }
                removeDrawFire(particleId);
            });
        });
    }

    /**
     * Null-safe: it returns false for a null entity and otherwise looks up the id from method_5628
     * among the active poses.
     */
    public static boolean isPoseActive(class_1297 entity) {
        return entity != null && POSE_ACTIVE.containsKey(entity.method_5628());
    }

    private static void tickInput(class_310 client) {
        // With no player, no connection, or lamplighter not the displayed power, a held key is
        // released on the server when a connection still exists, and the local state is reset.
        if (client.field_1724 == null || client.method_1562() == null
                || !CompoundControlsData.isDisplayedPower("lamplighter")) {
            if (streamPressed && client.method_1562() != null) {
                ClientPlayNetworking.send(LamplighterNetworking.STREAM_RELEASE, PacketByteBufs.empty());
            }
            streamPressed = false;
            return;
        }
        // Ability slot 1 is the stream key; its raw state is compared with the last sent state, so
        // press and release go out once per transition.
        boolean stream = PowerKeyBindings.isAbilityRawPressed(1);
        if (stream != streamPressed) {
            ClientPlayNetworking.send(stream ? LamplighterNetworking.STREAM_PRESS : LamplighterNetworking.STREAM_RELEASE, PacketByteBufs.empty());
        }
        streamPressed = stream;
    }

    private static void spawnDrawFire(class_310 client, long particleId, int ownerId, class_243 position, int style) {
        // The visual effects config can refuse a particle by id, and then nothing is spawned or
        // tracked.
        if (client.field_1687 == null || !VisualEffectsConfig.get().allowParticle(particleId)) {
            return;
        }
        // Clears any particle already stored under this id, because the put below would otherwise
        // drop the reference while the old particle stayed alive.
        removeDrawFire(particleId);
        // Makes the same choice as flameType: style 1 picks field_22246 and every other style
        // picks field_11240.
        class_2394 fire = style == 1 ? class_2398.field_22246 : class_2398.field_11240;
        class_703 particle = client.field_1713.method_3056(fire, position.field_1352, position.field_1351, position.field_1350, 0.0, 0.0, 0.0);
        if (particle == null) {
            return;
        }
        ParticleAccessor accessor = (ParticleAccessor) particle;
        // An age of 120 matches the cutoff in tickDrawFire, which sets the max age to 120 again
        // each tick so the particle's own limit does not end it while it is being steered.
        accessor.compoundv$setMaxAge(120);
        accessor.compoundv$setAlpha(1.0F);
        ((BillboardParticleAccessor) particle).compoundv$setScale(style == 2 ? 0.17F : 0.14F);

        DRAW_FIRE.put(particleId, new DrawFireParticle(ownerId, particle));
        // Style 2 is drawn slightly larger and may add one extra field_11239 particle with a small
        // upward speed, when method_43048(4) returns 0.
        if (style == 2 && client.field_1687.field_9229.method_43048(4) == 0) {
            client.field_1713.method_3056(class_2398.field_11239, position.field_1352, position.field_1351, position.field_1350, 0.0, 0.02, 0.0);
        }
    }

    /**
     * With no world, every draw fire particle is killed. Otherwise each particle needs its owner
     * to still resolve to a class_1309 that passes method_5805, or it is killed and removed.
     */
    private static void tickDrawFire(class_310 client) {
        if (client.field_1687 == null) {
            clearDrawFire();
            return;
        }
        Iterator<Map.Entry<Long, DrawFireParticle>> iterator = DRAW_FIRE.entrySet().iterator();
        while (iterator.hasNext()) {
            DrawFireParticle tracked = iterator.next().getValue();
            class_1297 owner = client.field_1687.method_8469(tracked.ownerId);
            if (!(owner instanceof class_1309) || !owner.method_5805()) {
                killParticle(tracked.particle);
                iterator.remove();
                continue;
            }
            ParticleAccessor accessor = (ParticleAccessor) tracked.particle;
            // A deflection is consumed once and starts an 8-tick coasting window. In that window
            // the velocity is damped by 0.94 per tick instead of being steered, so after 8 ticks
            // about 0.61 of it remains.
            class_243 deflected = OhFatherParticlePressure.consumeDeflectedVelocity(tracked.particle);
            if (deflected != null) {
                tracked.deflectedTicks = 8;
                tracked.particle.method_34753(deflected.field_1352, deflected.field_1351, deflected.field_1350);
            }
            if (tracked.deflectedTicks > 0) {
                class_243 velocity = new class_243(
                        accessor.compoundv$getVelocityX(),
                        accessor.compoundv$getVelocityY(),
                        accessor.compoundv$getVelocityZ()
                ).method_1021(0.94);
                tracked.particle.method_34753(velocity.field_1352, velocity.field_1351, velocity.field_1350);
                accessor.compoundv$setMaxAge(120);
                tracked.deflectedTicks--;
                // Age keeps advancing while coasting, but the 120-tick cutoff is only checked once
                // steering resumes.
                tracked.age++;
                continue;
            }

            // Pull the particle toward the owner's right hand, accelerating with age
            class_243 current = new class_243(accessor.compoundv$getX(), accessor.compoundv$getY(), accessor.compoundv$getZ());
            class_243 target = rightHandPoint(owner);
            class_243 delta = target.method_1020(current);
            double distance = delta.method_1033();
            // The particle is removed once it is within 0.35 of the target or has been tracked for
            // 120 ticks.
            if (distance <= 0.35 || tracked.age >= 120) {
                killParticle(tracked.particle);
                iterator.remove();
                continue;
            }
            // Speed rises with age: 0.16 at age 0 and 0.51 at age 10. It reaches the 0.78 cap at
            // age 18, since 0.16 + 18 × 0.035 = 0.79.
            double speed = Math.min(0.78, 0.16 + tracked.age * 0.035);
            // Scaling delta by min(speed, distance)/distance gives a step no longer than the
            // remaining distance, so the particle does not overshoot. Distance is over 0.35 here,
            // so the division is safe.
            class_243 velocity = delta.method_1021(Math.min(speed, distance) / distance);
            tracked.particle.method_34753(velocity.field_1352, velocity.field_1351, velocity.field_1350);
            accessor.compoundv$setMaxAge(120);
            tracked.age++;
        }
    }

    /**
     * Gives a point 0.82 along the look vector, 0.22 to the side and 0.48 below the position from
     * method_33571. A near-zero look vector falls back to +Z, and a side vector whose method_1027
     * is under 1.0E-6 falls back to (1, 0, 0).
     */
    public static class_243 rightHandPoint(class_1297 owner) {
        class_243 look = normalized(owner.method_5720(), new class_243(0.0, 0.0, 1.0));
        class_243 side = look.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0E-6) {
            side = new class_243(1.0, 0.0, 0.0);
        }
        return owner.method_33571().method_1019(look.method_1021(0.82)).method_1019(side.method_1029().method_1021(0.22)).method_1031(0.0, -0.48, 0.0);
    }

    private static void emitGas(
            class_310 client,
            int ownerId,
            class_243 origin,
            class_243 rawDirection,
            double range,
            long seed,
            int style,
            int visualProfile,
            boolean starting
    ) {
        class_638 world = client.field_1687;
        float density = VisualEffectsConfig.get().particleMultiplier();
        // A particle multiplier of zero or less turns the stream visuals off completely.
        if (world == null || density <= 0.0F) {
            return;
        }

        class_243 forward = normalized(rawDirection, new class_243(0.0, 0.0, 1.0));
        // right and up come from forward combined with world up (0, 1, 0). A near-zero right
        // vector falls back to +X so the ring below always has two axes to spread along.
        class_243 right = forward.method_1036(new class_243(0.0, 1.0, 0.0));
        if (right.method_1027() < 1.0E-5) {
            right = new class_243(1.0, 0.0, 0.0);
        } else {
            right = right.method_1029();
        }
        class_243 up = right.method_1036(forward).method_1029();
        // Seeding from the server's value means any client given the same seed draws the same
        // sequence of random numbers, so the burst layout matches across clients.
        SplittableRandom random = new SplittableRandom(seed);
        double rotation = random.nextDouble() * Math.PI * 2.0;
        boolean goldenBoy = visualProfile == 1;

        // Besides a fresh start, a muzzle burst is added whenever the low two bits of the seed are
        // zero; seed 12 qualifies and seed 13 does not.
        if (starting || (seed & 3L) == 0L) {
            spawnMuzzleBurst(client, origin, forward, right, up, random, style, goldenBoy, density);
        }

        double coreSpeed = goldenBoy ? 0.68 : 0.58;
        // The single core particle starts at the origin on the stream axis and is the only one
        // marked impactCarrier, so only it spawns impact or water bursts.
        addParticle(client, ownerId, origin, origin, range, forward.method_1021(coreSpeed), random, style, goldenBoy, true);

        // Count is 12 (16 for goldenBoy) times density, rounded, with a minimum of 3. At density
        // 0.5 that gives 6 or 8; at density 0.1, round(1.2) = 1 is raised to 3.
        int count = Math.max(3, Math.round((goldenBoy ? 16 : 12) * density));
        for (int index = 0; index < count; index++) {
            // Angles are evenly spaced around a ring, offset by the seeded rotation and jittered
            // by up to ±0.16 radians.
            double angle = rotation + (Math.PI * 2.0 * index / count) + random.nextDouble(-0.16, 0.16);
            // Taking the square root of a uniform draw pushes spread toward the rim, which spreads
            // directions evenly over the cone's cross-section instead of crowding the axis.
            double spread = Math.sqrt(random.nextDouble()) * (goldenBoy ? 0.34 : 0.29);
            class_243 travelDirection = forward
                    .method_1019(right.method_1021(Math.cos(angle) * spread))
                    .method_1019(up.method_1021(Math.sin(angle) * spread))
                    .method_1029();
            double speed = goldenBoy ? random.nextDouble(0.40, 0.76) : random.nextDouble(0.34, 0.66);
            double mouthOffset = random.nextDouble(0.02, goldenBoy ? 0.10 : 0.08);
            class_243 position = origin
                    .method_1019(right.method_1021(Math.cos(angle) * mouthOffset))
                    .method_1019(up.method_1021(Math.sin(angle) * mouthOffset));

            // Even indexes become tracked stream particles. Odd indexes place an untracked
            // field_11239 particle part way down the stream: depth is 0.12 to 0.96 times max(0.1,
            // range), so range 8 gives 0.96 to 7.68.
            if ((index & 1) == 0) {
                addParticle(client, ownerId, origin, position, range, travelDirection.method_1021(speed), random, style, goldenBoy, false);
            } else {
                double depth = random.nextDouble(0.12, 0.96) * Math.max(0.1, range);
                class_243 emberPosition = position.method_1019(travelDirection.method_1021(depth));
                // The ember is skipped when the block at its position passes the same fluid check
                // that tickParticles calls inWater.
                if (!world.method_8316(class_2338.method_49638(emberPosition)).method_15767(class_3486.field_15517)) {
                    client.field_1713.method_3056(class_2398.field_11239, emberPosition.field_1352, emberPosition.field_1351, emberPosition.field_1350, 0.0, 0.0, 0.0);
                }
            }
        }
    }

    private static void addParticle(
            class_310 client,
            int ownerId,
            class_243 origin,
            class_243 position,
            double range,
            class_243 velocity,
            SplittableRandom random,
            int style,
            boolean goldenBoy,
            boolean impactCarrier
    ) {
        // Each call draws from the caller's random, so the order of calls in emitGas decides which
        // values each particle gets.
        float startScale = (float) random.nextDouble(goldenBoy ? 0.085 : 0.072, goldenBoy ? 0.135 : 0.115);
        float startAlpha = (float) random.nextDouble(0.88, 1.0);
        class_703 particle = client.field_1713.method_3056(
                flameType(style),
                position.field_1352,
                position.field_1351,
                position.field_1350,
                velocity.field_1352,
                velocity.field_1351,
                velocity.field_1350
        );
        // When no particle is returned, nothing is tracked.
        if (particle == null) {
            return;
        }
        configureParticle(particle, velocity, MAX_PARTICLE_AGE, startAlpha, startScale);
        // The start position becomes previousPosition, so the first block raycast in tickParticles
        // starts where the particle was spawned.
        TRACKED_PARTICLES.add(new TrackedStreamParticle(
                ownerId,
                particle,
                origin,
                position,
                range,
                velocity,
                startScale,
                startAlpha,
                style,
                goldenBoy,
                impactCarrier
        ));
    }

    /**
     * Style 1 picks field_22246; any other value, including 0 and 2, picks field_11240.
     */
    private static class_2394 flameType(int style) {
        return style == 1 ? class_2398.field_22246 : class_2398.field_11240;
    }

    /**
     * Adds short-lived, untracked flames at the mouth: at least 2, or 6 (8 for goldenBoy) scaled
     * by density. Each moves mostly forward at 0.12 to 0.28, with a little sideways jitter and an
     * upward lean from -0.05 to 0.09.
     */
    private static void spawnMuzzleBurst(
            class_310 client,
            class_243 origin,
            class_243 forward,
            class_243 right,
            class_243 up,
            SplittableRandom random,
            int style,
            boolean goldenBoy,
            float density
    ) {
        int count = Math.max(2, Math.round((goldenBoy ? 8 : 6) * density));
        for (int index = 0; index < count; index++) {
            class_243 velocity = forward.method_1021(random.nextDouble(0.12, 0.28))
                    .method_1019(right.method_1021(random.nextDouble(-0.07, 0.07)))
                    .method_1019(up.method_1021(random.nextDouble(-0.05, 0.09)));
            class_703 particle = client.field_1713.method_3056(
                    flameType(style),
                    origin.field_1352,
                    origin.field_1351,
                    origin.field_1350,
                    velocity.field_1352,
                    velocity.field_1351,
                    velocity.field_1350
            );
            if (particle != null) {
                configureParticle(
                        particle,
                        velocity,
                        random.nextInt(7, 12),
                        1.0F,
                        (float) random.nextDouble(goldenBoy ? 0.090 : 0.075, goldenBoy ? 0.150 : 0.125)
                );
            }
        }
    }

    /**
     * Every spawner uses this to set the velocity, max age, alpha and scale through the accessor
     * mixins.
     */
    private static void configureParticle(class_703 particle, class_243 velocity, int maxAge, float alpha, float scale) {
        particle.method_34753(velocity.field_1352, velocity.field_1351, velocity.field_1350);
        ParticleAccessor accessor = (ParticleAccessor) particle;
        accessor.compoundv$setMaxAge(maxAge);
        accessor.compoundv$setAlpha(alpha);
        ((BillboardParticleAccessor) particle).compoundv$setScale(scale);
    }

    private static void tickParticles() {
        // With no world, stream stamps and every tracked stream particle are dropped.
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null) {
            LAST_SEEN.clear();
            clearParticles();
            return;
        }
        // Iterates over a copy of the keys because entries are removed during the loop; owners
        // silent for more than 6 ticks are forgotten.
        for (Integer ownerId : new ArrayList<>(LAST_SEEN.keySet())) {
            if (clientTick - LAST_SEEN.getOrDefault(ownerId, 0L) > 6L) {
                LAST_SEEN.remove(ownerId);
            }
        }

        Iterator<TrackedStreamParticle> iterator = TRACKED_PARTICLES.iterator();
        while (iterator.hasNext()) {
            TrackedStreamParticle tracked = iterator.next();
            class_1297 owner = world.method_8469(tracked.ownerId);
            if (owner == null) {
                killParticle(tracked.particle);
                iterator.remove();
                continue;
            }

            class_703 particle = tracked.particle;
            ParticleAccessor accessor = (ParticleAccessor) particle;
            // A consumed deflection replaces the stored velocity, which is applied again further
            // down so it carries over into later ticks.
            class_243 deflected = OhFatherParticlePressure.consumeDeflectedVelocity(particle);
            if (deflected != null) {
                tracked.velocity = deflected;
            }
            class_243 current = new class_243(accessor.compoundv$getX(), accessor.compoundv$getY(), accessor.compoundv$getZ());
            // The ray runs from last tick's position to the current one, so a block crossed
            // between ticks is still caught; the owner is passed as the entity for the raycast
            // context.
            class_3965 blockHit = world.method_17742(new class_3959(
                    tracked.previousPosition,
                    current,
                    class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348,
                    owner
            ));
            boolean inWater = world.method_8316(class_2338.method_49638(current)).method_15767(class_3486.field_15517);
            // The water check comes before the block hit, so a particle that is both in water and
            // at a block gets the water burst.
            if (inWater) {
                if (tracked.impactCarrier) {
                    spawnWaterBurst(client, current, tracked.velocity);
                }
                killParticle(tracked.particle);
                iterator.remove();
                continue;
            }
            if (blockHit.method_17783() == class_239.class_240.field_1332) {
                if (tracked.impactCarrier) {
                    spawnImpactBurst(client, blockHit, tracked.style, tracked.goldenBoy, tracked.velocity);
                }
                killParticle(tracked.particle);
                iterator.remove();
                continue;
            }
            // Only particles that survive this tick move their ray start forward.
            tracked.previousPosition = current;

            // Progress is distance from the origin over max(0.1, range), capped at 1; with range
            // 6, a particle 3 away has progress 0.5.
            float progress = (float) Math.min(1.0, current.method_1022(tracked.origin) / Math.max(0.1, tracked.range));
            if (progress >= 1.0F || accessor.compoundv$getAge() >= MAX_PARTICLE_AGE) {
                killParticle(tracked.particle);
                iterator.remove();
                continue;
            }

            // The phase mixes in owner id and start scale so neighbouring particles flutter out of
            // step. Velocity is damped by 0.966 (0.974 goldenBoy) each tick, then gets a
            // sinusoidal drift and a small downward bias.
            double phase = accessor.compoundv$getAge() * 0.67 + tracked.ownerId * 0.31 + tracked.startScale * 29.0;
            double flutter = tracked.goldenBoy ? 0.011 : 0.008;
            tracked.velocity = tracked.velocity
                    .method_1021(tracked.goldenBoy ? 0.974 : 0.966)
                    .method_1031(
                            Math.sin(phase) * flutter,
                            (tracked.goldenBoy ? -0.0045 : -0.0065) + Math.cos(phase * 0.73) * flutter,
                            Math.cos(phase) * flutter
                    );

            // fadeIn reaches full at 10% of the age limit; age 1 gives 1/32/0.1 ≈ 0.31. fadeOut
            // follows whichever is further along, distance or age; at 0.79 the smoothstep gives
            // 0.5, so alpha is halved.
            float ageProgress = (float) accessor.compoundv$getAge() / (float) MAX_PARTICLE_AGE;
            float fadeIn = Math.min(1.0F, ageProgress / 0.10F);
            float fadeOut = 1.0F - smoothStep(0.58F, 1.0F, Math.max(progress, ageProgress));
            // The growth eases out: progress 0.5 gives 0.75, so scale grows quickly at first and
            // by at most 58% (72% goldenBoy) at full range.
            float expanded = 1.0F - (1.0F - progress) * (1.0F - progress);
            updateParticle(
                    tracked.particle,
                    tracked.velocity,
                    tracked.startAlpha * fadeIn * fadeOut,
                    tracked.startScale * (1.0F + expanded * (tracked.goldenBoy ? 0.72F : 0.58F))
            );
        }
    }

    /**
     * The max age is set to the limit again every tick, and alpha is kept from going below zero.
     */
    private static void updateParticle(class_703 particle, class_243 velocity, float alpha, float scale) {
        if (particle == null) {
            return;
        }
        ParticleAccessor accessor = (ParticleAccessor) particle;
        accessor.compoundv$setMaxAge(MAX_PARTICLE_AGE);
        accessor.compoundv$setAlpha(Math.max(0.0F, alpha));
        ((BillboardParticleAccessor) particle).compoundv$setScale(scale);
        particle.method_34753(velocity.field_1352, velocity.field_1351, velocity.field_1350);
    }

    private static void spawnImpactBurst(class_310 client, class_3965 hit, int style, boolean goldenBoy, class_243 incomingVelocity) {
        // The seed mixes the bits of the hit position's method_1027 with clientTick, so two hits
        // at the same spot on different ticks give different bursts.
        SplittableRandom random = new SplittableRandom(Double.doubleToLongBits(hit.method_17784().method_1027()) ^ clientTick);
        class_243 normal = class_243.method_24954(hit.method_17780().method_10163());
        // Sparks start 0.025 off the face along the hit side's normal. Their count, 10 or 14, does
        // not depend on the particle multiplier.
        class_243 position = hit.method_17784().method_1019(normal.method_1021(0.025));
        int count = goldenBoy ? 14 : 10;
        for (int index = 0; index < count; index++) {
            // Velocity is 0.04 to 0.17 along the normal, plus random spread with an upward lean,
            // plus 8% of the incoming stream velocity.
            class_243 velocity = normal.method_1021(random.nextDouble(0.040, 0.170))
                    .method_1031(
                            random.nextDouble(-0.110, 0.110),
                            random.nextDouble(0.010, 0.150),
                            random.nextDouble(-0.110, 0.110)
                    )
                    .method_1019(incomingVelocity.method_1021(0.08));
            class_703 particle = client.field_1713.method_3056(
                    flameType(style),
                    position.field_1352,
                    position.field_1351,
                    position.field_1350,
                    velocity.field_1352,
                    velocity.field_1351,
                    velocity.field_1350
            );
            if (particle != null) {
                configureParticle(
                        particle,
                        velocity,
                        random.nextInt(10, 18),
                        1.0F,
                        (float) random.nextDouble(goldenBoy ? 0.090 : 0.075, goldenBoy ? 0.150 : 0.125)
                );
            }
        }
    }

    private static void spawnWaterBurst(class_310 client, class_243 position, class_243 incomingVelocity) {
        // The four field_11241 particles rise at 0.030, 0.036, 0.042 and 0.048 and take 8% of the
        // incoming horizontal velocity.
        for (int index = 0; index < 4; index++) {
            client.field_1713.method_3056(
                    class_2398.field_11241,
                    position.field_1352,
                    position.field_1351,
                    position.field_1350,
                    incomingVelocity.field_1352 * 0.08,
                    0.030 + index * 0.006,
                    incomingVelocity.field_1350 * 0.08
            );
        }
    }

    /**
     * The input is mapped to the edge range and passed through method_15363 with bounds 0 and 1,
     * then shaped as 3x² − 2x³; x = 0.25 gives 0.156 and x = 0.5 gives 0.5.
     */
    private static float smoothStep(float edge0, float edge1, float value) {
        float x = class_3532.method_15363((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Accepts null so callers can pass stored references without checking them.
     */
    private static void killParticle(class_703 particle) {
        if (particle != null) {
            particle.method_3085();
        }
    }

    /**
     * Kills and removes only the stream particles of one owner and leaves the others tracked.
     */
    private static void clearParticles(int ownerId) {
        Iterator<TrackedStreamParticle> iterator = TRACKED_PARTICLES.iterator();
        while (iterator.hasNext()) {
            TrackedStreamParticle particle = iterator.next();
            if (particle.ownerId == ownerId) {
                killParticle(particle.particle);
                iterator.remove();
            }
        }
    }

    /**
     * Kills every tracked stream particle before emptying the list, so none keep rendering
     * untracked.
     */
    private static void clearParticles() {
        for (TrackedStreamParticle particle : TRACKED_PARTICLES) {
            killParticle(particle.particle);
        }
        TRACKED_PARTICLES.clear();
    }

    /**
     * An unknown id does nothing.
     */
    private static void removeDrawFire(long tokenId) {
        DrawFireParticle particle = DRAW_FIRE.remove(tokenId);
        if (particle != null) {
            killParticle(particle.particle);
        }
    }

    private static void clearDrawFire() {
        for (DrawFireParticle particle : DRAW_FIRE.values()) {
            killParticle(particle.particle);
        }
        DRAW_FIRE.clear();
    }

    /**
     * Reads x, y and z in that order, which must match how the sender wrote them.
     */
    private static class_243 readVec(class_2540 buffer) {
        return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Values whose method_1027 is below 1.0E-8 return the fallback instead of going through
     * method_1029.
     */
    private static class_243 normalized(class_243 value, class_243 fallback) {
        return value.method_1027() < 1.0E-8 ? fallback : value.method_1029();
    }

    @Environment(EnvType.CLIENT)
    private static final class TrackedStreamParticle {
        private final int ownerId;
        private final class_703 particle;
        private final class_243 origin;
        /**
         * The start point for the next tick's block raycast.
         */
        private class_243 previousPosition;
        private final double range;
        /**
         * The velocity that tickParticles keeps and applies to the particle each tick, after
         * damping and any deflection.
         */
        private class_243 velocity;
        private final float startScale;
        private final float startAlpha;
        private final int style;
        private final boolean goldenBoy;
        /**
         * True only for the core particle of each emitGas call; it alone spawns impact or water
         * bursts.
         */
        private final boolean impactCarrier;

        private TrackedStreamParticle(
                int ownerId,
                class_703 particle,
                class_243 origin,
                class_243 position,
                double range,
                class_243 velocity,
                float startScale,
                float startAlpha,
                int style,
                boolean goldenBoy,
                boolean impactCarrier
        ) {
            this.ownerId = ownerId;
            this.particle = particle;
            this.origin = origin;
            this.previousPosition = position;
            this.range = range;
            this.velocity = velocity;
            this.startScale = startScale;
            this.startAlpha = startAlpha;
            this.style = style;
            this.goldenBoy = goldenBoy;
            this.impactCarrier = impactCarrier;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class DrawFireParticle {
        private final int ownerId;
        private final class_703 particle;
        private int age;
        private int deflectedTicks;

        private DrawFireParticle(int ownerId, class_703 particle) {
            this.ownerId = ownerId;
            this.particle = particle;
        }
    }
}
