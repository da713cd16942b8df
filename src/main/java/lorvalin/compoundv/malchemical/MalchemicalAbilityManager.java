/*
 * Runs the Malchemical toxic breath as gas particles simulated on the server, for players and for
 * mobs. Players are tracked in ACTIVE_TICKS and GAS_PARTICLES and advanced by the END_SERVER_TICK
 * hook. Mobs go through PowerCaster and the start, tick and cancel calls, using MOB_ACTIVE_TICKS
 * and MOB_GAS_PARTICLES. Each active tick spends energy, emits five seeded particles from the
 * mouth and passes the same origin, direction and seed to sendGasVisual. Particles then move,
 * stopping at blocks, range or age, and damage living entities along their path. pushGasParticles
 * lets other code shove particles in either map, and register() must run for player breath to
 * advance.
 */
package lorvalin.compoundv.malchemical;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.caster.PowerCaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.server.MinecraftServer;

public final class MalchemicalAbilityManager {
    /**
     * Particle lifetime in ticks. At about 0.1 blocks per tick a particle covers roughly 12 blocks
     * before this limit, unless range, a block or a hit ends it first.
     */
    private static final int GAS_PARTICLE_MAX_AGE = 120;
    /**
     * Maps a player UUID to the ticks breathed so far; a key being present means the breath is on.
     */
    private static final Map<UUID, Integer> ACTIVE_TICKS = new HashMap<>();
    /**
     * Live particles per owner. Entries outlive ACTIVE_TICKS, so gas already in flight keeps
     * moving after a player stops breathing.
     */
    private static final Map<UUID, List<GasParticle>> GAS_PARTICLES = new HashMap<>();
    /**
     * Mob counterpart of ACTIVE_TICKS, keyed by caster uuid.
     */
    private static final Map<UUID, Integer> MOB_ACTIVE_TICKS = new HashMap<>();
    private static final Map<UUID, List<GasParticle>> MOB_GAS_PARTICLES = new HashMap<>();
    /**
     * Mob breath ends after 60 ticks, and finish then drops its particles at once.
     */
    private static final int MOB_MAX_ACTIVE_TICKS = 60;

    private MalchemicalAbilityManager() {
    }

    /**
     * Refuses to start while a run is already going for this caster, and requires a locked target
     * and positive energy.
     */
    public static boolean canStart(PowerCaster caster) {
        return caster != null && caster.alive() && caster.has(ModPowers.MALCHEMICAL)
                && caster.lockedTarget() != null && !MOB_ACTIVE_TICKS.containsKey(caster.uuid())
                && MalchemicalResourceManager.energy(caster) > 0.0;
    }

    public static boolean start(PowerCaster caster) {
        if (!canStart(caster)) {
            return false;
        }
        // Resets the count to 0 and drops leftover particles, so a restart begins with an empty
        // cloud.
        MOB_ACTIVE_TICKS.put(caster.uuid(), 0);
        MOB_GAS_PARTICLES.remove(caster.uuid());
        return true;
    }

