/*
 * Tracks re-entry heat for each entity on the server, in one static map keyed by UUID. Flight code
 * calls submit with the current velocity and maximum speed, which records whether the entity is in
 * qualifying sprint flight and whether heat is latched. The end-of-tick handler then raises,
 * copies or decays each entry's intensity, applies periodic fire damage and broadcasts the visual
 * state, dropping an entry once it is cold. Grab-held targets get inherited entries that mirror
 * their carrier and, after release, stay hot while they move fast. Crash code uses the impact
 * helpers and the slam explosion, and nothing runs until register has hooked the server tick.
 */
package lorvalin.compoundv.flight;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.goldenboy.GoldenBoyNetworking;
import lorvalin.compoundv.granite.GraniteBlastConfig;
import lorvalin.compoundv.granite.GraniteBlastNetworking;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.PassiveStatEffects;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.SafeModeManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1540;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3532;

/** Server-authoritative controller for Tier II/III re-entry intensity and high-speed slam spread. */
public final class FlightAerodynamicsManager {
    /**
     * Packed RGB grey passed to the homing-impact smoke burst of a slam.
     */
    private static final int REENTRY_SMOKE_COLOR = 0x969A9E;
    /**
     * Heat damage lands once per this many ticks, and heatDamagePerPulse scales per-second damage
     * by 4/20, so each pulse deals one fifth of the per-second figure.
     */
    private static final int FIRE_DAMAGE_INTERVAL_TICKS = 4;
    /**
     * Shared by submit, which creates and updates entries, and tick, which decays and removes
     * them; it is cleared when the server stops so entries never outlive a session.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Keeps repeated register calls from adding duplicate tick and stop listeners.
     */
    private static boolean registered;

