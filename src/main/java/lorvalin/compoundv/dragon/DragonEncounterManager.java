/*
 * Runs a per-tick encounter controller for every living dragon found in the world whose key equals
 * class_1937.field_25181, registered once through Fabric's end-of-world-tick event. Each dragon
 * gets an EncounterState that drives a small state machine: IDLE picks a ready attack by weighted
 * roll, TRAVELLING steers toward a casting point, and the THUNDERSTORM, FIREBALL_VOLLEY and
 * GRANITE_VOLLEY stages fire until finishAttack returns to IDLE with a cooldown and a recovery
 * delay. Around that machine, each tick also keeps maximum health at the configured value, fires
 * queued lightning, rolls a roar against approaching powered threats, and respawns pillar
 * crystals. Players seen in the arena build up into a reward set that outlives the state and is
 * handed out by consumeRewardParticipants. spawnLightning records a short per-dimension time
 * window that isThunderstormLightningDamage reads to classify lightning damage.
 */
package lorvalin.compoundv.dragon;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.entity.ModEntities;
import lorvalin.compoundv.goldenboy.GoldenBoyFireBlastEntity;
import lorvalin.compoundv.granite.GraniteBlastConfig;
import lorvalin.compoundv.granite.GraniteBlastNetworking;
import lorvalin.compoundv.granite.GraniteHomingShotEntity;
import lorvalin.compoundv.laser.BeamCoreProfile;
import lorvalin.compoundv.laser.LaserColor;
import lorvalin.compoundv.ohfather.OhFatherManager;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.mob.MobPowerManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1510;
import net.minecraft.class_1511;
import net.minecraft.class_1513;
import net.minecraft.class_1527;
import net.minecraft.class_1538;
import net.minecraft.class_1676;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_5903;
import net.minecraft.class_5904;
import net.minecraft.class_5905;
import net.minecraft.class_8111;

public final class DragonEncounterManager {
    /**
     * Encounter state per dragon UUID. Entries are created lazily by computeIfAbsent in tickWorld,
     * forceAttack and forceRoar, and dropped at the end of tickWorld for any dragon not processed
     * as alive that tick.
     */
    private static final Map<UUID, EncounterState> STATES = new HashMap<>();
    /**
     * Every player UUID recorded for a dragon's fight, replaced by a fresh copy each tick while
     * non-empty. Entries are not pruned along with STATES, so the set is still available after the
     * dragon dies. They are removed only by consumeRewardParticipants or on server stop.
     */
    private static final Map<UUID, Set<UUID>> REWARD_PARTICIPANTS = new HashMap<>();
    /**
     * Game time per dimension up to which lightning damage counts as thunderstorm damage. Only
     * spawnLightning writes it.
     */
    private static final Map<class_5321<class_1937>, Long> THUNDERSTORM_LIGHTNING_UNTIL = new HashMap<>();
    /**
     * Makes register() idempotent, so the tick and stop listeners are attached at most once.
     */
    private static boolean registered;