    /**
     * Called once per tick by the mob's driver. Returns FINISHED when nothing is running or the
     * 60-tick cap is reached. Returns ABORTED when the caster dies, loses the power or its target,
     * or runs out of energy.
     */
    public static MobPowerTick tick(PowerCaster caster) {
        Integer active = MOB_ACTIVE_TICKS.get(caster.uuid());
        if (active == null) {
            return MobPowerTick.FINISHED;
        }
        class_1309 target = caster.lockedTarget();
        if (!caster.alive() || !caster.has(ModPowers.MALCHEMICAL) || target == null) {
            cancel(caster);
            return MobPowerTick.ABORTED;
        }
        MalchemicalConfig config = MalchemicalConfig.current();
        // The cost is set per second and charged in twentieths each tick; for example, 4.0 per
        // second costs 0.2 per tick. A failed charge ends the breath.
        if (!MalchemicalResourceManager.tryConsume(caster, config.abilityOneEnergyCostPerSecond / 20.0)) {
            cancel(caster);
            return MobPowerTick.ABORTED;
        }
        int activeTicks = active + 1;
        MOB_ACTIVE_TICKS.put(caster.uuid(), activeTicks);
        class_243 origin = mouthPosition(caster.entity());
        // Particles are emitted along aimDirection, while mouthPosition offsets along
        // owner.method_5720(), so the two directions may differ.
        class_243 direction = normalized(caster.aimDirection(), new class_243(0.0, 0.0, 1.0));
        // Drawn once per tick and shared by the server spawn and the visual packet.
        long seed = caster.entity().method_6051().method_43055();
        spawnGasParticles(caster.entity(), MOB_GAS_PARTICLES, caster.uuid(), origin, direction, seed);
        MalchemicalAbilityNetworking.sendGasVisual(caster.entity(), origin, direction, seed);
        // Particles spawned this tick also move this tick, before the cap check.
        tickGasParticles(caster.entity(), MOB_GAS_PARTICLES, config.toxicBreathDamage,
                Math.max(1, config.toxicBreathDamageIntervalTicks));
        // On the 60th tick finish also clears the particles, so mob gas does not linger the way
        // player gas does.
        if (activeTicks >= MOB_MAX_ACTIVE_TICKS) {
            finish(caster);
            return MobPowerTick.FINISHED;
        }
        // Plays the sound on ticks 1, 13, 25 and so on: every 12 ticks, starting with the first.
        if (activeTicks % 12 == 1) {
            caster.world().method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
                    class_3417.field_15102, class_3419.field_15248, 0.16F,
                    0.72F + caster.entity().method_6051().method_43057() * 0.1F);
        }
        return MobPowerTick.ACTIVE;
    }

    /**
     * release, cancel and depower all drop both the count and the particles.
     */
    public static void release(PowerCaster caster) {
        cancel(caster);
    }

    public static void cancel(PowerCaster caster) {
        MOB_ACTIVE_TICKS.remove(caster.uuid());
        MOB_GAS_PARTICLES.remove(caster.uuid());
    }

    public static boolean isActive(PowerCaster caster) {
        return MOB_ACTIVE_TICKS.containsKey(caster.uuid());
    }

    public static boolean isFinished(PowerCaster caster) {
        return !isActive(caster);
    }

    public static void depower(PowerCaster caster) {
        cancel(caster);
    }

    /**
     * ACTIVE means keep going, FINISHED means the run ended normally or was never running, and
     * ABORTED means a check failed.
     */
    public enum MobPowerTick {
        ACTIVE,
        FINISHED,
        ABORTED
    }

    public static void register() {
        // Player state is dropped on disconnect, so stale UUIDs do not stay in the maps.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clearState(handler.field_14140.method_5667()));
        ServerTickEvents.END_SERVER_TICK.register(MalchemicalAbilityManager::tick);
    }

    /**
     * Turning the breath off only removes the count, and particles already emitted keep flying.
     * Turning it on is ignored when the player is dead, lacks the power or is silenced.
     */
    public static void setActive(class_3222 player, boolean active) {
        if (!active) {
            ACTIVE_TICKS.remove(player.method_5667());
            return;
        }
        if (!player.method_5805() || !PowerAbilityAccess.has(player, ModPowers.MALCHEMICAL)
                || PowerSilenceManager.isSilenced(player)) {
            return;
        }
        // putIfAbsent keeps the running count when on is sent again, so the 12-tick sound cadence
        // does not restart.
        ACTIVE_TICKS.putIfAbsent(player.method_5667(), 0);
    }

    public static void clear(class_3222 player) {
        clearState(player.method_5667());
    }

    private static void clearState(UUID playerId) {
        ACTIVE_TICKS.remove(playerId);
        clearParticleState(playerId);
    }

    private static void clearParticleState(UUID playerId) {
        GAS_PARTICLES.remove(playerId);
    }

    /**
     * Two passes: first advance every active breather, then move every owner's particles,
     * including owners who have stopped breathing.
     */
    private static void tick(MinecraftServer server) {
        MalchemicalConfig config = MalchemicalConfig.current();
        Iterator<Map.Entry<UUID, Integer>> iterator = ACTIVE_TICKS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            // A failed check removes the entry through the iterator, which avoids
            // ConcurrentModificationException; the player's particles are left for the second
            // pass.
            if (player == null || !player.method_5805()
                    || !PowerAbilityAccess.has(player, ModPowers.MALCHEMICAL)
                    || PowerSilenceManager.isSilenced(player)) {
                iterator.remove();
                continue;
            }
            if (!MalchemicalResourceManager.tryConsume(player, config.abilityOneEnergyCostPerSecond / 20.0)) {
                iterator.remove();
                continue;
            }

            int activeTicks = entry.getValue() + 1;
            entry.setValue(activeTicks);
            class_243 origin = mouthPosition(player);
            class_243 direction = normalized(player.method_5720(), new class_243(0.0, 0.0, 1.0));

            long seed = player.method_6051().method_43055();
            spawnGasParticles(player, GAS_PARTICLES, entry.getKey(), origin, direction, seed);
            MalchemicalAbilityNetworking.sendGasVisual(player, origin, direction, seed);

            if (activeTicks % 12 == 1) {
                player.method_51469().method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
                        class_3417.field_15102, class_3419.field_15248, 0.16F,
                        0.72F + player.method_6051().method_43057() * 0.1F);
            }
        }

        // Loops over a copy of the keys because clearParticleState and tickGasParticles remove
        // entries from GAS_PARTICLES during the loop.
        for (UUID playerId : new ArrayList<>(GAS_PARTICLES.keySet())) {
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player == null || !player.method_5805()) {
                clearParticleState(playerId);
                continue;
            }
            // Math.max keeps the interval at 1 or more, since a zero interval would make the
            // modulo in tickGasParticles throw ArithmeticException.
            tickGasParticles(player, config.toxicBreathDamage, Math.max(1, config.toxicBreathDamageIntervalTicks));
        }
    }

    /**
     * Emits five particles, one straight ahead and four in a ring around it, with the whole layout
     * decided by seed.
     */
    private static void spawnGasParticles(class_1309 owner, Map<UUID, List<GasParticle>> particlesByOwner,
            UUID ownerId, class_243 origin, class_243 rawDirection, long seed) {
        class_243 forward = normalized(rawDirection, new class_243(0.0, 0.0, 1.0));
        // Builds a right/up frame around forward by crossing it with world up. When looking
        // straight up or down the cross product is nearly zero, so a fixed x axis keeps the frame
        // defined.
        class_243 right = forward.method_1036(new class_243(0.0, 1.0, 0.0));
        if (right.method_1027() < 1.0E-5) {
            right = new class_243(1.0, 0.0, 0.0);
        } else {
            right = right.method_1029();
        }
        class_243 up = right.method_1036(forward).method_1029();

        SplittableRandom random = new SplittableRandom(seed);
        // A random start angle for the ring keeps successive volleys from lining up.
        double rotation = random.nextDouble() * Math.PI * 2.0;
        List<GasParticle> particles = particlesByOwner.computeIfAbsent(ownerId, ignored -> new ArrayList<>());

        double speedMultiplier = EmpoweredPowerModifiers.effective(owner,
                EmpoweredPowerModifiers.Numeric.MALCHEMICAL_BREATH_SPEED_MULTIPLIER, 1.0);

        // The centre particle starts at the mouth with speed 0.10 times the multiplier; with a
        // multiplier of 1.5 it moves 0.15 per tick.
        particles.add(new GasParticle(origin, origin, forward.method_1021(0.10 * speedMultiplier)));

        for (int i = 0; i < 4; i++) {
            // The four ring particles sit about 90 degrees apart, each jittered by up to 0.18
            // radians. Spread tilts travel away from forward before normalising; spread 0.27 at
            // angle 0 gives forward + 0.27·right, about 15 degrees off.
            double angle = rotation + Math.PI * 2.0 * i / 4.0 + random.nextDouble(-0.18, 0.18);
            double spread = random.nextDouble(0.035, 0.27);
            class_243 travelDirection = forward.method_1019(right.method_1021(Math.cos(angle) * spread))
                    .method_1019(up.method_1021(Math.sin(angle) * spread))
                    .method_1029();
            double speed = random.nextDouble(0.09, 0.11);
            // Ring particles start slightly off the mouth, but their origin stays the mouth, so
            // range is measured from there.
            double mouthOffset = random.nextDouble(0.008, 0.028);
            class_243 position = origin
                    .method_1019(right.method_1021(Math.cos(angle) * mouthOffset))
                    .method_1019(up.method_1021(Math.sin(angle) * mouthOffset));
            particles.add(new GasParticle(origin, position, travelDirection.method_1021(speed * speedMultiplier)));
        }
    }

    /**
     * Player entry point, reading the player particle map.
     */
    private static void tickGasParticles(class_3222 owner, double damage, int damageInterval) {
        tickGasParticles(owner, GAS_PARTICLES, damage, damageInterval);
    }

    private static void tickGasParticles(class_1309 owner, Map<UUID, List<GasParticle>> particlesByOwner, double damage, int damageInterval) {
        List<GasParticle> particles = particlesByOwner.get(owner.method_5667());
        // Does nothing when the owner has no particles or is not in a server world.
        if (particles == null || particles.isEmpty() || !(owner.method_37908() instanceof class_3218 world)) {
            return;
        }

        // Base range comes from config and is scaled by the owner's empowered multiplier.
        double maximumRange = EmpoweredPowerModifiers.effective(owner,
                EmpoweredPowerModifiers.Numeric.MALCHEMICAL_BREATH_RANGE_MULTIPLIER,
                MalchemicalConfig.current().toxicBreathRange);
        // Damage lands only on ticks that fall on the configured interval.
        boolean damageTick = world.method_8510() % damageInterval == 0;
        var iterator = particles.iterator();
        while (iterator.hasNext()) {
            GasParticle particle = iterator.next();
            class_243 previous = particle.position;
            class_243 next = previous.method_1019(particle.velocity);
            // Casts a ray from the current position to the next one. A block hit shortens the
            // damage segment to the hit point and then removes the particle.
            class_3965 blockHit = world.method_17742(new class_3959(
                    previous, next, class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1347, owner));
            class_243 segmentEnd = blockHit.method_17783() == class_239.class_240.field_1332
                    ? blockHit.method_17784() : next;
            // The damage is split across the five particles emitted each tick.
            boolean hitEntity = applyDamageOnSegment(owner, previous, segmentEnd, damageTick ? damage / 5.0 : 0.0);
            particle.age++;

            // hitEntity is only true on damage ticks, because applyDamageOnSegment returns false
            // for zero damage; on other ticks particles pass through entities.
            if (hitEntity || blockHit.method_17783() == class_239.class_240.field_1332
                    || particle.origin.method_1025(next) >= maximumRange * maximumRange
                    || particle.age >= GAS_PARTICLE_MAX_AGE) {
                iterator.remove();
            } else {
                particle.position = next;
            }
        }
        // Removing the empty list means the player pass stops visiting this owner.
        if (particles.isEmpty()) {
            particlesByOwner.remove(owner.method_5667());
        }
    }

    /**
     * Pushes gas particles that lie inside a cone widening along the given direction.
     * Each particle is pushed at most once per volley.
     */
    public static void pushGasParticles(class_3218 world, class_243 start, class_243 rawDirection,
            double range, double waveSize, double impulse, long volleyId) {
        // A non-positive range, size or impulse does nothing.
        if (world == null || range <= 0.0 || waveSize <= 0.0 || impulse <= 0.0) {
            return;
        }
        class_243 direction = normalized(rawDirection, new class_243(0.0, 0.0, 1.0));
        // Pushes both player gas and mob gas.
        pushGasParticles(world, GAS_PARTICLES, start, direction, range, waveSize, impulse, volleyId);
        pushGasParticles(world, MOB_GAS_PARTICLES, start, direction, range, waveSize, impulse, volleyId);
    }

    private static void pushGasParticles(class_3218 world,
                                         Map<UUID, List<GasParticle>> particlesByOwner,
                                         class_243 start, class_243 direction, double range,
                                         double waveSize, double impulse, long volleyId) {
        for (var entry : particlesByOwner.entrySet()) {
            // Skips owners that world.method_14190 does not find, so gas belonging to other worlds
            // is untouched.
            if (world.method_14190(entry.getKey()) == null) {
                continue;
            }
            for (GasParticle particle : entry.getValue()) {
                // lastPressureVolley starts at Long.MIN_VALUE, so the first volley with any other
                // id applies; reusing the same volley id on later ticks is ignored.
                if (particle.lastPressureVolley == volleyId) {
                    continue;
                }
                class_243 fromStart = particle.position.method_1020(start);
                double forwardDistance = fromStart.method_1026(direction);
                // Only particles ahead of start and within range along the axis qualify.
                if (forwardDistance < 0.0 || forwardDistance > range) {
                    continue;
                }
                // The cone radius grows from a quarter of waveSize at start to the full waveSize
                // at range. With waveSize 2, range 8 and forwardDistance 4, radius = 2 × (0.25 +
                // 0.375) = 1.25.
                double radius = waveSize * (0.25 + 0.75 * forwardDistance / range);
                class_243 closest = start.method_1019(direction.method_1021(forwardDistance));
                if (particle.position.method_1022(closest) > radius) {
                    continue;
                }
                // Keeps 35% of the old velocity and adds the impulse along the axis, so the gas is
                // mostly redirected rather than just sped up.
                particle.velocity = particle.velocity.method_1021(0.35).method_1019(direction.method_1021(impulse));
                particle.lastPressureVolley = volleyId;
            }
        }
    }

    private static boolean applyDamageOnSegment(class_3222 owner, class_243 from, class_243 to, double damage) {
        return applyDamageOnSegment((class_1309) owner, from, to, damage);
    }

    private static boolean applyDamageOnSegment(class_1309 owner, class_243 from, class_243 to, double damage) {
        // Zero damage, a segment of near-zero length or a non-server world skips the search and
        // reports no hit.
        if (damage <= 0.0 || from.method_1025(to) < 1.0E-10
                || !(owner.method_37908() instanceof class_3218 world)) {
            return false;
        }

        // A broad search box around the segment, padded by 0.22, then a finer test against each
        // target's box padded by 0.15.
        class_238 search = new class_238(from, to).method_1014(0.22);
        boolean hit = false;
        for (class_1309 target : world.method_8390(class_1309.class, search,
                entity -> entity != owner && entity.method_5805()
                        && !(entity instanceof class_3222 player && player.method_7325()))) {
            class_238 hitBox = target.method_5829().method_1014(0.15);
            // A target counts when the segment crosses its padded box or either end lies inside
            // it.
            if (hitBox.method_992(from, to).isEmpty() && !hitBox.method_1006(from) && !hitBox.method_1006(to)) {
                continue;
            }

            // Ignore invulnerability frames and keep the target's motion unchanged.
            class_243 velocityBefore = target.method_18798();
            target.field_6008 = 0;
            target.method_5643(ModDamageTypes.source(world, ModDamageTypes.MALCHEMICAL_GAS, owner), (float) damage);
            target.field_6008 = 0;
            target.method_18799(velocityBefore);
            target.field_6037 = false;
            // Every target on the segment is hit, not just the first.
            hit = true;
        }
        return hit;
    }

    private static class_243 mouthPosition(class_3222 player) {
        return mouthPosition((class_1309) player);
    }

    /**
     * The mouth point is the method_33571 position moved forward by max(0.12, 0.28 × method_17681)
     * and down by min(0.28, 0.12 × method_17682). For values 0.6 and 1.8 that is 0.168 forward and
     * 0.216 down.
     */
    private static class_243 mouthPosition(class_1309 owner) {
        class_243 direction = normalized(owner.method_5720(), new class_243(0.0, 0.0, 1.0));
        return owner.method_33571()
                .method_1019(direction.method_1021(Math.max(0.12, owner.method_17681() * 0.28)))
                .method_1031(0.0, -Math.min(0.28, owner.method_17682() * 0.12), 0.0);
    }

    /**
     * Same effect as cancel; used when the 60-tick cap is reached.
     */
    private static void finish(PowerCaster caster) {
        MOB_ACTIVE_TICKS.remove(caster.uuid());
        MOB_GAS_PARTICLES.remove(caster.uuid());
    }

    /**
     * Vectors with a squared length under 1e-8 are too short to normalise reliably, so fallback is
     * returned instead.
     */
    private static class_243 normalized(class_243 value, class_243 fallback) {
        return value.method_1027() < 1.0E-8 ? fallback : value.method_1029();
    }

    /**
     * origin stays fixed for the range check, while position and velocity change each tick and
     * through pushes.
     */
    private static final class GasParticle {
        private final class_243 origin;
        private class_243 position;
        private class_243 velocity;
        /**
         * Counts ticks moved; the particle is removed at GAS_PARTICLE_MAX_AGE.
         */
        private int age;
        /**
         * Id of the last volley that pushed this particle, so each volley pushes it at most once.
         */
        private long lastPressureVolley = Long.MIN_VALUE;

        private GasParticle(class_243 origin, class_243 position, class_243 velocity) {
            this.origin = origin;
            this.position = position;
            this.velocity = velocity;
        }
    }

}
