/*
 * Runs the Lamplighter flame stream for players and mob casters. Each tick, a caster's state
 * gathers fire from a flame the player holds, or from nearby finite and lava blocks. It turns
 * block fire into particles that fly to the right hand and add stored fire, then spends fire and
 * energy to drive FlameStreamEngine. Players are driven by the end-of-tick hook that register
 * installs, with setStreamActive pressing and releasing input; mob casters are driven by their
 * caller through start, tick and the finishing methods. Both paths share the finite-source claim
 * map, the draining set and the particle id counter, so a finite block claimed by one caster is
 * skipped by every other caster's scan.
 */
package lorvalin.compoundv.lamplighter;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.caster.PowerCaster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4770;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class LamplighterManager {
    /**
     * Distance in blocks from the hand point at which a particle counts as arrived and adds one
     * unit of stored fire.
     */
    private static final double FIRE_ARRIVAL_DISTANCE = 0.35D;
    /**
     * Stored fire a caster needs before output may begin without a held flame; once output is
     * running, only the smaller per-tick cost is checked.
     */
    private static final double FIRE_START_THRESHOLD = 2.0D;
    /**
     * Player states keyed by UUID. An entry is created by the first setStreamActive call and
     * removed only by clear, so it outlives a released input and lets particles in flight keep
     * ticking.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Owner of each finite block being drained, keyed by dimension and position; a scan skips a
     * finite block whose claimant is another UUID, and lava is never entered here.
     */
    private static final Map<SourceKey, UUID> FINITE_CLAIMS = new HashMap<>();
    /**
     * Finite blocks currently selected by some stream, answered to other code through
     * isActivelyDraining.
     */
    private static final java.util.Set<SourceKey> ACTIVELY_DRAINING = new java.util.HashSet<>();
    /**
     * Mob-caster states, kept apart from player states; isActive reports only whether an entry
     * exists here.
     */
    private static final Map<UUID, State> MOB_STATES = new HashMap<>();
    /**
     * Hard cap on a mob stream: 80 ticks, four seconds at 20 ticks per second.
     */
    private static final int MOB_MAX_STREAM_TICKS = 80;
    /**
     * One counter shared by players and mobs, starting at 1, so each particle id sent to clients
     * differs from all others in this server run.
     */
    private static long nextParticleId = 1L;

    private LamplighterManager() {
    }

    /**
     * Call once during setup: the end-of-tick hook drives every player stream, and the disconnect
     * hook runs clear so claims and client particles don't outlive the connection.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(LamplighterManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.field_14140));
    }

    /**
     * Handles the press and release of the stream input; releasing goes straight to releaseInput
     * and needs no usability check.
     */
    public static void setStreamActive(class_3222 player, boolean active) {
        State state = state(player);
        if (!active) {
            releaseInput(player, state);
            return;
        }
        // energyBlocked is set by blockForEnergy and cleared only by releaseInput, so a player who
        // ran out of energy must release the input before a new press is accepted.
        if (!canUse(player) || LamplighterFireSource.isWet(player) || state.energyBlocked) {
            return;
        }
        state.held = true;
        state.phase = Phase.HELD;
        state.warnedNoFire = false;
        // Zero makes the next tick scan for sources at once instead of waiting out the previous
        // interval.
        state.nextSourceScanTick = 0L;
        // tick compares this with the player's current dimension and clears the whole state on a
        // mismatch.
        state.dimension = player.method_37908().method_27983();
        setPose(player, state, true);
    }

    public static void clear(class_3222 player) {
        // Removing first makes a second call a no-op, so disconnect and in-tick clears can both
        // run safely.
        State state = STATES.remove(player.method_5667());
        if (state == null) {
            return;
        }
        stopOutput(player, state, true);
        setPose(player, state, false);
        releaseSources(player, state);
        // Every particle still in flight is removed on clients; none of them will add fire.
        for (IncomingFire particle : state.incomingFire) {
            LamplighterNetworking.broadcastFireParticleRemoval(player, particle.id);
        }
        state.incomingFire.clear();
    }

    public static void stop(class_3222 player) {
        State state = STATES.get(player.method_5667());
        if (state != null) {
            releaseInput(player, state);
        }
    }

    /** True while a Lamplighter stream is currently drawing from the finite block at {@code pos}. */
    public static boolean isActivelyDraining(class_3218 world, class_2338 pos) {
        // SourceKey is a record, so a newly built key equals the stored one whenever dimension and
        // position match.
        return ACTIVELY_DRAINING.contains(new SourceKey(world.method_27983(), pos));
    }

    /**
     * Places fire against the struck face of the hit block, falling back to the block above it.
     */
    public static void igniteBlock(class_3218 world, class_3965 hit, class_1297 owner) {
        if (!SafeModeManager.canModifyBlocks(owner)) {
            return;
        }
        // The neighbour across the struck face, e.g. hitting the top face of a block at y=64 gives
        // the position at y=65.
        class_2338 firePos = hit.method_17777().method_10093(hit.method_17780());
        // If that neighbour isn't air, the block directly above the hit block is tried; if that is
        // also occupied nothing is placed.
        if (!world.method_8320(firePos).method_26215()) {
            firePos = hit.method_17777().method_10084();
        }
        if (!world.method_8320(firePos).method_26215()) {
            return;
        }
        // The fire block picks the fire variant suited to this position, and the placement check
        // below decides whether it can stand there.
        class_2680 fire = class_4770.method_24416(world, firePos);
        if (fire.method_26184(world, firePos)) {
            world.method_8501(firePos, fire);
            // Six particles in a small spread just above the new fire's block centre.
            world.method_14199(class_2398.field_11240, firePos.method_10263() + 0.5, firePos.method_10264() + 0.2, firePos.method_10260() + 0.5, 6, 0.15, 0.15, 0.15, 0.02);
        }
    }

    private static void tick(MinecraftServer server) {
        LamplighterConfig config = LamplighterConfig.current();
        for (class_3222 player : server.method_3760().method_14571()) {
            State state = STATES.get(player.method_5667());
            if (state == null) {
                continue;
            }
            // Losing the power, dying, being silenced or moving to another dimension tears the
            // state down through clear rather than just releasing input.
            if (!canUse(player) || state.dimension != player.method_37908().method_27983()) {
                clear(player);
                continue;
            }

            // Runs before the held check so particles already flying still travel and deliver fire
            // after the player lets go.
            tickIncomingFire(player, state, config);
            if (!state.held) {
                continue;
            }
            // Resends the active pose every 20 ticks while held, on top of the one sent when the
            // pose changes.
            if (player.method_51469().method_8510() >= state.nextPoseSyncTick) {
                state.nextPoseSyncTick = player.method_51469().method_8510() + 20L;
                LamplighterNetworking.broadcastPose(player, true);
            }
            // Becoming wet mid-stream ends it the same way as releasing the input.
            if (LamplighterFireSource.isWet(player)) {
                releaseInput(player, state);
                continue;
            }

            LamplighterHeldFireSource.ActiveSource heldSource = LamplighterHeldFireSource.find(player, config);
            boolean hasHeldSource = heldSource != null;

            if (hasHeldSource) {
                // A held flame feeds the stream, so any claimed world sources are released.
                releaseSources(player, state);
                state.nextSourceScanTick = 0L;
            } else {
                // Scans are throttled inside scanSources; validateSources runs each tick to drop
                // sources that went dry, changed or became blocked.
                scanSources(player, state, config);
                validateSources(player, state);
            }

            boolean hasWorldSource = !state.sources.isEmpty();
            if (hasWorldSource) {
                // Emission can exhaust and remove finite sources, which is why hasWorldSource is
                // recomputed below.
                emitSourceParticles(player, state, config);
            }

            hasWorldSource = !state.sources.isEmpty();
            // Particles still in flight count as supply, so the stream isn't stopped while fire is
            // on its way to the hand.
            boolean hasLiveFireSupply = hasHeldSource || hasWorldSource || !state.incomingFire.isEmpty();
            if (!hasLiveFireSupply) {
                stopOutput(player, state, true);
                state.phase = Phase.STARVED;
                if (!state.warnedNoFire) {
                    state.warnedNoFire = true;
                    notifyNoSource(player);
                }
                continue;
            }

            // Per-tick cost from a per-second rate, e.g. 10 fire per second costs 0.5 fire each
            // tick.
            double fireCost = config.streamFirePerSecond / 20.0D;
            if (!state.outputActive) {
                // Starting needs FIRE_START_THRESHOLD stored fire unless a held flame feeds the
                // stream; with world sources the phase becomes WARMING while particles fill the
                // store, otherwise STARVED with a one-time warning.
                if (!hasHeldSource && !LamplighterResourceManager.hasFire(player, FIRE_START_THRESHOLD)) {
                    state.phase = hasWorldSource ? Phase.WARMING : Phase.STARVED;
                    if (!hasWorldSource && !state.warnedNoFire) {
                        state.warnedNoFire = true;
                        notifyNoSource(player);
                    }
                    continue;
                }
                state.outputActive = true;
            }

            // Even after start, each tick needs at least one tick's worth of stored fire; falling
            // short turns output off, so the next start again needs the full threshold.
            if (!hasHeldSource && !LamplighterResourceManager.hasFire(player, fireCost)) {
                state.outputActive = false;
                state.phase = Phase.STARVED;
                continue;
            }

            double energyCost = config.streamEnergyPerSecond / 20.0D;
            // Energy is charged only while a held or world source is present; with only stored
            // fire and particles in flight, the short-circuit skips the charge. A failed charge
            // goes to blockForEnergy.
            if ((!hasHeldSource && !hasWorldSource) || LamplighterResourceManager.tryConsume(player, energyCost)) {
                if (!hasHeldSource) {
                    // Without a held flame the stream spends stored fire; with one, burnOneTick
                    // draws from the held flame instead.
                    LamplighterResourceManager.tryConsumeFire(player, fireCost);
                }
                state.warnedNoFire = false;
                state.phase = Phase.FIRING;
                // activeTicks drives FlameStreamEngine and the sound cadence, and stopOutput
                // resets it to zero.
                state.activeTicks++;
                if (hasHeldSource) {
                    LamplighterHeldFireSource.burnOneTick(player, heldSource, config);
                }
                class_243 origin = rightHandPoint(player);
                FlameStreamEngine.tick(player, ModDamageTypes.LAMPLIGHTER_FIRE, streamStyle(state, heldSource), state.activeTicks);
                // The loop sound plays on active ticks 1, 13, 25 and so on, every 12 ticks, with a
                // small random pitch spread.
                if (state.activeTicks % 12 == 1) {
                    player.method_51469().method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350, class_3417.field_15102, class_3419.field_15248, 0.16f, 0.72f + player.method_6051().method_43057() * 0.10f);
                }
            } else {
                blockForEnergy(player, state);
            }
        }
    }

    private static void scanSources(class_3222 player, State state, LamplighterConfig config) {
        class_3218 world = player.method_51469();
        long now = world.method_8510();
        // Scans run at most once per sourceScanIntervalTicks; setStreamActive and the held-flame
        // branch reset the timer to force one.
        if (now < state.nextSourceScanTick) {
            return;
        }
        state.nextSourceScanTick = now + config.sourceScanIntervalTicks;
        // Stored progress is tidied before the scan, so yield checks below see the cleaned data.
        LamplighterFireSourceProgressState.get(world).cleanupLoaded(world);

        class_2338 center = player.method_24515();
        class_243 target = rightHandPoint(player);
        double sourceSearchRadius = EmpoweredPowerModifiers.effective(
                player,
                EmpoweredPowerModifiers.Numeric.LAMPLIGHTER_FIRE_SOURCE_RANGE_MULTIPLIER,
                config.sourceSearchRadius);
        // The loop covers a cube and the squared-distance test trims it to a sphere; e.g. radius
        // 4.5 rounds up to 5, giving 11×11×11 = 1331 positions, kept only if their squared
        // distance is at most 20.25.
        int radius = (int) Math.ceil(sourceSearchRadius);
        double radiusSquared = sourceSearchRadius * sourceSearchRadius;
        List<Candidate> candidates = new ArrayList<>();
        for (class_2338 mutable : class_2338.method_10097(center.method_10069(-radius, -radius, -radius), center.method_10069(radius, radius, radius))) {
            // The iterator reuses one mutable position, so an immutable copy is taken before it is
            // stored in a candidate.
            class_2338 pos = mutable.method_10062();
            // Squared distance between block positions measured from the player's own block, not
            // from the hand point.
            double distance = center.method_10262(pos);
            // Unloaded positions are skipped so the scan doesn't load chunks.
            if (distance > radiusSquared || !world.method_22340(pos)) {
                continue;
            }
            boolean finite = LamplighterFireSource.isFiniteSource(world, pos);
            boolean lava = LamplighterFireSource.isLavaSource(world, pos);
            if (!finite && !lava) {
                continue;
            }
            // A finite block with no yield left is extinguished now and never becomes a candidate.
            if (finite && !LamplighterFireSourceProgressState.get(world).hasRemainingYield(world, pos)) {
                exhaustFiniteSource(player, world, pos);
                continue;
            }
            class_243 source = LamplighterFireSource.sourceCenter(world, pos);
            // The line of sight is tested from the block's centre to the hand point, the same path
            // a particle would take.
            if (!reachable(world, source, target, player)) {
                continue;
            }
            // Leave a finite source untouched for other Lamplighters. Lava remains non-exclusive.
            if (finite) {
                UUID claimant = FINITE_CLAIMS.get(new SourceKey(world.method_27983(), pos));
                if (claimant != null && !claimant.equals(player.method_5667())) {
                    continue;
                }
            }
            candidates.add(new Candidate(pos, source, finite, distance, LamplighterFireSource.style(world.method_8320(pos), lava)));
        }
        // Nearest first; equal distances fall back to the packed position value, so the order is
        // stable from scan to scan.
        candidates.sort(Comparator.comparingDouble(Candidate::distance).thenComparingLong(candidate -> candidate.pos.method_10063()));
        // Only the nearest maximumSimultaneousSources candidates are kept; e.g. with a limit of 3
        // and 7 candidates, the four farthest are dropped and released below.
        if (candidates.size() > config.maximumSimultaneousSources) {
            candidates = new ArrayList<>(candidates.subList(0, config.maximumSimultaneousSources));
        }

        Map<class_2338, SelectedSource> retained = new HashMap<>();
        for (Candidate candidate : candidates) {
            SelectedSource existing = state.sources.get(candidate.pos);
            // An existing entry is reused so its emission timer carries over; a new source gets
            // the current tick, so it emits on this tick's emission pass.
            SelectedSource source = existing == null ? new SelectedSource(candidate.pos, candidate.point, candidate.finite, candidate.style, now) : existing;
            source.point = candidate.point;
            source.style = candidate.style;
            retained.put(candidate.pos, source);
            if (candidate.finite) {
                SourceKey key = new SourceKey(world.method_27983(), candidate.pos);
                // The claim and draining mark are set for every retained finite source, so other
                // casters' scans skip it until it is released.
                FINITE_CLAIMS.put(key, player.method_5667());
                ACTIVELY_DRAINING.add(key);
            }
        }
        // Sources selected last scan but not kept this time give up their claims before the map is
        // replaced.
        for (SelectedSource old : state.sources.values()) {
            if (!retained.containsKey(old.pos)) {
                releaseSource(player, old);
            }
        }
        state.sources.clear();
        state.sources.putAll(retained);
    }

    private static void scanSources(class_1309 owner, State state, LamplighterConfig config) {
        // Mob version of the scan, with the same search, claim and retain steps as the player
        // version; it does nothing unless the owner is in a server world.
        if (!(owner.method_37908() instanceof class_3218 world)) {
            return;
        }
        long now = world.method_8510();
        if (now < state.nextSourceScanTick) {
            return;
        }
        state.nextSourceScanTick = now + config.sourceScanIntervalTicks;
        LamplighterFireSourceProgressState.get(world).cleanupLoaded(world);

        class_2338 center = owner.method_24515();
        class_243 target = rightHandPoint(owner);
        double sourceSearchRadius = EmpoweredPowerModifiers.effective(
                owner, EmpoweredPowerModifiers.Numeric.LAMPLIGHTER_FIRE_SOURCE_RANGE_MULTIPLIER, config.sourceSearchRadius);
        int radius = (int) Math.ceil(sourceSearchRadius);
        double radiusSquared = sourceSearchRadius * sourceSearchRadius;
        List<Candidate> candidates = new ArrayList<>();
        for (class_2338 mutable : class_2338.method_10097(center.method_10069(-radius, -radius, -radius), center.method_10069(radius, radius, radius))) {
            class_2338 pos = mutable.method_10062();
            double distance = center.method_10262(pos);
            if (distance > radiusSquared || !world.method_22340(pos)) {
                continue;
            }
            boolean finite = LamplighterFireSource.isFiniteSource(world, pos);
            boolean lava = LamplighterFireSource.isLavaSource(world, pos);
            if (!finite && !lava) {
                continue;
            }
            if (finite && !LamplighterFireSourceProgressState.get(world).hasRemainingYield(world, pos)) {
                exhaustFiniteSource(owner, world, pos);
                continue;
            }
            class_243 source = LamplighterFireSource.sourceCenter(world, pos);
            if (!reachable(world, source, target, owner)) {
                continue;
            }
            if (finite) {
                UUID claimant = FINITE_CLAIMS.get(new SourceKey(world.method_27983(), pos));
                if (claimant != null && !claimant.equals(owner.method_5667())) {
                    continue;
                }
            }
            candidates.add(new Candidate(pos, source, finite, distance,
                    LamplighterFireSource.style(world.method_8320(pos), lava)));
        }
        candidates.sort(Comparator.comparingDouble(Candidate::distance).thenComparingLong(candidate -> candidate.pos.method_10063()));
        if (candidates.size() > config.maximumSimultaneousSources) {
            candidates = new ArrayList<>(candidates.subList(0, config.maximumSimultaneousSources));
        }

        Map<class_2338, SelectedSource> retained = new HashMap<>();
        for (Candidate candidate : candidates) {
            SelectedSource existing = state.sources.get(candidate.pos);
            SelectedSource source = existing == null ? new SelectedSource(candidate.pos, candidate.point, candidate.finite, candidate.style, now) : existing;
            source.point = candidate.point;
            source.style = candidate.style;
            retained.put(candidate.pos, source);
            if (candidate.finite) {
                SourceKey key = new SourceKey(world.method_27983(), candidate.pos);
                FINITE_CLAIMS.put(key, owner.method_5667());
                ACTIVELY_DRAINING.add(key);
            }
        }
        for (SelectedSource old : state.sources.values()) {
            if (!retained.containsKey(old.pos)) {
                releaseSource(owner, old);
            }
        }
        state.sources.clear();
        state.sources.putAll(retained);
    }

    private static void validateSources(class_3222 player, State state) {
        class_3218 world = player.method_51469();
        class_243 target = rightHandPoint(player);
        Iterator<SelectedSource> iterator = state.sources.values().iterator();
        while (iterator.hasNext()) {
            SelectedSource source = iterator.next();
            // A finite source stays valid while it has yield left, a lava source while the block
            // is still a lava source; either kind is dropped once its line to the hand is blocked.
            boolean valid = source.finite
                    ? LamplighterFireSourceProgressState.get(world).hasRemainingYield(world, source.pos)
                    : LamplighterFireSource.isLavaSource(world, source.pos);
            if (!valid || !reachable(world, LamplighterFireSource.sourceCenter(world, source.pos), target, player)) {
                releaseSource(player, source);
                iterator.remove();
            }
        }
    }

    private static void validateSources(class_1309 owner, State state) {
        // Mob version of validation; it does nothing outside a server world.
        if (!(owner.method_37908() instanceof class_3218 world)) {
            return;
        }
        class_243 target = rightHandPoint(owner);
        Iterator<SelectedSource> iterator = state.sources.values().iterator();
        while (iterator.hasNext()) {
            SelectedSource source = iterator.next();
            boolean valid = source.finite
                    ? LamplighterFireSourceProgressState.get(world).hasRemainingYield(world, source.pos)
                    : LamplighterFireSource.isLavaSource(world, source.pos);
            if (!valid || !reachable(world, LamplighterFireSource.sourceCenter(world, source.pos), target, owner)) {
                releaseSource(owner, source);
                iterator.remove();
            }
        }
    }

    private static void emitSourceParticles(class_3222 player, State state, LamplighterConfig config) {
        class_3218 world = player.method_51469();
        long now = world.method_8510();
        Iterator<SelectedSource> iterator = state.sources.values().iterator();
        while (iterator.hasNext()) {
            SelectedSource source = iterator.next();
            // Each source emits on its own timer, once per fireExtractionIntervalTicks.
            if (now < source.nextEmissionTick) {
                continue;
            }
            // The timer moves forward before the reach check, so a blocked source waits a full
            // interval before trying again.
            source.nextEmissionTick = now + config.fireExtractionIntervalTicks;
            class_243 point = LamplighterFireSource.sourceCenter(world, source.pos);
            if (!reachable(world, point, rightHandPoint(player), player)) {
                continue;
            }
            if (source.finite) {
                LamplighterFireSourceProgressState progress = LamplighterFireSourceProgressState.get(world);
                if (!progress.hasRemainingYield(world, source.pos)) {
                    exhaustFiniteSource(player, world, source.pos);
                    releaseSource(player, source);
                    iterator.remove();
                    continue;
                }
                // Records the emission in the world's stored progress; the count it returns is
                // compared with the block's yield to decide exhaustion.
                int emitted = progress.commitEmission(world, source.pos);
                int yield = LamplighterFireSource.yield(world.method_8320(source.pos));
                // Reaching the yield extinguishes the block, plays a sound and releases the
                // source; with no continue here, the particle for that last emission is still sent
                // below.
                if (emitted >= yield) {
                    exhaustFiniteSource(player, world, source.pos);
                    world.method_8396(null, source.pos, class_3417.field_15102, class_3419.field_15245,
                            0.75f, 0.9f + world.field_9229.method_43057() * 0.2f);
                    releaseSource(player, source);
                    iterator.remove();
                }
            }
            // Each emitted particle joins incomingFire and is announced to clients with its style
            // ordinal; tickIncomingFire moves it on later ticks.
            IncomingFire particle = new IncomingFire(nextParticleId++, point, source.style);
            state.incomingFire.add(particle);
            LamplighterNetworking.broadcastFireParticle(player, particle.id, point, source.style.ordinal());
        }
    }

    private static void emitSourceParticles(class_1309 owner, State state, LamplighterConfig config) {
        // Mob version of emission; it does nothing outside a server world.
        if (!(owner.method_37908() instanceof class_3218 world)) {
            return;
        }
        long now = world.method_8510();
        Iterator<SelectedSource> iterator = state.sources.values().iterator();
        while (iterator.hasNext()) {
            SelectedSource source = iterator.next();
            if (now < source.nextEmissionTick) {
                continue;
            }
            source.nextEmissionTick = now + config.fireExtractionIntervalTicks;
            class_243 point = LamplighterFireSource.sourceCenter(world, source.pos);
            if (!reachable(world, point, rightHandPoint(owner), owner)) {
                continue;
            }
            if (source.finite) {
                LamplighterFireSourceProgressState progress = LamplighterFireSourceProgressState.get(world);
                if (!progress.hasRemainingYield(world, source.pos)) {
                    exhaustFiniteSource(owner, world, source.pos);
                    releaseSource(owner, source);
                    iterator.remove();
                    continue;
                }
                int emitted = progress.commitEmission(world, source.pos);
                int yield = LamplighterFireSource.yield(world.method_8320(source.pos));
                if (emitted >= yield) {
                    exhaustFiniteSource(owner, world, source.pos);
                    world.method_8396(null, source.pos, class_3417.field_15102, class_3419.field_15245,
                            0.75f, 0.9f + world.field_9229.method_43057() * 0.2f);
                    releaseSource(owner, source);
                    iterator.remove();
                    // Unlike the player version, the emission that exhausts the block sends no
                    // particle.
                    continue;
                }
            }
            IncomingFire particle = new IncomingFire(nextParticleId++, point, source.style);
            state.incomingFire.add(particle);
            LamplighterNetworking.broadcastFireParticle(owner, particle.id, point, source.style.ordinal());
        }
    }

    /**
     * Extinguishes an exhausted finite source and drops its stored progress once it is no longer a finite source.
     */
    private static void exhaustFiniteSource(class_3222 player, class_3218 world, class_2338 pos) {
        // In safe mode the block is left burning, so it usually stays finite and its stored
        // progress is kept.
        if (SafeModeManager.canModifyBlocks(player)) {
            LamplighterFireSource.extinguish(world, pos);
        }
        // Progress is dropped only once the position no longer reads as a finite source.
        if (!LamplighterFireSource.isFiniteSource(world, pos)) {
            LamplighterFireSourceProgressState.get(world).clear(pos);
        }
    }

    private static void exhaustFiniteSource(class_1309 owner, class_3218 world, class_2338 pos) {
        if (SafeModeManager.canModifyBlocks(owner)) {
            LamplighterFireSource.extinguish(world, pos);
        }
        if (!LamplighterFireSource.isFiniteSource(world, pos)) {
            LamplighterFireSourceProgressState.get(world).clear(pos);
        }
    }

    private static void tickIncomingFire(class_3222 player, State state, LamplighterConfig config) {
        if (state.incomingFire.isEmpty()) {
            return;
        }
        Iterator<IncomingFire> iterator = state.incomingFire.iterator();
        while (iterator.hasNext()) {
            IncomingFire particle = iterator.next();
            class_243 target = rightHandPoint(player);
            class_243 delta = target.method_1020(particle.position);
            double distance = delta.method_1033();
            // Arrival is checked against the hand point of this tick, so a particle follows a
            // moving player.
            if (distance <= FIRE_ARRIVAL_DISTANCE) {
                // Each arriving particle adds exactly one unit of stored fire.
                LamplighterResourceManager.addFire(player, 1.0D);
                LamplighterNetworking.broadcastFireParticleRemoval(player, particle.id);
                iterator.remove();
                continue;
            }
            // Speed grows with age up to a cap; e.g. start 0.2, acceleration 0.05 and maximum 0.8
            // give 0.2 at age 0, 0.4 at age 4 and 0.8 from age 12 on.
            double speed = Math.min(config.attractionMaximumSpeed,
                    config.attractionStartSpeed + particle.age * config.attractionAcceleration);
            // The step length is the smaller of speed and remaining distance, so a particle never
            // overshoots; distance is above 0.35 here, so the division is safe.
            class_243 next = particle.position.method_1019(delta.method_1021(Math.min(speed, distance) / distance));
            // A blocked step or reaching the lifetime removes the particle without adding fire;
            // because of the short-circuit, age grows only on steps whose path is clear.
            if (pathBlocked(player.method_51469(), particle.position, next, player)
                    || ++particle.age >= config.attractionLifetimeTicks) {
                LamplighterNetworking.broadcastFireParticleRemoval(player, particle.id);
                iterator.remove();
                continue;
            }
            particle.position = next;
        }
    }

    /**
     * Caster version of particle movement; arriving fire is added through the caster, and nothing
     * moves outside a server world.
     */
    private static void tickIncomingFire(PowerCaster caster, State state, LamplighterConfig config) {
        if (state.incomingFire.isEmpty()) {
            return;
        }
        class_1309 owner = caster.entity();
        if (!(owner.method_37908() instanceof class_3218 world)) {
            return;
        }
        Iterator<IncomingFire> iterator = state.incomingFire.iterator();
        while (iterator.hasNext()) {
            IncomingFire particle = iterator.next();
            class_243 target = rightHandPoint(owner);
            class_243 delta = target.method_1020(particle.position);
            double distance = delta.method_1033();
            if (distance <= FIRE_ARRIVAL_DISTANCE) {
                LamplighterResourceManager.addFire(caster, 1.0D);
                LamplighterNetworking.broadcastFireParticleRemoval(owner, particle.id);
                iterator.remove();
                continue;
            }
            double speed = Math.min(config.attractionMaximumSpeed,
                    config.attractionStartSpeed + particle.age * config.attractionAcceleration);
            class_243 next = particle.position.method_1019(delta.method_1021(Math.min(speed, distance) / distance));
            if (pathBlocked(world, particle.position, next, owner)
                    || ++particle.age >= config.attractionLifetimeTicks) {
                LamplighterNetworking.broadcastFireParticleRemoval(owner, particle.id);
                iterator.remove();
                continue;
            }
            particle.position = next;
        }
    }

    private static void blockForEnergy(class_3222 player, State state) {
        // The stream stops and the pose drops, but the state keeps energyBlocked so
        // setStreamActive refuses new presses until input is released.
        state.energyBlocked = true;
        state.phase = Phase.ENERGY_BLOCKED;
        state.held = false;
        stopOutput(player, state, true);
        setPose(player, state, false);
        releaseSources(player, state);
    }

    private static void releaseInput(class_3222 player, State state) {
        // Returns the state to idle and resets the warning flag so a later starvation warns again.
        state.held = false;
        state.energyBlocked = false;
        state.phase = Phase.IDLE;
        state.warnedNoFire = false;
        stopOutput(player, state, true);
        setPose(player, state, false);
        releaseSources(player, state);
    }

    private static void releaseSources(class_3222 player, State state) {
        for (SelectedSource source : state.sources.values()) {
            releaseSource(player, source);
        }
        state.sources.clear();
    }

    /**
     * Lava is never claimed, so only finite sources have anything to release.
     */
    private static void releaseSource(class_3222 player, SelectedSource source) {
        if (!source.finite) {
            return;
        }
        SourceKey key = new SourceKey(player.method_37908().method_27983(), source.pos);
        // The two-argument remove deletes the claim only if this player holds it, so a claim owned
        // by another caster is kept.
        FINITE_CLAIMS.remove(key, player.method_5667());
        ACTIVELY_DRAINING.remove(key);
    }

    private static void releaseSource(class_1309 owner, SelectedSource source) {
        if (!source.finite || !(owner.method_37908() instanceof class_3218 world)) {
            return;
        }
        SourceKey key = new SourceKey(world.method_27983(), source.pos);
        FINITE_CLAIMS.remove(key, owner.method_5667());
        ACTIVELY_DRAINING.remove(key);
    }

    private static void setPose(class_3222 player, State state, boolean active) {
        // Clients are told only when the pose actually changes, so repeated calls send nothing.
        if (state.poseActive != active) {
            state.poseActive = active;
            LamplighterNetworking.broadcastPose(player, active);
        }
    }

    private static void stopOutput(class_3222 player, State state, boolean notifyClient) {
        // The stop packet is sent only if output was running; counters are reset either way.
        if (notifyClient && state.outputActive) {
            LamplighterNetworking.broadcastStream(player, false, class_243.field_1353, class_243.field_1353, 0.0D, 0L);
        }
        state.outputActive = false;
        state.activeTicks = 0;
    }

    private static boolean reachable(class_3218 world, class_243 from, class_243 to, class_3222 player) {
        return !pathBlocked(world, from, to, player);
    }

    private static boolean reachable(class_3218 world, class_243 from, class_243 to, class_1309 owner) {
        return !pathBlocked(world, from, to, owner);
    }

    private static boolean pathBlocked(class_3218 world, class_243 from, class_243 to, class_3222 player) {
        return pathBlocked(world, from, to, (class_1309) player);
    }

    private static boolean pathBlocked(class_3218 world, class_243 from, class_243 to, class_1309 owner) {
        // Ray test along block collision shapes; any block hit counts as blocked.
        class_3965 hit = world.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, owner));
        if (hit.method_17783() == class_239.class_240.field_1332) {
            return true;
        }
        double distance = from.method_1022(to);
        // Points are sampled every quarter block; e.g. a distance of 1.1 gives ceil(4.4) = 5
        // samples, testing the fractions 0.2, 0.4, 0.6 and 0.8 but not either endpoint. A zero
        // distance tests nothing.
        int samples = Math.max(1, (int) Math.ceil(distance * 4.0D));
        for (int i = 1; i < samples; i++) {
            class_243 point = from.method_35590(to, i / (double) samples);
            // A sample whose fluid is in the checked tag blocks the path as well.
            if (world.method_8316(class_2338.method_49638(point)).method_15767(class_3486.field_15517)) {
                return true;
            }
        }
        return false;
    }

    public static class_243 rightHandPoint(class_3222 player) {
        return rightHandPoint((class_1309) player);
    }

    public static class_243 rightHandPoint(class_1309 owner) {
        // A near-zero look vector falls back to +Z so the cross product below has a direction.
        class_243 forward = normalized(owner.method_5720(), new class_243(0.0D, 0.0D, 1.0D));
        class_243 right = forward.method_1036(new class_243(0.0D, 1.0D, 0.0D));
        // Looking straight up or down makes the cross product with the up axis vanish, so a fixed
        // +X side vector is used instead.
        if (right.method_1027() < 1.0E-6D) {
            right = new class_243(1.0D, 0.0D, 0.0D);
        }
        right = right.method_1029();
        // The hand point is 0.82 blocks ahead of the eyes, 0.22 to the side and 0.48 lower;
        // particles, reach tests and stream sounds all aim at it.
        return owner.method_33571()
                .method_1019(forward.method_1021(0.82D))
                .method_1019(right.method_1021(0.22D))
                .method_1031(0.0D, -0.48D, 0.0D);
    }

    private static State state(class_3222 player) {
        // A new state records the player's current dimension, which tick then compares every tick.
        return STATES.computeIfAbsent(player.method_5667(), ignored -> new State(player.method_37908().method_27983()));
    }

    private static class_243 normalized(class_243 value, class_243 fallback) {
        return value.method_1027() < 1.0E-8D ? fallback : value.method_1029();
    }

    private static void notifyNoSource(class_3222 player) {
        // The message is sent with the overlay flag set, alongside a sound at the player's
        // position.
        player.method_7353(class_2561.method_43471("message.compoundv.lamplighter.no_source"), true);
        player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_23117.comp_349(), class_3419.field_15248, 0.75f, 1.15f);
    }

    /**
     * Lifecycle stage of one stream; STARVED means no usable fire, and ENERGY_BLOCKED lasts until
     * input is released.
     */
    private enum Phase { IDLE, HELD, WARMING, FIRING, STARVED, ENERGY_BLOCKED }
    /**
     * What a mob tick reports: still running, ended normally, or ended by a failed precondition.
     */
    public enum MobPowerTick { ACTIVE, FINISHED, ABORTED }
    /**
     * Clients receive the ordinal of these values, so reordering them changes what clients see.
     */
    public enum FireStyle { NORMAL, SOUL, LAVA }

    // Caster-neutral lifecycle used by mob casters.

    public static boolean canStart(PowerCaster caster) {
        // A mob may start only while alive, holding the power, locked onto a target, not wet, not
        // already streaming and with some energy left.
        return caster != null && caster.alive() && caster.has(ModPowers.LAMPLIGHTER)
                && caster.lockedTarget() != null && !LamplighterResourceManager.updateWetness(caster)
                && !MOB_STATES.containsKey(caster.uuid())
                && LamplighterResourceManager.energy(caster) > 0.0D;
    }

    public static boolean start(PowerCaster caster) {
        if (!canStart(caster)) {
            return false;
        }
        // Each start builds a fresh state, since canStart refuses a caster that already has one.
        State state = new State(caster.world().method_27983());
        state.held = true;
        state.phase = Phase.HELD;
        MOB_STATES.put(caster.uuid(), state);
        return true;
    }

    public static MobPowerTick tick(PowerCaster caster) {
        // A caster with no state reports FINISHED, so calling tick after the stream ended is
        // harmless.
        State state = MOB_STATES.get(caster.uuid());
        if (state == null) {
            return MobPowerTick.FINISHED;
        }
        class_1309 target = caster.lockedTarget();
        // updateWetness is called every tick and its result used; any failed condition goes
        // through cancel and reports ABORTED.
        boolean wet = LamplighterResourceManager.updateWetness(caster);
        if (!caster.alive() || !caster.has(ModPowers.LAMPLIGHTER) || target == null
                || target.method_37908() != caster.world() || wet) {
            cancel(caster);
            return MobPowerTick.ABORTED;
        }

        LamplighterConfig config = LamplighterConfig.current();
        // Mobs have no held flame, so sources are scanned, validated and emitted every tick, with
        // the scan throttled as for players.
        tickIncomingFire(caster, state, config);
        scanSources(caster.entity(), state, config);
        validateSources(caster.entity(), state);
        if (!state.sources.isEmpty()) {
            emitSourceParticles(caster.entity(), state, config);
        }

        boolean hasWorldSource = !state.sources.isEmpty();
        // hasStoredFire already uses the start threshold, so a mob with two units of fire can
        // stream with no world source.
        boolean hasStoredFire = LamplighterResourceManager.hasFire(caster, FIRE_START_THRESHOLD);
        boolean hasLiveFireSupply = hasWorldSource || hasStoredFire || !state.incomingFire.isEmpty();
        if (!hasLiveFireSupply) {
            finishMob(caster);
            return MobPowerTick.ABORTED;
        }

        double fireCost = config.streamFirePerSecond / 20.0D;
        if (!state.outputActive) {
            if (!hasStoredFire && !hasWorldSource && state.incomingFire.isEmpty()) {
                state.phase = Phase.STARVED;
                return MobPowerTick.ACTIVE;
            }
            state.outputActive = true;
        }
        // Without a world source, a tick needs one tick's worth of stored fire; the stream keeps
        // waiting only while particles are still in flight.
        if (!hasWorldSource && !LamplighterResourceManager.hasFire(caster, fireCost)) {
            state.outputActive = false;
            state.phase = Phase.STARVED;
            if (state.incomingFire.isEmpty()) {
                finishMob(caster);
                return MobPowerTick.FINISHED;
            }
            return MobPowerTick.ACTIVE;
        }
        // Unlike players, a mob pays energy on every firing tick, and running out ends the stream
        // as ABORTED.
        if (!LamplighterResourceManager.tryConsume(caster, config.streamEnergyPerSecond / 20.0D)) {
            finishMob(caster);
            return MobPowerTick.ABORTED;
        }
        if (!hasWorldSource) {
            // With a world source, the mob's stored fire isn't spent.
            LamplighterResourceManager.tryConsumeFire(caster, fireCost);
        }
        state.phase = Phase.FIRING;
        state.activeTicks++;
        class_243 origin = rightHandPoint(caster.entity());
        FlameStreamEngine.tick(caster.entity(), ModDamageTypes.LAMPLIGHTER_FIRE,
                streamStyle(state, null), state.activeTicks);
        if (state.activeTicks % 12 == 1) {
            caster.world().method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350, class_3417.field_15102,
                    class_3419.field_15248, 0.16f, 0.72f + caster.entity().method_6051().method_43057() * 0.10f);
        }
        // After 80 firing ticks the stream finishes on its own, whatever supply is left.
        if (state.activeTicks >= MOB_MAX_STREAM_TICKS) {
            finishMob(caster);
            return MobPowerTick.FINISHED;
        }
        return MobPowerTick.ACTIVE;
    }

    public static void release(PowerCaster caster) {
        // release, cancel and depower all share finishMob, which does nothing when no state
        // exists.
        finishMob(caster);
    }

    public static void cancel(PowerCaster caster) {
        finishMob(caster);
    }

    public static boolean isActive(PowerCaster caster) {
        return MOB_STATES.containsKey(caster.uuid());
    }

    public static boolean isFinished(PowerCaster caster) {
        return !isActive(caster);
    }

    public static void depower(PowerCaster caster) {
        finishMob(caster);
    }

    private static void finishMob(PowerCaster caster) {
        // Removing first makes teardown run only once; it stops client visuals, clears particles
        // and gives up claims.
        State state = MOB_STATES.remove(caster.uuid());
        if (state == null) {
            return;
        }
        if (state.outputActive) {
            LamplighterNetworking.broadcastStream(caster.entity(), false, class_243.field_1353, class_243.field_1353, 0.0D, 0L);
        }
        for (IncomingFire particle : state.incomingFire) {
            LamplighterNetworking.broadcastFireParticleRemoval(caster.entity(), particle.id);
        }
        for (SelectedSource source : state.sources.values()) {
            releaseSource(caster.entity(), source);
        }
        state.sources.clear();
        state.incomingFire.clear();
    }

    private static FireStyle streamStyle(State state, LamplighterHeldFireSource.ActiveSource heldSource) {
        if (heldSource != null) {
            return LamplighterHeldFireSource.style(heldSource);
        }
        // With no held flame, the style comes from whichever selected source the hash map yields
        // first, not the nearest one; with no sources it is NORMAL.
        return state.sources.values().stream().findFirst().map(source -> source.style).orElse(FireStyle.NORMAL);
    }

    private static boolean canUse(class_3222 player) {
        // Usable only while alive, holding the power and not silenced; tick clears the state when
        // any of these fails.
        return player.method_5805()
                && PowerAbilityAccess.has(player, ModPowers.LAMPLIGHTER)
                && !PowerSilenceManager.isSilenced(player);
    }

    /**
     * Per-caster stream state, mutated only on the server tick path.
     */
    private static final class State {
        private Phase phase = Phase.IDLE;
        private boolean held;
        private boolean outputActive;
        private boolean poseActive;
        private boolean energyBlocked;
        private boolean warnedNoFire;
        private int activeTicks;
        /**
         * World tick before which scanSources skips; zero forces the next scan.
         */
        private long nextSourceScanTick;
        /**
         * World tick of the next periodic pose resend.
         */
        private long nextPoseSyncTick;
        /**
         * Dimension the state belongs to; for players, tick clears the state when it no longer
         * matches.
         */
        private class_5321<class_1937> dimension;
        /**
         * Selected sources keyed by block position, replaced wholesale on each scan.
         */
        private final Map<class_2338, SelectedSource> sources = new HashMap<>();
        /**
         * Particles in flight toward the hand, each removed on arrival, blockage or expiry.
         */
        private final List<IncomingFire> incomingFire = new ArrayList<>();

        private State(class_5321<class_1937> dimension) {
            this.dimension = dimension;
        }
    }

    /**
     * A selected world source; the same object carries over between scans while its position stays
     * selected.
     */
    private static final class SelectedSource {
        private final class_2338 pos;
        private class_243 point;
        private final boolean finite;
        private FireStyle style;
        /**
         * World tick at which this source may next emit a particle.
         */
        private long nextEmissionTick;

        private SelectedSource(class_2338 pos, class_243 point, boolean finite, FireStyle style, long nextEmissionTick) {
            this.pos = pos;
            this.point = point;
            this.finite = finite;
            this.style = style;
            this.nextEmissionTick = nextEmissionTick;
        }
    }

    /**
     * Server-side copy of one flying particle; its id matches the one sent to clients.
     */
    private static final class IncomingFire {
        private final long id;
        private final FireStyle style;
        private class_243 position;
        /**
         * Ticks spent moving; it sets the speed and ends the particle at attractionLifetimeTicks.
         */
        private int age;

        private IncomingFire(long id, class_243 position, FireStyle style) {
            this.id = id;
            this.position = position;
            this.style = style;
        }
    }

    /**
     * A possible source found by a scan, sorted by squared distance before selection.
     */
    private record Candidate(class_2338 pos, class_243 point, boolean finite, double distance, FireStyle style) {
    }

    /**
     * Identifies a block across dimensions for the claim map and the draining set.
     */
    private record SourceKey(class_5321<class_1937> dimension, class_2338 position) {
    }
}