    private DragonEncounterManager() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        ServerTickEvents.END_WORLD_TICK.register(DragonEncounterManager::tickWorld);
        // The maps are static and outlive a server instance, so they are emptied on stop;
        // otherwise a later server in the same process would inherit stale dragons, rewards and
        // lightning windows.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            STATES.clear();
            REWARD_PARTICIPANTS.clear();
            THUNDERSTORM_LIGHTNING_UNTIL.clear();
        });
    }

    /**
     * True only for a source matching class_8111.field_42336 while the current time is at or
     * before the recorded deadline. A dimension with no entry compares against Long.MIN_VALUE and
     * is always false. Example: a bolt spawned at time 1000 stores 1010, so such damage at 1010
     * counts and at 1011 does not. The window covers the whole dimension, not a single bolt.
     */
    public static boolean isThunderstormLightningDamage(class_3218 world, class_1282 source) {
        if (world == null || source == null || !source.method_49708(class_8111.field_42336)) {
            return false;
        }
        return world.method_8510() <= THUNDERSTORM_LIGHTNING_UNTIL.getOrDefault(
                world.method_27983(),
                Long.MIN_VALUE
        );
    }

    private static void tickWorld(class_3218 world) {
        // Every other dimension is ignored, so dragons elsewhere get no encounter logic and keep
        // no state.
        if (!class_1937.field_25181.equals(world.method_27983())) {
            return;
        }

        // Collects the UUIDs handled this tick; the removeIf at the end uses it to discard state
        // for dragons that died, vanished or were skipped.
        Set<UUID> alive = new HashSet<>();
        for (class_1510 dragon : world.method_18776()) {
            // Dead dragons, and those whose current phase type is field_7068, are skipped and left
            // out of alive. Their state is therefore discarded, and cooldowns start over if they
            // are processed again later.
            if (!dragon.method_5805() || dragon.method_6831().method_6864().method_6849() == class_1527.field_7068) {
                continue;
            }

            alive.add(dragon.method_5667());
            dragon.method_5646();
            // Runs every tick, but returns early once the attribute already matches the configured
            // value.
            applyMaximumHealth(dragon);

            // A new state starts with every attack on full cooldown, because create fills
            // attackCooldowns from the config.
            EncounterState state = STATES.computeIfAbsent(dragon.method_5667(), ignored -> EncounterState.create(dragon));
            List<class_3222> currentParticipants = participants(world, dragon);
            // Players are only ever added, so anyone who entered the arena at any point stays in
            // the set after leaving or dying.
            for (class_3222 player : currentParticipants) {
                state.participants.add(player.method_5667());
            }
            if (!state.participants.isEmpty()) {
                // A new HashSet is stored, so later additions to state.participants do not alter
                // the stored reward set; an empty set never overwrites an earlier record.
                REWARD_PARTICIPANTS.put(dragon.method_5667(), new HashSet<>(state.participants));
            }

            // Delayed lightning runs before tickEncounter, so a bolt queued by the final barrage
            // this tick is first decremented next tick. A delay of 1 fires on the next tick, and a
            // delay of 3 fires three ticks later.
            tickDelayedLightning(world, dragon, state);
            tickRoarDefense(world, dragon, state);
            tickCrystalRegeneration(world, dragon, state);
            tickEncounter(world, dragon, state);
        }

        // Drops state for any dragon not processed above; REWARD_PARTICIPANTS is deliberately left
        // untouched.
        STATES.keySet().removeIf(uuid -> !alive.contains(uuid));
    }

    /**
     * Removes and returns the recorded set as an immutable copy. When nothing was recorded, it
     * falls back to the players currently in the arena and returns them in a mutable HashSet.
     * Because of the remove, a second call for the same dragon only sees the fallback.
     */
    public static Set<UUID> consumeRewardParticipants(class_3218 world, class_1510 dragon) {
        Set<UUID> recorded = REWARD_PARTICIPANTS.remove(dragon.method_5667());
        if (recorded != null && !recorded.isEmpty()) {
            return Set.copyOf(recorded);
        }

        Set<UUID> fallback = new HashSet<>();
        for (class_3222 player : participants(world, dragon)) {
            fallback.add(player.method_5667());
        }
        return fallback;
    }

    private static void tickCrystalRegeneration(class_3218 world, class_1510 dragon, EncounterState state) {
        // No spikes reported for the world means there is nothing to regenerate, and the respawn
        // counter keeps its value.
        List<class_3310.class_3181> spikes = class_3310.method_14506(world);
        if (spikes.isEmpty()) {
            return;
        }

        List<class_3310.class_3181> missing = new ArrayList<>();
        for (class_3310.class_3181 spike : spikes) {
            // The crystal spot is the centre of the spike's column, one block above the spike's
            // top coordinate. A spike counts as occupied when any living, non-removed class_1511
            // sits within a box grown by 1 around that point.
            class_243 top = new class_243(spike.method_13966() + 0.5, spike.method_13964() + 1.0,
                    spike.method_13967() + 0.5);
            boolean occupied = !world.method_8390(
                    class_1511.class,
                    new class_238(top, top).method_1014(1.0),
                    crystal -> crystal.method_5805() && !crystal.method_31481()
            ).isEmpty();
            if (!occupied) {
                missing.add(spike);
            }
        }

        // Wait until at least half the pillars are empty, then replace one crystal per interval.
        if (missing.size() * 2 < spikes.size()) {
            // Fewer than half empty resets the counter, so the interval always restarts from zero.
            // Example with 10 spikes: 4 missing gives 8 < 10 and resets, while 5 missing gives 10
            // < 10, which is false, so counting proceeds.
            state.crystalRespawnTicks = 0;
            return;
        }

        // The counter advances once per tick while the condition holds. With an interval of 200,
        // ticks 1 to 199 return here and tick 200 resets the counter and spawns.
        state.crystalRespawnTicks++;
        if (state.crystalRespawnTicks < DragonOverhaulConfig.current().crystalRespawnIntervalTicks) {
            return;
        }
        state.crystalRespawnTicks = 0;

        // Picks one missing spike uniformly with the dragon's random source; only one crystal is
        // placed per interval, however many are missing.
        class_3310.class_3181 spike = missing.get(dragon.method_6051().method_43048(missing.size()));
        class_1511 crystal = class_1299.field_6110.method_5883(world);
        // Entity creation can yield null, and then this interval's attempt is simply lost.
        if (crystal == null) {
            return;
        }
        crystal.method_5808(
                spike.method_13966() + 0.5,
                spike.method_13964() + 1.0,
                spike.method_13967() + 0.5,
                dragon.method_6051().method_43057() * 360.0F,
                0.0F
        );
        ((NaturalEndCrystalAccess) crystal).compoundv$setNaturalPillarCrystal(true);
        // If the world rejects the spawn, no message is sent; the counter was already reset, so
        // the next try waits a full interval.
        if (!world.method_8649(crystal)) {
            return;
        }

        class_2561 message = class_2561.method_43470("An End Crystal respawned!").method_27692(class_124.field_1064);
        // The notice goes to every player in the world, not just to arena participants.
        for (class_3222 player : world.method_18456()) {
            player.method_7353(message, false);
        }
    }

    /**
     * Sets the maximum-health attribute to the configured value while keeping the same fraction of
     * health. Example: max 200 with 150 health (ratio 0.75) and a configured 400 gives 300 health.
     * A non-positive previous maximum uses ratio 1, which means full health.
     */
    private static void applyMaximumHealth(class_1510 dragon) {
        class_1324 health = dragon.method_5996(class_5134.field_23716);
        if (health == null) {
            return;
        }

        double desired = DragonOverhaulConfig.current().maximumHealth;
        // The 0.001 tolerance skips floating-point near-matches, so the attribute is not rewritten
        // every tick.
        if (Math.abs(health.method_6201() - desired) < 0.001) {
            return;
        }

        float previousMaximum = dragon.method_6063();
        float ratio = previousMaximum > 0.0F ? dragon.method_6032() / previousMaximum : 1.0F;
        health.method_6192(desired);
        // Health is clamped between 1 and the new maximum, so a change in maximum can never kill
        // the dragon or overfill it.
        dragon.method_6033(Math.max(1.0F, Math.min(dragon.method_6063(), dragon.method_6063() * ratio)));
    }

    private static void tickEncounter(class_3218 world, class_1510 dragon, EncounterState state) {
        // Cooldowns tick down every tick in every stage, including during an attack, and stop at
        // zero. computeIfPresent only touches entries that exist, and create fills all of them.
        for (Attack attack : Attack.values()) {
            state.attackCooldowns.computeIfPresent(attack, (ignored, ticks) -> Math.max(0, ticks - 1));
        }
        if (state.specialRecoveryTicks > 0) {
            state.specialRecoveryTicks--;
        }

        // With no players in the arena, any attack in progress is aborted through finishAttack.
        // That attack's cooldown and the recovery delay still apply, and the machine stays idle
        // until someone returns.
        if (participants(world, dragon).isEmpty()) {
            if (state.stage != Stage.IDLE) {
                finishAttack(dragon, state);
            }
            return;
        }

        switch (state.stage) {
            case IDLE -> tickIdle(dragon, state);
            case TRAVELLING -> tickTravel(world, dragon, state);
            case THUNDERSTORM -> tickThunderstorm(world, dragon, state);
            case FIREBALL_VOLLEY -> tickFireballVolley(world, dragon, state);
            case GRANITE_VOLLEY -> tickGraniteVolley(world, dragon, state);
        }
    }

    private static void tickIdle(class_1510 dragon, EncounterState state) {
        // After any attack, the recovery delay must run out before another attack is chosen, even
        // if cooldowns have ended.
        if (state.specialRecoveryTicks > 0) {
            return;
        }

        List<Attack> ready = new ArrayList<>();
        for (Attack attack : Attack.values()) {
            // An attack missing from the map counts as ready, because the default is 0.
            if (state.attackCooldowns.getOrDefault(attack, 0) <= 0) {
                ready.add(attack);
            }
        }
        if (ready.isEmpty()) {
            return;
        }

        Attack attack = weightedAttack(dragon, ready);
        startAttack((class_3218) dragon.method_37908(), dragon, state, attack);
    }

    /**
     * Rolls against the summed weights of the ready attacks and subtracts weights in list order,
     * which is enum declaration order. Example with weights 3, 1 and 2, all ready: rolls 0 to 2
     * pick THUNDERSTORM, roll 3 picks FIREBALL_VOLLEY, and rolls 4 to 5 pick GRANITE_VOLLEY.
     */
    private static Attack weightedAttack(class_1510 dragon, List<Attack> ready) {
        int totalWeight = 0;
        for (Attack attack : ready) {
            totalWeight += selectionWeight(attack);
        }

        int roll = dragon.method_6051().method_43048(totalWeight);
        for (Attack attack : ready) {
            roll -= selectionWeight(attack);
            if (roll < 0) {
                return attack;
            }
        }
        // Reached only when the roll is never driven below zero, for example when weights are zero
        // or negative, and then the first ready attack wins.
        return ready.get(0);
    }

    private static int selectionWeight(Attack attack) {
        DragonOverhaulConfig config = DragonOverhaulConfig.current();
        return switch (attack) {
            case THUNDERSTORM -> config.thunderstormSelectionWeight;
            case FIREBALL_VOLLEY -> config.fireballSelectionWeight;
            case GRANITE_VOLLEY -> config.graniteSelectionWeight;
        };
    }

    private static void tickTravel(class_3218 world, class_1510 dragon, EncounterState state) {
        DragonOverhaulConfig config = DragonOverhaulConfig.current();
        // Travel time is counted before the null check, and startAttack resets it to 0.
        state.travelTicks++;
        if (state.castingPosition == null) {
            // Without a casting point there is nowhere to go, so the attack ends immediately and
            // its cooldown is applied.
            finishAttack(dragon, state);
            return;
        }

        // Any attack other than THUNDERSTORM uses the fireball arrival distance and timeout;
        // granite normally never travels, because startAttack skips this stage for it.
        double arrivalDistance = state.attack != Attack.THUNDERSTORM
                ? config.fireballVolleyArrivalDistance : config.thunderstormArrivalDistance;
        int timeout = state.attack != Attack.THUNDERSTORM
                ? config.fireballVolleyTravelTimeoutTicks : config.thunderstormTravelTimeoutTicks;
        // Arriving within range or running out of time both start the attack, so a dragon that
        // never reaches the point still casts wherever it is.
        if (dragon.method_19538().method_1022(state.castingPosition) <= arrivalDistance
                || state.travelTicks >= timeout) {
            // The dragon is switched to phase field_7075 and its velocity is replaced before the
            // attack stage begins.
            dragon.method_6831().method_6863(class_1527.field_7075);
            dragon.method_18799(class_243.field_1353);
            if (state.attack == Attack.FIREBALL_VOLLEY) {
                state.stage = Stage.FIREBALL_VOLLEY;
                state.attackTicks = config.fireballVolleyDurationTicks;
                state.nextProjectileTicks = 0;
            } else if (state.attack == Attack.GRANITE_VOLLEY) {
                state.stage = Stage.GRANITE_VOLLEY;
                state.remainingProjectiles = config.graniteVolleyShotCount;
                state.nextProjectileTicks = 0;
                // The first granite target is a random index into the current participant list;
                // Math.max keeps the bound at least 1 when the list is empty.
                state.targetIndex = dragon.method_6051().method_43048(Math.max(1, participants(world, dragon).size()));
            } else {
                state.stage = Stage.THUNDERSTORM;
                state.attackTicks = config.thunderstormCountdownTicks;
                state.nextProjectileTicks = 0;
                // Resetting the sentinel ensures the opening countdown title is always sent.
                state.lastDisplayedSecond = Integer.MIN_VALUE;
                showCountdown(world, dragon, state, secondsRemaining(state.attackTicks));
            }
            return;
        }

        // Steering is re-applied only when the dragon has left phase field_7078, so the target is
        // not pushed to it on every tick.
        if (dragon.method_6831().method_6864().method_6849() != class_1527.field_7078) {
            steerToCastingPosition(dragon, state.castingPosition);
        }
    }

    private static void tickThunderstorm(class_3218 world, class_1510 dragon, EncounterState state) {
        // The phase is forced back to field_7075 every tick, so other logic switching it away
        // during the countdown does not stick.
        if (dragon.method_6831().method_6864().method_6849() != class_1527.field_7075) {
            dragon.method_6831().method_6863(class_1527.field_7075);
        }
        // Dampen the hover oscillation.
        dragon.method_18799(dragon.method_18798().method_1021(0.20));

        // The first strike fires on the first thunderstorm tick, because nextProjectileTicks
        // starts at 0.
        if (state.nextProjectileTicks <= 0) {
            spawnRandomIslandStrike(world, dragon);

            // The random strike interval starts at double length and shrinks to nominal as the countdown ends.
            double progress = 1.0 - Math.max(0.0, Math.min(1.0,
                    (double) state.attackTicks / DragonOverhaulConfig.current().thunderstormCountdownTicks));
            // Example with a countdown of 200 and an interval range of 20 to 40: at 200 ticks left
            // the multiplier is 2.0, giving 40 to 80; at 100 left it is 1.5, giving 30 to 60; near
            // the end it approaches 1.0, giving 20 to 40.
            double intervalMultiplier = 2.0 - progress;
            int minimum = Math.max(1, (int) Math.round(
                    DragonOverhaulConfig.current().thunderstormRandomStrikeMinimumIntervalTicks
                            * intervalMultiplier));
            int maximum = Math.max(minimum, (int) Math.round(
                    DragonOverhaulConfig.current().thunderstormRandomStrikeMaximumIntervalTicks
                            * intervalMultiplier));
            // The stored value is one less than the interval because the firing tick counts as the
            // first tick of the wait: storing k-1 makes the next strike fire exactly k ticks
            // later.
            state.nextProjectileTicks = Math.max(0, randomBetween(dragon, minimum, maximum) - 1);
        } else {
            state.nextProjectileTicks--;
        }

        state.attackTicks--;
        int seconds = secondsRemaining(state.attackTicks);
        // Titles are only re-sent on whole-second boundaries when the shown number changes.
        // Example: from 200, the initial title shows 10; ticks 199 to 181 still round up to 10,
        // and at 180 the title changes to 9.
        if (seconds != state.lastDisplayedSecond && state.attackTicks % 20 == 0) {
            showCountdown(world, dragon, state, seconds);
        }

        // The order is: damage strike on players, then the scattered barrage, then reset to IDLE.
        // The queued bolts live in the state, so they keep firing after the attack ends.
        if (state.attackTicks <= 0) {
            performFinalStrike(world, dragon);
            scheduleFinalLightningBarrage(world, dragon, state);
            finishAttack(dragon, state);
        }
    }

    private static void scheduleFinalLightningBarrage(class_3218 world, class_1510 dragon,
                                                      EncounterState state) {
        DragonOverhaulConfig config = DragonOverhaulConfig.current();
        // A position that cannot be found is skipped, so fewer bolts than the configured count may
        // land.
        for (int index = 0; index < config.thunderstormFinalBarrageCount; index++) {
            class_243 position = randomIslandSurface(world, dragon);
            if (position == null) {
                continue;
            }
            int delay = randomBetween(dragon, 0, config.thunderstormFinalBarrageMaximumDelayTicks);
            // A zero delay strikes at once; any other delay is queued and handled by
            // tickDelayedLightning on later ticks. Queued bolts are lost if the dragon's state is
            // pruned.
            if (delay == 0) {
                spawnLightning(world, position, false);
            } else {
                state.delayedLightning.add(new DelayedLightning(position, delay));
            }
        }
    }

    private static void tickDelayedLightning(class_3218 world, class_1510 dragon, EncounterState state) {
        // Iterating from the end keeps the indices of unvisited entries valid when an entry is
        // removed.
        for (int index = state.delayedLightning.size() - 1; index >= 0; index--) {
            DelayedLightning strike = state.delayedLightning.get(index);
            int remaining = strike.delayTicks() - 1;
            if (remaining <= 0) {
                spawnLightning(world, strike.position(), false);
                state.delayedLightning.remove(index);
            } else {
                // The record is immutable, so the decremented delay is written back as a new
                // record at the same index.
                state.delayedLightning.set(index, new DelayedLightning(strike.position(), remaining));
            }
        }
    }

    private static void tickRoarDefense(class_3218 world, class_1510 dragon, EncounterState state) {
        // During the cooldown, threats are neither evaluated nor tracked; the method returns
        // before any scan.
        if (state.roarCooldownTicks > 0) {
            state.roarCooldownTicks--;
            return;
        }

        DragonOverhaulConfig config = DragonOverhaulConfig.current();
        List<class_1297> nearbyThreats = approachingThreats(world, dragon, config.roarTriggerRadius);
        Set<UUID> nearbyIds = new HashSet<>();
        for (class_1297 threat : nearbyThreats) {
            nearbyIds.add(threat.method_5667());
        }
        // Forgets threats that left the radius or stopped approaching, so an entity that comes
        // back can be rolled for again.
        state.evaluatedRoarThreats.retainAll(nearbyIds);

        // Among threats not yet rolled for, the one whose bounding-box centre is nearest the
        // dragon's centre is chosen; comparing squared distances avoids square roots.
        BoxSearchResult threat = nearbyThreats.stream()
                .filter(entity -> !state.evaluatedRoarThreats.contains(entity.method_5667()))
                .map(entity -> new BoxSearchResult(entity, entity.method_5829().method_1005()
                        .method_1025(dragon.method_5829().method_1005())))
                .min(Comparator.comparingDouble(BoxSearchResult::distanceSquared))
                .orElse(null);
        if (threat != null) {
            // The threat is marked before the chance roll, so each approaching entity gets at most
            // one roll while it stays in range, whether the roar fires or not.
            state.evaluatedRoarThreats.add(threat.entity().method_5667());
        }

        // A roll at or above roarTriggerChance skips the roar. The cooldown is then not started,
        // so another unrolled threat can be tried next tick.
        if (threat == null || dragon.method_6051().method_43058() >= config.roarTriggerChance) {
            return;
        }

        OhFatherManager.fireDragonRoar(dragon, threat.entity());
        state.roarCooldownTicks = config.roarCooldownTicks;
    }

    private static List<class_1297> approachingThreats(class_3218 world, class_1510 dragon, double radius) {
        class_243 center = dragon.method_5829().method_1005();
        // Searches the dragon's bounding box grown by the radius on every side, with the dragon
        // passed as the excluded entity, and keeps only candidates that isRoarThreat accepts.
        return world.method_8333(dragon, dragon.method_5829().method_1014(radius),
                candidate -> isRoarThreat(dragon, center, candidate));
    }

    /**
     * An entity qualifies only if it is alive, is not excluded by method_7325, is not another
     * class_1510, is of a supported kind and is moving toward the dragon.
     */
    private static boolean isRoarThreat(class_1510 dragon, class_243 dragonCenter, class_1297 entity) {
        if (!entity.method_5805() || entity.method_7325() || entity instanceof class_1510) {
            return false;
        }

        boolean projectile = entity instanceof class_1676
                || entity instanceof GoldenBoyFireBlastEntity
                || entity instanceof GraniteHomingShotEntity;
        class_1309 projectileOwner = projectile ? roarThreatOwner(entity) : null;
        // Supported kinds are: a projectile of the three listed types whose owner is living and
        // not this dragon; a player with at least one power; or a mob with any mob power whose
        // current target is this dragon.
        boolean supported = (projectile && projectileOwner != null && projectileOwner != dragon)
                || entity instanceof class_3222 player && !PowerManager.getData(player).getPowers().isEmpty()
                || entity instanceof class_1308 mob && (MobPowerManager.hasAny(mob) && mob.method_5968() == dragon);
        if (!supported) {
            return false;
        }

        class_243 velocity = entity.method_18798();
        // A squared speed below 0.01, that is under 0.1 blocks per tick, counts as not
        // approaching.
        if (velocity.method_1027() < 0.01) {
            return false;
        }
        class_243 towardDragon = dragonCenter.method_1020(entity.method_5829().method_1005());
        // A positive dot product means the velocity points less than 90 degrees away from the line
        // to the dragon. Example: velocity (0.2, 0, 0) toward a dragon at +x gives a positive
        // product, while moving away gives a negative one. The length check rejects an entity
        // sitting at the dragon's centre.
        return towardDragon.method_1027() > 1.0E-6 && velocity.method_1026(towardDragon) > 0.0;
    }

    /**
     * Reads the owner in the way each projectile type exposes it; a non-living owner, or none,
     * yields null, which makes the projectile unsupported.
     */
    private static class_1309 roarThreatOwner(class_1297 entity) {
        class_1297 owner = entity instanceof class_1676 projectile
                ? projectile.method_24921()
                : entity instanceof GoldenBoyFireBlastEntity golden
                        ? golden.getOwner()
                : entity instanceof GraniteHomingShotEntity granite
                        ? granite.getOwnerEntity()
                        : null;
        return owner instanceof class_1309 living ? living : null;
    }

    private static void tickFireballVolley(class_3218 world, class_1510 dragon, EncounterState state) {
        // The fireball stage holds the dragon in phase field_7075 and damps its motion, just as
        // the thunderstorm stage does.
        if (dragon.method_6831().method_6864().method_6849() != class_1527.field_7075) {
            dragon.method_6831().method_6863(class_1527.field_7075);
        }
        // Suppress the hover sway during barrages.
        dragon.method_18799(dragon.method_18798().method_1021(0.20));

        if (state.nextProjectileTicks <= 0) {
            // Example with duration 100 and interval 20: volleys fire on ticks 1, 21, 41, 61 and
            // 81, and tick 100 ends the stage, so five volleys in total.
            fireGoldenBoyVolley(world, dragon);
            state.nextProjectileTicks = Math.max(0,
                    DragonOverhaulConfig.current().fireballVolleyIntervalTicks - 1);
        } else {
            state.nextProjectileTicks--;
        }

        state.attackTicks--;
        if (state.attackTicks <= 0) {
            finishAttack(dragon, state);
        }
    }

    private static void fireGoldenBoyVolley(class_3218 world, class_1510 dragon) {
        double inaccuracy = DragonOverhaulConfig.current().fireballVolleyInaccuracy;
        // Every blast starts 3 blocks above the dragon's position.
        class_243 origin = dragon.method_19538().method_1031(0.0, 3.0, 0.0);
        boolean fired = false;

        for (class_3222 player : participants(world, dragon)) {
            class_243 direction = player.method_33571().method_1020(origin);
            // A player sitting almost exactly at the origin is skipped, because a near-zero vector
            // cannot be normalized into a direction.
            if (direction.method_1027() < 1.0E-8) {
                continue;
            }

            // Random offsets are added to the unit direction and the sum is normalized again, so
            // inaccuracy is measured relative to a length of 1 and the blast speed does not
            // change.
            direction = direction.method_1029().method_1031(
                    dragon.method_6051().method_43059() * inaccuracy,
                    dragon.method_6051().method_43059() * inaccuracy,
                    dragon.method_6051().method_43059() * inaccuracy
            ).method_1029();

            GoldenBoyFireBlastEntity fireball = new GoldenBoyFireBlastEntity(
                    ModEntities.GOLDEN_BOY_FIRE_BLAST,
                    world
            );
            fireball.initialize(dragon, origin, direction);
            world.method_8649(fireball);
            fired = true;
        }

        // The sound plays once per volley, and only if at least one blast was spawned.
        if (fired) {
            world.method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350, class_3417.field_15013,
                    class_3419.field_15251, 1.6F, 0.62F + dragon.method_6051().method_43057() * 0.18F);
        }
    }

    /**
     * Unlike the other stages, this one never forces a dragon phase or damps motion, and
     * finishAttack leaves the phase untouched for granite.
     */
    private static void tickGraniteVolley(class_3218 world, class_1510 dragon, EncounterState state) {
        if (state.remainingProjectiles <= 0) {
            finishAttack(dragon, state);
            return;
        }
        if (state.nextProjectileTicks > 0) {
            state.nextProjectileTicks--;
            return;
        }

        List<class_3222> targets = participants(world, dragon);
        if (targets.isEmpty()) {
            finishAttack(dragon, state);
            return;
        }

        // floorMod keeps the index valid while the participant list grows or shrinks. Example with
        // 3 players and a start index of 2: shots go to players 2, 0, 1, 2 and so on.
        class_3222 target = targets.get(Math.floorMod(state.targetIndex, targets.size()));
        fireGraniteHomingShot(world, dragon, target);
        state.targetIndex++;
        state.remainingProjectiles--;
        // The stage ends right after the last shot rather than waiting out another interval.
        if (state.remainingProjectiles <= 0) {
            finishAttack(dragon, state);
            return;
        }
        // As with the fireball volley, storing interval-1 spaces the shots exactly one interval
        // apart.
        state.nextProjectileTicks = Math.max(0,
                DragonOverhaulConfig.current().graniteVolleyIntervalTicks - 1);
    }

    private static void fireGraniteHomingShot(class_3218 world, class_1510 dragon,
                                              class_3222 target) {
        GraniteBlastConfig granite = GraniteBlastConfig.current();
        // The seed is drawn from the world's random source, not the dragon's, and is handed to the
        // shot.
        long seed = world.field_9229.method_43055();
        class_243 origin = dragon.method_19538().method_1031(0.0, 3.0, 0.0);
        class_243 towardTarget = target.method_33571().method_1020(origin).method_1029();
        // The launch is mostly upward and leans toward the target. Example: a horizontal target
        // direction of (1, 0, 0) gives about (0.35, 1, 0), which normalizes to roughly 19 degrees
        // from vertical, plus small random sideways jitter.
        class_243 initialDirection = towardTarget
                .method_1021(0.35)
                .method_1031(dragon.method_6051().method_43059() * 0.08, 1.0,
                        dragon.method_6051().method_43059() * 0.08)
                .method_1029();
        // The colour and the core profile are looked up by the names set in the granite blast
        // config.
        int color = LaserColor.fromName(granite.beamColor).rgb();

        GraniteHomingShotEntity shot = new GraniteHomingShotEntity(
                ModEntities.GRANITE_HOMING_SHOT,
                world
        );
        shot.initialize(
                dragon,
                target,
                origin,
                initialDirection,
                seed,
                color,
                BeamCoreProfile.fromName(granite.beamCoreProfile)
        );
        world.method_8649(shot);
        // The glow broadcast uses the same origin and colour as the spawned shot.
        GraniteBlastNetworking.broadcastBulletGlow(dragon, origin, color);
        world.method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
                class_3417.field_14703,
                class_3419.field_15251, 0.75F, 1.45F + dragon.method_6051().method_43057() * 0.25F);
    }

    /**
     * Acts on the first eligible dragon only and returns true. It ignores participants, cooldowns
     * and the recovery delay, and replaces any attack in progress without applying that attack's
     * cooldown. With nobody in the arena, the next tick's tickEncounter aborts the forced attack.
     */
    public static boolean forceAttack(class_3218 world, Attack attack) {
        for (class_1510 dragon : world.method_18776()) {
            if (!dragon.method_5805() || dragon.method_6831().method_6864().method_6849() == class_1527.field_7068) {
                continue;
            }
            applyMaximumHealth(dragon);
            EncounterState state = STATES.computeIfAbsent(dragon.method_5667(), ignored -> EncounterState.create(dragon));
            startAttack(world, dragon, state, attack);
            return true;
        }
        return false;
    }

    /**
     * Uses the first eligible dragon. The preferred target must be in this world, and otherwise
     * the first participant is used. If neither exists it returns false without trying further
     * dragons.
     */
    public static boolean forceRoar(class_3218 world, class_1297 preferredTarget) {
        for (class_1510 dragon : world.method_18776()) {
            if (!dragon.method_5805() || dragon.method_6831().method_6864().method_6849() == class_1527.field_7068) {
                continue;
            }
            class_1297 target = preferredTarget != null && preferredTarget.method_37908() == world
                    ? preferredTarget
                    : participants(world, dragon).stream().findFirst().orElse(null);
            if (target == null) {
                return false;
            }
            OhFatherManager.fireDragonRoar(dragon, target);
            EncounterState state = STATES.computeIfAbsent(dragon.method_5667(), ignored -> EncounterState.create(dragon));
            // Starting the cooldown makes the automatic roar wait, just as it does after a natural
            // roar.
            state.roarCooldownTicks = DragonOverhaulConfig.current().roarCooldownTicks;
            return true;
        }
        return false;
    }

    /**
     * Clears every per-attack counter before setting up the new attack, so leftovers from an
     * interrupted attack cannot leak into it.
     */
    private static void startAttack(class_3218 world, class_1510 dragon, EncounterState state, Attack attack) {
        state.attack = attack;
        state.travelTicks = 0;
        state.attackTicks = 0;
        state.nextProjectileTicks = 0;
        state.remainingProjectiles = 0;
        state.targetIndex = 0;

        // Granite has no travel step: it fires from where the dragon is, starting at a random
        // participant index.
        if (attack == Attack.GRANITE_VOLLEY) {
            state.castingPosition = null;
            state.remainingProjectiles = DragonOverhaulConfig.current().graniteVolleyShotCount;
            state.targetIndex = dragon.method_6051().method_43048(Math.max(1, participants(world, dragon).size()));
            state.stage = Stage.GRANITE_VOLLEY;
            return;
        }

        state.castingPosition = attack == Attack.THUNDERSTORM
                ? thunderstormPosition(world, dragon) : fireballVolleyPosition(world, dragon);
        state.stage = Stage.TRAVELLING;
        // Steering starts at once instead of waiting for the next travel tick.
        steerToCastingPosition(dragon, state.castingPosition);
    }

    /**
     * The casting point is above the dragon's reference block from method_51854: surface height
     * from the field_13203 heightmap plus thunderstormCastingHeight.
     */
    private static class_243 thunderstormPosition(class_3218 world, class_1510 dragon) {
        class_2338 center = dragon.method_51854();
        int surfaceY = world.method_8624(class_2902.class_2903.field_13203, center.method_10263(),
                center.method_10260());
        return new class_243(center.method_10263() + 0.5,
                surfaceY + DragonOverhaulConfig.current().thunderstormCastingHeight,
                center.method_10260() + 0.5);
    }

    private static class_243 fireballVolleyPosition(class_3218 world, class_1510 dragon) {
        DragonOverhaulConfig config = DragonOverhaulConfig.current();
        class_2338 center = dragon.method_51854();

        // Tries up to 16 points at a random angle and at a random distance between the minimum and
        // maximum radius. The distance is picked uniformly, so points cluster toward the inner
        // edge of the ring.
        for (int attempt = 0; attempt < 16; attempt++) {
            double radius = randomBetween(dragon, config.fireballVolleyMinimumRadius,
                    config.fireballVolleyMaximumRadius);
            double angle = dragon.method_6051().method_43058() * Math.PI * 2.0;
            int x = center.method_10263() + (int) Math.round(Math.cos(angle) * radius);
            int z = center.method_10260() + (int) Math.round(Math.sin(angle) * radius);

            // The shift by 4 converts block coordinates to chunk coordinates with floor rounding;
            // for example x = -17 gives chunk -2. Unloaded chunks are skipped.
            if (!world.method_37116(class_1923.method_8331(x >> 4, z >> 4))) {
                continue;
            }
            int surfaceY = world.method_8624(class_2902.class_2903.field_13203, x, z);
            // A surface at or near the world's bottom marks a column with no blocks, so no casting
            // point is placed over it.
            if (surfaceY <= world.method_31607() + 1) {
                continue;
            }

            double height = randomBetween(dragon, config.fireballVolleyMinimumHeight,
                    config.fireballVolleyMaximumHeight);
            return new class_243(x + 0.5, surfaceY + height, z + 0.5);
        }

        // If every attempt fails, it falls back to the point above the reference block at the
        // minimum height.
        int surfaceY = world.method_8624(class_2902.class_2903.field_13203, center.method_10263(),
                center.method_10260());
        return new class_243(center.method_10263() + 0.5,
                surfaceY + config.fireballVolleyMinimumHeight,
                center.method_10260() + 0.5);
    }

    private static void steerToCastingPosition(class_1510 dragon, class_243 target) {
        // The phase is set to field_7078 before that phase's instance is fetched and given the
        // target.
        dragon.method_6831().method_6863(class_1527.field_7078);
        class_1513 phase = (class_1513) dragon.method_6831().method_6865(class_1527.field_7078);
        phase.method_6840(target);
    }

    private static void spawnRandomIslandStrike(class_3218 world, class_1510 dragon) {
        class_243 position = randomIslandSurface(world, dragon);
        if (position != null) {
            spawnLightning(world, position, false);
        }
    }

    /**
     * Picks a random point in the arena disc whose column has solid ground, or returns null after
     * 12 failed tries, which callers treat as no strike.
     */
    private static class_243 randomIslandSurface(class_3218 world, class_1510 dragon) {
        DragonOverhaulConfig config = DragonOverhaulConfig.current();
        class_2338 center = dragon.method_51854();

        for (int attempt = 0; attempt < 12; attempt++) {
            // Taking the square root of the uniform value spreads points evenly over the disc's
            // area instead of bunching them at the centre. For example, a quarter of the samples
            // fall within half the radius, matching a quarter of the area.
            double distance = Math.sqrt(dragon.method_6051().method_43058()) * config.arenaRadius;
            double angle = dragon.method_6051().method_43058() * Math.PI * 2.0;
            int x = center.method_10263() + (int) Math.round(Math.cos(angle) * distance);
            int z = center.method_10260() + (int) Math.round(Math.sin(angle) * distance);

            if (!world.method_37116(class_1923.method_8331(x >> 4, z >> 4))) {
                continue;
            }
            int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
            class_2338 ground = new class_2338(x, y - 1, z);
            class_2680 state = world.method_8320(ground);
            // The column must rise above the world's bottom, and the block just under the surface
            // must be non-air with a non-empty shape, so strikes do not land on empty or shapeless
            // blocks.
            if (y > world.method_31607() + 1
                    && !state.method_26215()
                    && !state.method_26220(world, ground).method_1110()) {
                return new class_243(x + 0.5, y, z + 0.5);
            }
        }
        return null;
    }

    /**
     * Each participant gets a bolt marked cosmetic, a particle and a sound at their feet. Damage
     * comes only through the custom damage source attributed to the dragon, and only when nothing
     * covers the player overhead and the configured damage is positive.
     */
    private static void performFinalStrike(class_3218 world, class_1510 dragon) {
        float damage = (float) DragonOverhaulConfig.current().thunderstormFinalDamage;
        for (class_3222 player : participants(world, dragon)) {
            class_243 position = player.method_19538();
            spawnLightning(world, position, true);
            world.method_14199(class_2398.field_11221, position.field_1352, position.field_1351 + 0.5,
                    position.field_1350, 1, 0.0, 0.0, 0.0, 0.0);
            world.method_43128(null, position.field_1352, position.field_1351, position.field_1350,
                    class_3417.field_15152,
                    class_3419.field_15251, 1.4F, 0.8F + world.field_9229.method_43057() * 0.15F);
            if (!hasOverheadCover(world, player) && damage > 0.0F) {
                player.method_5643(ModDamageTypes.source(world, ModDamageTypes.DRAGON_THUNDERSTORM, dragon), damage);
            }
        }
    }

    private static boolean hasOverheadCover(class_3218 world, class_3222 player) {
        // The ray starts 0.05 above the box's field_1325 coordinate, so the player's own box is
        // not involved, and runs straight up to one block above the world's top.
        class_243 start = new class_243(player.method_23317(), player.method_5829().field_1325 + 0.05,
                player.method_23321());
        class_243 end = new class_243(start.field_1352, world.method_31600() + 1.0, start.field_1350);
        class_3965 hit = world.method_17742(new class_3959(
                start, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player
        ));
        // Cover means the ray hit a block of any kind.
        return hit.method_17783() == class_239.class_240.field_1332;
    }

    private static void spawnLightning(class_3218 world, class_243 position, boolean cosmetic) {
        class_1538 lightning = class_1299.field_6112.method_5883(world);
        if (lightning == null) {
            return;
        }

        // Open a short window in which lightning damage counts as thunderstorm damage.
        THUNDERSTORM_LIGHTNING_UNTIL.put(world.method_27983(), world.method_8510() + 10L);
        lightning.method_29495(position);
        lightning.method_29498(cosmetic);
        world.method_8649(lightning);
    }

    private static void showCountdown(class_3218 world, class_1510 dragon,
                                      EncounterState state, int seconds) {
        // Records the second first, so the comparison in tickThunderstorm stops repeats. Negative
        // values are shown as 0, and 0 gets its own formatting.
        state.lastDisplayedSecond = seconds;
        class_2561 title = class_2561.method_43470(Integer.toString(Math.max(0, seconds)))
                .method_27695(seconds == 0 ? class_124.field_1061 : class_124.field_1054, class_124.field_1067);
        class_2561 subtitle = class_2561.method_43470("TAKE COVER!")
                .method_27695(class_124.field_1064, class_124.field_1067);

        // Each participant receives a timing packet, then the subtitle, then the title.
        for (class_3222 player : participants(world, dragon)) {
            player.field_13987.method_14364(new class_5905(0, 24, 4));
            player.field_13987.method_14364(new class_5903(subtitle));
            player.field_13987.method_14364(new class_5904(title));
        }
    }

    /**
     * Arena membership ignores height: a living player not excluded by method_7325 counts when the
     * horizontal distance to the centre of the reference block is within arenaRadius. Example with
     * radius 100: dx 60 and dz 80 give 3600 + 6400 = 10000, which equals 100 squared, so the
     * player is included.
     */
    private static List<class_3222> participants(class_3218 world, class_1510 dragon) {
        class_2338 center = dragon.method_51854();
        double radiusSquared = DragonOverhaulConfig.current().arenaRadius
                * DragonOverhaulConfig.current().arenaRadius;
        return world.method_18766(player -> player.method_5805()
                && !player.method_7325()
                && horizontalSquaredDistance(player.method_19538(), center) <= radiusSquared);
    }

    private static double horizontalSquaredDistance(class_243 position, class_2338 center) {
        double x = position.field_1352 - (center.method_10263() + 0.5);
        double z = position.field_1350 - (center.method_10260() + 0.5);
        return x * x + z * z;
    }

    private static int secondsRemaining(int ticks) {
        // Ceiling division of ticks by 20: 200 gives 10, 199 gives 10, 181 gives 10 and 180 gives
        // 9; negative results become 0.
        return Math.max(0, (ticks + 19) / 20);
    }

    private static int randomBetween(class_1510 dragon, int minimum, int maximum) {
        // Inclusive on both ends, since the bound is maximum-minimum+1; for example 20 to 40
        // yields one of 21 values. Equal or reversed bounds return the minimum.
        return minimum >= maximum ? minimum : minimum + dragon.method_6051().method_43048(maximum - minimum + 1);
    }

    private static double randomBetween(class_1510 dragon, double minimum, double maximum) {
        // Scales a random fraction across the range; equal or reversed bounds return the minimum.
        return minimum >= maximum ? minimum : minimum + dragon.method_6051().method_43058() * (maximum - minimum);
    }

    private static void finishAttack(class_1510 dragon, EncounterState state) {
        // Non-granite attacks move the dragon into phase field_7069 when they end; granite never
        // changed the phase, so it is left alone.
        if (state.attack != Attack.GRANITE_VOLLEY) {
            dragon.method_6831().method_6863(class_1527.field_7069);
        }
        // An abort from IDLE has no attack set, so no cooldown is written, but the recovery delay
        // is still started.
        if (state.attack != null) {
            state.attackCooldowns.put(state.attack, Integer.valueOf(cooldownFor(state.attack)));
        }
        state.specialRecoveryTicks = DragonOverhaulConfig.current().specialAttackRecoveryTicks;
        state.stage = Stage.IDLE;
        state.attack = null;
        // Queued lightning, roar tracking and participants are kept; only the fields of the ended
        // attack are cleared.
        state.castingPosition = null;
        state.attackTicks = 0;
        state.nextProjectileTicks = 0;
        state.remainingProjectiles = 0;
        state.targetIndex = 0;
        state.travelTicks = 0;
    }

    private static int cooldownFor(Attack attack) {
        DragonOverhaulConfig config = DragonOverhaulConfig.current();
        return switch (attack) {
            case THUNDERSTORM -> config.thunderstormCooldownTicks;
            case FIREBALL_VOLLEY -> config.fireballVolleyCooldownTicks;
            case GRANITE_VOLLEY -> config.graniteVolleyCooldownTicks;
        };
    }

    /**
     * Declaration order is the order weightedAttack walks when it subtracts weights.
     */
    public enum Attack {
        THUNDERSTORM,
        FIREBALL_VOLLEY,
        GRANITE_VOLLEY
    }

    /**
     * THUNDERSTORM and FIREBALL_VOLLEY are reached through TRAVELLING, while GRANITE_VOLLEY is
     * entered directly from startAttack.
     */
    private enum Stage {
        IDLE,
        TRAVELLING,
        THUNDERSTORM,
        FIREBALL_VOLLEY,
        GRANITE_VOLLEY
    }

    private static final class EncounterState {
        private Stage stage = Stage.IDLE;
        /**
         * The attack chosen for this run; null while idle.
         */
        private Attack attack;
        private final EnumMap<Attack, Integer> attackCooldowns = new EnumMap<>(Attack.class);
        private int travelTicks;
        /**
         * Remaining countdown or volley ticks for the active stage.
         */
        private int attackTicks;
        /**
         * Ticks until the next strike, volley or shot; 0 means it fires this tick.
         */
        private int nextProjectileTicks;
        private int remainingProjectiles;
        /**
         * Round-robin cursor into the participant list, taken modulo its size.
         */
        private int targetIndex;
        private int roarCooldownTicks;
        private int specialRecoveryTicks;
        private int crystalRespawnTicks;
        /**
         * MIN_VALUE acts as a marker that can never equal a real second count.
         */
        private int lastDisplayedSecond = Integer.MIN_VALUE;
        /**
         * Set only while travelling; null otherwise, and a null during travel aborts the attack.
         */
        private class_243 castingPosition;
        private final List<DelayedLightning> delayedLightning = new ArrayList<>();
        /**
         * Threats already rolled for while they stay in range.
         */
        private final Set<UUID> evaluatedRoarThreats = new HashSet<>();
        /**
         * Every player ever seen in the arena; it only grows, and it feeds REWARD_PARTICIPANTS.
         */
        private final Set<UUID> participants = new HashSet<>();

        /**
         * Every attack starts on its full configured cooldown, so a newly tracked dragon waits out
         * each cooldown before its first special attack.
         */
        private static EncounterState create(class_1510 dragon) {
            EncounterState state = new EncounterState();
            for (Attack attack : Attack.values()) {
                state.attackCooldowns.put(attack, Integer.valueOf(cooldownFor(attack)));
            }
            return state;
        }
    }

    /**
     * Immutable, so tickDelayedLightning swaps in a new record with one less tick.
     */
    private record DelayedLightning(class_243 position, int delayTicks) {
    }

    /**
     * Pairs an entity with its precomputed squared distance, so the stream's min compares each
     * distance once without recomputing.
     */
    private record BoxSearchResult(class_1297 entity, double distanceSquared) {
    }
}