    private FlightAerodynamicsManager() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ServerTickEvents.END_SERVER_TICK.register(server -> tick());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> STATES.clear());
    }

    /**
     * For callers without tier-controlled flight: no heat latch and no forced activation.
     */
    public static void submit(class_1309 entity, boolean sprintAttackFlight, class_243 velocity,
                              double effectiveMaximumSpeed) {
        submit(entity, sprintAttackFlight, velocity, effectiveMaximumSpeed, false, false);
    }

    public static void submit(class_1309 entity, boolean sprintAttackFlight, class_243 velocity,
                              double effectiveMaximumSpeed, boolean controlledTierFlight,
                              boolean forceActivation) {
        // Client-side worlds and dead entities are skipped, so entries exist only for living
        // entities on the server.
        if (entity == null || entity.method_37908().method_8608() || !entity.method_5805()) {
            return;
        }
        if (entity instanceof class_1308) {
            // Mobs can become flight passengers through grabs, but they never generate re-entry.
            // Remove any own state without erasing inherited visual/slam state when a player
            // throws a mob.
            suppressMobReentrySource(entity);
            return;
        }
        FlightConfig config = FlightConfig.current();
        // When re-entry is disabled, or the entity has neither flight tier II nor the A-Train
        // trait, existing heat is dropped at once with a zero broadcast instead of decaying.
        if (!config.tier2ReentryEnabled || !canGenerateReentry(entity)) {
            clearReentryState(entity);
            return;
        }

        // A non-finite velocity becomes zero and a non-finite or negative maximum becomes zero, so
        // the ratio stays in 0..1; e.g. speed 3 against maximum 4 gives 0.75, speed 5 gives 1.0,
        // and maximum 0 gives 0 instead of a division by zero.
        class_243 safeVelocity = finite(velocity) ? velocity : class_243.field_1353;
        double maximum = Double.isFinite(effectiveMaximumSpeed)
                ? Math.max(0.0, effectiveMaximumSpeed) : 0.0;
        double ratio = maximum <= 1.0E-8 ? 0.0
                : class_3532.method_15350(safeVelocity.method_1033() / maximum, 0.0, 1.0);
        State state = STATES.get(entity.method_5667());
        // Only qualifying sprint flight starts an entry; an existing entry keeps being updated
        // when not sprinting, so tick can decay it.
        if (state == null && !sprintAttackFlight) {
            return;
        }
        if (state == null) {
            state = new State(entity);
            STATES.put(entity.method_5667(), state);
        }

        state.entity = entity;
        state.qualifying = sprintAttackFlight;
        state.speedRatio = ratio;
        state.controlledTierFlight = controlledTierFlight;
        boolean wasActivated = state.activated;
        if (controlledTierFlight) {
            // Controlled tier flight uses the heat latch; a staged fallback may force activation
            // while sprinting.
            state.activated = FlightMomentum.updateHeatLatch(
                    state.activated, sprintAttackFlight, ratio) || (sprintAttackFlight && forceActivation);
        }
        // Outside controlled flight, activation only goes one way: once the ratio reaches the
        // start fraction it stays set until the entry is removed, even if speed drops later.
        if (!controlledTierFlight && sprintAttackFlight
                && ratio >= config.tier2ReentryStartSpeedFraction) {
            state.activated = true;
        }
        // Logs only on the rising edge, not on every submit.
        if (!wasActivated && state.activated) {
            TheBoysMod.LOGGER.info("Flight re-entry activated for {} (speed ratio {}, staged fallback {})",
                    entity.method_5477().getString(), String.format(Locale.ROOT, "%.3f", ratio),
                    forceActivation);
        }
        // Each submit eases the direction 35% toward the new unit velocity, which smooths the
        // visual axis; a near-zero velocity leaves it unchanged, and an unset direction jumps
        // straight to the new one.
        if (safeVelocity.method_1027() > 1.0E-8) {
            class_243 next = safeVelocity.method_1029();
            state.direction = state.direction.method_1027() < 1.0E-8 ? next
                    : state.direction.method_35590(next, 0.35).method_1029();
        }

        // Targets held through the grab manager mirror the carrier's state, so they travel inside
        // the same re-entry and can detonate if the whole body crashes.
        long now = entity.method_37908().method_8510();
        for (class_1309 carried : GrabOwnershipManager.targetsHeldBy(entity)) {
            // Dead targets and targets in another world are skipped.
            if (carried == null || !carried.method_5805() || carried.method_37908() != entity.method_37908()) {
                continue;
            }
            // Entries made here are marked inherited, so suppressMobReentrySource and
            // finishThrownReentry treat them as borrowed heat rather than the target's own flight.
            State carriedState = STATES.computeIfAbsent(carried.method_5667(), ignored -> new State(carried));
            carriedState.entity = carried;
            carriedState.inherited = true;
            carriedState.inheritedFrom = entity.method_5667();
            carriedState.carriedUntil = now + 2L; // Short grace window for a one-tick handoff.
            // Minimum speed for ballistic heat after release: a quarter of the carrier's maximum,
            // never below 0.65; e.g. maximum 4 gives 1.0 and maximum 2 gives 0.65.
            carriedState.ballisticMinimumSpeed = Math.max(0.65, maximum * 0.25);
            // Carry the current heat over; once released, ballistic cooling in tick() takes over.
            carriedState.intensity = state.intensity;
            carriedState.activated = state.activated;
            if (safeVelocity.method_1027() > 1.0E-8) {
                carriedState.direction = state.direction;
            }
        }
    }

    /**
     * Removes the entry outright; if it was visibly hot, clients are sent intensity zero so the
     * visuals stop instead of lingering.
     */
    private static void clearReentryState(class_1309 entity) {
        State state = STATES.remove(entity.method_5667());
        if (state != null && state.intensity > 0.0f) {
            FlightAerodynamicsNetworking.broadcast(
                    entity, 0.0f, state.direction, isATrainReentrySource(entity));
        }
    }

    /**
     * Server only; clearing the entry means a new flight starts from cold.
     */
    public static void resetForTakeoff(class_1309 entity) {
        if (entity != null && !entity.method_37908().method_8608()) {
            clearReentryState(entity);
        }
    }

    public static double impactFactor(double speed, double effectiveMaximumSpeed) {
        // Returns zero below the configured minimum speed fraction, then grows by the configured
        // exponent.
        FlightConfig config = FlightConfig.current();
        if (!Double.isFinite(speed) || !Double.isFinite(effectiveMaximumSpeed)
                || effectiveMaximumSpeed <= 0.0) {
            return 0.0;
        }
        // E.g. speed 0.8 with maximum 1.0, minimum fraction 0.5 and exponent 2: ratio 0.8,
        // normalized 0.3 / 0.5 = 0.6, factor 0.36. At or below the minimum fraction the factor is
        // 0, and at full speed it is 1.
        double ratio = class_3532.method_15350(speed / effectiveMaximumSpeed, 0.0, 1.0);
        double minimum = config.tier2EntityImpactMinimumSpeedFraction;
        double normalized = class_3532.method_15350(
                (ratio - minimum) / Math.max(1.0E-6, 1.0 - minimum), 0.0, 1.0);
        return Math.pow(normalized, config.tier2EntityImpactDamageExponent);
    }

    /**
     * Damage is the speed factor times a value that ramps from the configured minimum to the
     * maximum damage across the distance window; any speed at or below the impact threshold gives
     * 0.
     */
    public static double entityImpactDamage(double speed, double effectiveMaximumSpeed,
                                            double uninterruptedFlightDistance) {
        FlightConfig config = FlightConfig.current();
        double speedFactor = impactFactor(speed, effectiveMaximumSpeed);
        if (speedFactor <= 0.0) {
            return 0.0;
        }
        double start = config.tier2EntityImpactDamageRampStartDistance;
        double span = Math.max(1.0E-6, config.tier2EntityImpactFullDamageDistance - start);
        double distanceRatio = class_3532.method_15350(
                (uninterruptedFlightDistance - start) / span, 0.0, 1.0);
        double distanceFactor = Math.pow(distanceRatio, config.tier2EntityImpactDistanceExponent);
        double minimum = config.tier2EntityImpactMinimumDamage;
        double maximum = config.tier2EntityImpactMaximumDamage;
        // E.g. ramp from 10 to 30 blocks with 20 flown, distance exponent 1, damage 4 to 12: 4 + 8
        // × 0.5 = 8, times a speed factor of 0.36 gives 2.88. Before the ramp starts, only the
        // minimum damage is scaled.
        return speedFactor * (minimum + (maximum - minimum) * distanceFactor);
    }

    /**
     * Requires both the latch and intensity above 0.001, so an entry that is still decaying near
     * zero does not count as active.
     */
    public static boolean isReentryActive(class_1309 entity) {
        State state = entity == null ? null : STATES.get(entity.method_5667());
        return state != null && state.activated && state.intensity > 0.001f;
    }

    /**
     * Distinguishes an active sprint re-entry from ordinary re-entry that is not currently
     * qualifying as sprint flight.
     */
    public static boolean isSprintReentryActive(class_1309 entity) {
        State state = entity == null ? null : STATES.get(entity.method_5667());
        return state != null && state.qualifying && state.activated && state.intensity > 0.001f;
    }

    /**
     * Zero for null or untracked entities.
     */
    public static float intensity(class_1309 entity) {
        State state = entity == null ? null : STATES.get(entity.method_5667());
        return state == null ? 0.0f : state.intensity;
    }

    /**
     * Starts a thrown target's own heat, not tied to any carrier. With inheritedFrom null, tick
     * never treats it as carried, so it stays minimally hot while fast enough and otherwise
     * decays. Heat is clamped to 0..1, and heat of zero or less does nothing.
     */
    public static void beginThrownReentry(class_1309 target, float heat, class_243 velocity) {
        if (target.method_37908().method_8608() || heat <= 0.0f) {
            return;
        }
        State state = STATES.computeIfAbsent(target.method_5667(), ignored -> new State(target));
        state.entity = target;
        state.inherited = true;
        state.inheritedFrom = null;
        state.carriedUntil = 0L;
        state.qualifying = false;
        state.activated = true;
        state.intensity = class_3532.method_15363(heat, 0.0f, 1.0f);
        // Keeps the previous direction when the velocity is unusable.
        state.direction = finite(velocity) && velocity.method_1027() > 1.0E-8
                ? velocity.method_1029() : state.direction;
        FlightAerodynamicsNetworking.broadcast(target, state.intensity, state.direction);
    }

    /**
     * Only inherited entries are cleared, so heat from the entity's own flight survives.
     */
    public static void finishThrownReentry(class_1309 target) {
        State state = STATES.get(target.method_5667());
        if (state != null && state.inherited) {
            clearReentryState(target);
        }
    }

    /** A high-speed surface crash liberates terrain and converts the just-captured heat into blast force. */
    public static void createReentrySlamExplosion(class_1309 source, class_243 center, float capturedIntensity) {
        // Needs a server world; intensity below the configured minimum, or non-positive explosion
        // power, produces no effect at all.
        if (source == null || center == null || !(source.method_37908() instanceof class_3218 world)) {
            return;
        }
        FlightConfig config = FlightConfig.current();
        float intensity = class_3532.method_15363(capturedIntensity, 0.0f, 1.0f);
        if (intensity < config.tier2ReentrySlamMinimumIntensity
                || config.tier2ReentrySlamExplosionPower <= 0.0) {
            return;
        }

        // The blast and visuals sit 0.15 above the impact point.
        class_243 explosionCenter = center.method_1031(0.0, 0.15, 0.0);
        // The visual shockwave is sent before the block-modification check; only the
        // destructive explosion is skipped where blocks may not be modified.
        long visualSeed = world.field_9229.method_43055();
        GoldenBoyNetworking.broadcastBlastImpact(world, explosionCenter, visualSeed);
        // Both visual packets come from one random seed; the XOR gives the smoke burst a different
        // but derived seed.
        GraniteBlastNetworking.broadcastHomingImpact(world, explosionCenter, REENTRY_SMOKE_COLOR,
                GraniteBlastConfig.current().homingImpactParticleCount,
                visualSeed ^ 0x6A09E667F3BCC909L);
        if (!SafeModeManager.canModifyBlocks(source)) {
            return;
        }
        // Power scales from 55% of the configured value at intensity 0 to 100% at intensity 1;
        // e.g. config 4 at intensity 0.5 gives 4 × 0.775 = 3.1.
        float power = (float) (config.tier2ReentrySlamExplosionPower * (0.55 + intensity * 0.45));
        // Runs before the explosion, so the surface blocks it picks are taken while they are still
        // intact.
        launchSlamDebris(source, world, center, intensity);
        // The explosion names the source entity as its cause and is created with fire.
        world.method_8537(source, explosionCenter.field_1352, explosionCenter.field_1351,
                explosionCenter.field_1350, power, true,
                class_1937.class_7867.field_40891);
        // Players within 56 blocks feel a shake of strength 1.4 to 3.0 and a duration of 18 to 30
        // ticks, both scaled by intensity.
        ScreenShakeNetworking.broadcast(world, center, 56.0, 1.4f + intensity * 1.6f,
                18 + Math.round(intensity * 12.0f), null);
    }

    /**
     * Lifts a few ordinary terrain blocks before the real explosion. Falling-block conversion and
     * gravity make the impact carry bounded debris without a custom terrain physics simulation.
     */
    private static void launchSlamDebris(class_1309 source, class_3218 world,
                                         class_243 center, float intensity) {
        // At intensity 0 the radius is 2.5 with at most 12 blocks; at 1 it is 6.5 with at most 36.
        // A square of columns is scanned and then filtered to the circle.
        double radius = 2.5 + intensity * 4.0;
        int maximum = 12 + Math.round(intensity * 24.0f);
        int lifted = 0;
        int minX = class_3532.method_15357(center.field_1352 - radius);
        int maxX = class_3532.method_15357(center.field_1352 + radius);
        int minZ = class_3532.method_15357(center.field_1350 - radius);
        int maxZ = class_3532.method_15357(center.field_1350 + radius);
        // Both loops stop as soon as the cap is reached, so columns with lower x fill first.
        for (int x = minX; x <= maxX && lifted < maximum; x++) {
            for (int z = minZ; z <= maxZ && lifted < maximum; z++) {
                double dx = x + 0.5 - center.field_1352;
                double dz = z + 0.5 - center.field_1350;
                double distance = Math.sqrt(dx * dx + dz * dz);
                // The centre column (within 0.75) and columns beyond the radius are skipped. Each
                // remaining column is kept with probability 0.48 + 0.30 × intensity, e.g. 78% at
                // full intensity.
                if (distance < 0.75 || distance > radius
                        || world.field_9229.method_43058() > 0.48 + intensity * 0.30) {
                    continue;
                }
                class_2338 surface = reentryDebrisSurface(source, world, x, z,
                        class_3532.method_15357(center.field_1351));
                if (surface == null) {
                    continue;
                }
                class_2680 state = world.method_8320(surface);
                // The surface block becomes a falling-block entity carrying that block state.
                class_1540 falling = class_1540.method_40005(world, surface, state);
                // Lifted debris drops no item and is set to hurt nothing.
                falling.field_7193 = false;
                falling.method_6965(0.0f, 0);
                // dx and dz times inverse form a unit outward vector; the distance here is at
                // least 0.75, so the 0.001 floor only guards the division.
                double inverse = 1.0 / Math.max(0.001, distance);
                // Across intensity 0..1 plus random spread, radial speed is 0.38 to 1.32 and
                // vertical speed 0.62 to 1.90 blocks per tick.
                double radialSpeed = 0.38 + intensity * 0.72 + world.field_9229.method_43058() * 0.22;
                double verticalSpeed = 0.62 + intensity * 0.90 + world.field_9229.method_43058() * 0.38;
                falling.method_18800(dx * inverse * radialSpeed, verticalSpeed,
                        dz * inverse * radialSpeed);
                // Flags the velocity as changed so the launch reaches clients.
                falling.field_6037 = true;
                lifted++;
            }
        }
    }

    private static class_2338 reentryDebrisSurface(class_1309 source, class_3218 world,
                                                   int x, int z, int centerY) {
        // The scan runs from one block above the impact height down to four below, never below the
        // world's bottom.
        int minimumY = Math.max(world.method_31607(), centerY - 4);
        for (int y = centerY + 1; y >= minimumY; y--) {
            class_2338 pos = new class_2338(x, y, z);
            // Skips positions outside the world border, positions with block entities, and
            // positions a player source may not modify.
            if (!world.method_8621().method_11952(pos)
                    || world.method_8321(pos) != null
                    || (source instanceof class_3222 player && !world.method_8505(player, pos))) {
                continue;
            }
            class_2680 state = world.method_8320(pos);
            float hardness = state.method_26214(world, pos);
            // Rejects air, blocks holding fluid, blocks in the tag, unbreakable blocks (negative
            // hardness), blocks harder than the configured cap, and blocks without collision.
            if (state.method_26215() || !state.method_26227().method_15769()
                    || state.method_26164(class_3481.field_15503)
                    || hardness < 0.0f
                    || hardness > FlightConfig.current().tier2MaximumBlockHardness
                    || state.method_26220(world, pos).method_1110()) {
                continue;
            }
            class_2338 above = pos.method_10084();
            // Returns a block only if the space above it has no collision, which makes it the
            // highest solid candidate; null when no block qualifies.
            if (world.method_8320(above).method_26220(world, above).method_1110()) {
                return pos.method_10062();
            }
        }
        return null;
    }

    /**
     * Walks every entry once per server tick through an iterator, so entries can be removed during
     * the loop.
     */
    private static void tick() {
        FlightConfig config = FlightConfig.current();
        Iterator<State> iterator = STATES.values().iterator();
        while (iterator.hasNext()) {
            State state = iterator.next();
            class_1309 entity = state.entity;
            // Entries for removed entities or client worlds are dropped without any broadcast.
            if (entity == null || entity.method_31481() || entity.method_37908().method_8608()) {
                iterator.remove();
                continue;
            }
            long now = entity.method_37908().method_8510();
            if (!state.qualifying && !state.inherited && state.controlledTierFlight) {
                // A controlled tier flight that stops qualifying drops its latch so the heat decays.
                state.activated = false;
            }
            // Heat builds only for non-mobs that are still qualifying and activated, are still
            // allowed to generate re-entry, and only while the config enables it.
            boolean heating = !(entity instanceof class_1308)
                    && config.tier2ReentryEnabled && state.qualifying
                    && state.activated && canGenerateReentry(entity);
            State inheritedSource = state.inheritedFrom == null ? null
                    : STATES.get(state.inheritedFrom);
            // A target counts as carried only while its carrier's entry exists, the two-tick grace
            // has not passed, and the grab manager still names that carrier as holder. A released
            // target falls through to ballistic or decay.
            boolean carried = !heating && state.inherited && now <= state.carriedUntil
                    && inheritedSource != null && inheritedSource.entity != null
                    && GrabOwnershipManager.holderOf(entity).map(state.inheritedFrom::equals)
                    .orElse(false);
            class_243 actualVelocity = entity.method_18798();
            // Ballistic means a released inherited entry that was activated and hot and is moving
            // at least ballisticMinimumSpeed; comparing squared values avoids a square root.
            boolean ballistic = !heating && state.inherited && state.activated
                    && state.intensity > 0.0f && !carried
                    && actualVelocity.method_1027() >= state.ballisticMinimumSpeed
                    * state.ballisticMinimumSpeed;
            // Uses the entity's actual velocity, eased 42%, because carried and thrown targets do
            // not submit their own.
            if ((carried || ballistic) && actualVelocity.method_1027() > 1.0E-8) {
                class_243 next = actualVelocity.method_1029();
                state.direction = state.direction.method_1027() < 1.0E-8 ? next
                        : state.direction.method_35590(next, 0.42).method_1029();
            }
            float previous = state.intensity;
            if (heating) {
                // E.g. 40 buildup ticks add 0.025 per tick, taking heat from cold to full in 40
                // ticks; decay works the same way, and tick counts below 1 are treated as 1.
                state.intensity = Math.min(1.0f, state.intensity
                        + 1.0f / Math.max(1, config.tier2ReentryBuildupTicks));
            } else if (carried) {
                // Copies the carrier's heat, which may or may not already have been updated this
                // tick, depending on map iteration order.
                state.intensity = inheritedSource.intensity;
            } else if (ballistic) {
                // A released target stays minimally hot while it moves fast enough.
                state.intensity = Math.max(state.intensity, 0.01f);
            } else {
                state.intensity = Math.max(0.0f, state.intensity
                        - 1.0f / Math.max(1, config.tier2ReentryDecayTicks));
            }

            // Adding the entity id staggers the pulses across entities, while each one is still
            // hit every 4 ticks.
            if (heating && Math.floorMod(now + entity.method_5628(), FIRE_DAMAGE_INTERVAL_TICKS) == 0L) {
                applyHeatDamage(entity, state.intensity, config);
            }
            // Ballistic heat uses the same curve but hits only this entity, not targets it holds.
            if (ballistic && Math.floorMod(now + entity.method_5628(), FIRE_DAMAGE_INTERVAL_TICKS) == 0L) {
                float ballisticDamage = (float) heatDamagePerPulse(
                        state.intensity, config.tier2ReentryDamageStartIntensity,
                        config.tier2ReentryMaximumFireDamagePerSecond);
                if (ballisticDamage > 0.0f) {
                    applyFireDamage(entity, ballisticDamage);
                }
            }

            // Broadcasts at once when heat appears or reaches zero, and otherwise every 5 ticks,
            // so the final zero is always sent.
            boolean edge = previous <= 0.0f && state.intensity > 0.0f
                    || previous > 0.0f && state.intensity <= 0.0f;
            if (edge || now >= state.nextBroadcastTick) {
                FlightAerodynamicsNetworking.broadcast(entity, state.intensity, state.direction,
                        isATrainReentrySource(entity));
                state.nextBroadcastTick = now + 5L;
            }
            // Removed only once cold and no branch keeps it alive; the zero edge has just been
            // broadcast, so clients see the heat end.
            if (state.intensity <= 0.0f && !heating && !carried && !ballistic) {
                iterator.remove();
            }
        }
    }

    /**
     * Drops only a mob's own entry; inherited entries from being carried or thrown stay so their
     * visuals and slam heat survive.
     */
    private static void suppressMobReentrySource(class_1309 entity) {
        State state = STATES.get(entity.method_5667());
        if (state == null || state.inherited) {
            return;
        }
        STATES.remove(entity.method_5667());
        if (state.intensity > 0.0f) {
            FlightAerodynamicsNetworking.broadcast(
                    entity, 0.0f, state.direction, isATrainReentrySource(entity));
        }
    }

    /**
     * Targets the flyer holds take the same pulse as the flyer.
     */
    private static void applyHeatDamage(class_1309 flyer, float intensity, FlightConfig config) {
        float damage = (float) heatDamagePerPulse(intensity,
                config.tier2ReentryDamageStartIntensity,
                config.tier2ReentryMaximumFireDamagePerSecond);
        if (damage <= 0.0f) {
            return;
        }
        applyFireDamage(flyer, damage);
        for (class_1309 carried : GrabOwnershipManager.targetsHeldBy(flyer)) {
            if (carried != null && carried.method_5805() && carried.method_37908() == flyer.method_37908()) {
                applyFireDamage(carried, damage);
            }
        }
    }

    /**
     * Quadratic ramp from the start intensity up to 1: e.g. intensity 0.75, start 0.5, maximum 8
     * per second gives progress 0.5, then 0.25 × 8 = 2 per second. The start is clamped to 0..0.99
     * so the divisor stays positive, and non-finite inputs or a non-positive maximum give 0.
     */
    static double heatDamage(double intensity, double startIntensity, double maximumDamagePerSecond) {
        if (!Double.isFinite(intensity) || !Double.isFinite(startIntensity)
                || !Double.isFinite(maximumDamagePerSecond) || maximumDamagePerSecond <= 0.0) {
            return 0.0;
        }
        double start = class_3532.method_15350(startIntensity, 0.0, 0.99);
        double progress = class_3532.method_15350((intensity - start) / Math.max(1.0E-6, 1.0 - start), 0.0, 1.0);
        return maximumDamagePerSecond * progress * progress;
    }

    static double heatDamagePerPulse(double intensity, double startIntensity,
                                     double maximumDamagePerSecond) {
        // Converts to one 4-tick pulse, so 2 per second becomes 0.4 per pulse.
        return heatDamage(intensity, startIntensity, maximumDamagePerSecond)
                * FIRE_DAMAGE_INTERVAL_TICKS / 20.0;
    }

    private static void applyFireDamage(class_1309 entity, float damage) {
        // Fire immunity, the fire resistance effect or the fire-immunity passive each block the
        // damage.
        if (!entity.method_5753()
                && !entity.method_6059(class_1294.field_5918)
                && !PassiveAccess.hasRuntime(entity, PassiveRegistry.FIRE_IMMUNITY)) {
            // Resetting the hurt cooldown lets every pulse land instead of being absorbed by
            // damage immunity from the previous hit.
            entity.field_6008 = 0;
            entity.method_5643(entity.method_48923().method_48813(), damage);
            return;
        }
        // Fire-immune entities are only extinguished.
        entity.method_5646();
    }

    private static boolean canGenerateReentry(class_1309 entity) {
        // Flight tier II or higher, or the A-Train re-entry trait; what triggers re-entry is
        // decided by the caller and propagated through State.
        return PassiveStatEffects.effectiveFlightTier(entity) >= 2
                || EmpoweredPowerModifiers.hasTrait(entity, EmpoweredPowerModifiers.Trait.A_TRAIN_REENTRY);
    }

    /**
     * Only the trait, not the flight tier, sets the A-Train trail flag in broadcasts.
     */
    private static boolean isATrainReentrySource(class_1309 entity) {
        return EmpoweredPowerModifiers.hasTrait(
                entity, EmpoweredPowerModifiers.Trait.A_TRAIN_REENTRY);
    }

    /**
     * Null counts as not finite.
     */
    private static boolean finite(class_243 value) {
        return value != null && Double.isFinite(value.field_1352)
                && Double.isFinite(value.field_1351) && Double.isFinite(value.field_1350);
    }

    /**
     * Per-entity entry: latest flight input from submit plus the heat and carry bookkeeping that
     * tick advances.
     */
    private static final class State {
        private class_1309 entity;
        /**
         * Unit travel direction, zero until the first movement; sent as the visual axis.
         */
        private class_243 direction = class_243.field_1353;
        private float intensity;
        private double speedRatio;
        /**
         * Whether the latest submit reported sprint-attack flight.
         */
        private boolean qualifying;
        /**
         * Heat latch; heat builds only while it is set.
         */
        private boolean activated;
        private boolean controlledTierFlight;
        /**
         * Set for entries created by carrying or throwing rather than by the entity's own flight.
         */
        private boolean inherited;
        /**
         * UUID of the carrier whose heat is mirrored; null for thrown targets.
         */
        private java.util.UUID inheritedFrom;
        /**
         * World tick up to which carrying still counts.
         */
        private long carriedUntil;
        private double ballisticMinimumSpeed = 0.65;
        /**
         * World tick of the next periodic broadcast; starting at 0 makes the first tick broadcast.
         */
        private long nextBroadcastTick;

        private State(class_1309 entity) {
            this.entity = entity;
        }
    }
}
