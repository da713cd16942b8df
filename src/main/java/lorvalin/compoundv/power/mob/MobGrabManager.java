/*
 * Runs mob grabs as a per-mob state machine held in static maps keyed by the mob's UUID. ACTIVE
 * stores one Session per mob, and COOLDOWNS and NEXT_ATTEMPT store world times before which no new
 * grab may start. Each call to tick either advances an existing Session through APPROACH, CARRY
 * and AIM, or passes range, energy and cooldown checks, picks a Plan at random and opens a new
 * Session. Grabbed entities are claimed through GrabOwnershipManager and held through
 * CopiedStrengthAbilityMechanics, while grabbed blocks go through GrabbedBlockManager. Every exit
 * (release, abort, forcedRelease, cleanup) removes the Session, and all but cleanup then set a
 * cooldown.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.power.ability.AbilityRequirementRegistry;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.strength.CopiedStrengthAbilityMechanics;
import lorvalin.compoundv.strength.GrabTier;
import lorvalin.compoundv.strength.GrabbedBlockManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/**
 * Runs the grab cycle (approach, carry, aim, release) for mobs with copied
 * grab powers. While a cycle is active the manager owns the mob's action and
 * aim, and its movement once flight or carrying is involved.
 */
public final class MobGrabManager {
    /**
     * Stage timeouts in ticks, compared against Session.stageAge, which resets to 0 at each stage
     * change. The approach gives up after 100 ticks, the ascent moves on to aiming after 120, and
     * aiming throws anyway after 14.
     */
    private static final int APPROACH_TIMEOUT_TICKS = 100;
    private static final int ASCENT_TIMEOUT_TICKS = 120;
    private static final int AIM_TIMEOUT_TICKS = 14;
    /**
     * Cooldowns set by release: 110 ticks after throwing an entity and 150 after throwing a block.
     * The abort paths pass their own shorter values, from 30 to 50.
     */
    private static final int ENTITY_COOLDOWN_TICKS = 110;
    private static final int BLOCK_COOLDOWN_TICKS = 150;
    /**
     * Distances in blocks: a grab starts only with the combat target within 30, grab reach is
     * capped at 3, and a block grab is tried only for targets 5 to 24 away.
     */
    private static final double MAX_STRATEGY_START_RANGE = 30.0;
    private static final double STRICT_GRAB_REACH = 3.0;
    private static final double BLOCK_GRAB_MIN_TARGET_RANGE = 5.0;
    private static final double BLOCK_GRAB_MAX_TARGET_RANGE = 24.0;
    /**
     * JETSTREAK carry heights and the least rise it must reach before aiming. The gains are capped
     * by the rise the world allows (see minimumCarryGain). The energy values gate starting a grab
     * (10) and the moment of capture (4).
     */
    private static final double JETSTREAK_ABDUCTION_RISE = 32.0;
    private static final double JETSTREAK_SKYWARD_RISE = 28.0;
    private static final double JETSTREAK_MINIMUM_ABDUCTION_GAIN = 26.0;
    private static final double JETSTREAK_MINIMUM_SKYWARD_GAIN = 22.0;
    private static final double JETSTREAK_MINIMUM_CARRY_ENERGY = 10.0;
    private static final double JETSTREAK_MINIMUM_ASCENT_ENERGY = 4.0;

    /**
     * At most one Session per mob UUID. The maps are static, so entries persist between calls
     * until release, abort, forcedRelease or cleanup removes them.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Long> NEXT_ATTEMPT = new HashMap<>();

    private MobGrabManager() {
    }

    /** @return true when this manager owns the mob this tick. */
    public static boolean tick(class_1308 mob, Power power, MobAbilityRuntime abilityRuntime) {
        // Only server worlds run grabs; anywhere else the manager never claims the mob.
        if (mob == null || !(mob.method_37908() instanceof class_3218 world)) {
            return false;
        }
        Session current = ACTIVE.get(mob.method_5667());
        // A null tier means the power cannot grab. HUGHIE also counts as tierless until its grab
        // requirement is unlocked.
        GrabTier tier = tierFor(power);
        if (same(power, ModPowers.HUGHIE)
                && !AbilityRequirementRegistry.isUnlocked(mob, AbilityRequirementRegistry.HUGHIE_GRAB)) {
            tier = null;
        }
        // A running session continues without rechecking blocksGrab, cooldowns or range. Only
        // losing the tier ends it here, through cleanup, which also clears cooldowns.
        if (current != null) {
            if (tier == null) {
                cleanup(mob);
                return false;
            }
            return tickActive(mob, current);
        }
        if (tier == null || blocksGrab(power, abilityRuntime)) {
            return false;
        }

        long now = world.method_8510();
        if (now < COOLDOWNS.getOrDefault(mob.method_5667(), 0L)
                || now < NEXT_ATTEMPT.getOrDefault(mob.method_5667(), 0L)) {
            return false;
        }

        // Throttle attempts so the mob does not rescan every tick.
        NEXT_ATTEMPT.put(mob.method_5667(), now + 10L);
        // NEXT_ATTEMPT is written before the target and range checks, so a rejected attempt also
        // waits 10 ticks.
        class_1309 target = mob.method_5968();
        if (!validCombatTarget(mob, target) || mob.method_5739(target) > MAX_STRATEGY_START_RANGE) {
            return false;
        }
        // Computed once here and stored in the Session as usesFlight, so the choice of flight or
        // ground movement is fixed for the whole grab.
        boolean flightReady = MobFlightController.canSteerGrabManeuver(mob);
        // Jetstreak only starts a grab when it can steer in flight and has
        // enough energy left to carry the captive.
        if (same(power, ModPowers.JETSTREAK)
                && (!flightReady || !hasJetstreakCarryReserve(mob))) {
            return false;
        }
        // An airborne mob that cannot steer a grab maneuver is left to its
        // current flight instead.
        if (MobFlightController.isAerial(mob) && !flightReady) {
            return false;
        }

        // If a block grab fails, the plan falls back to a throw of the combat target: ABDUCT_DROP
        // when flight-ready, otherwise THROW_WALL.
        Plan plan = choosePlan(mob, power, tier, flightReady);
        if (plan == Plan.BLOCK_PROJECTILE) {
            if (beginBlockGrab(mob, target, tier, flightReady)) {
                return true;
            }
            plan = flightReady ? Plan.ABDUCT_DROP : Plan.THROW_WALL;
        }

        // The entity the mob closes in on and captures. It differs from the combat target only
        // when ENTITY_PROJECTILE finds a second entity to throw.
        class_1309 acquisitionTarget = target;
        if (plan == Plan.ENTITY_PROJECTILE) {
            class_1309 projectile = findThrowableEntity(mob, target, tier);
            if (projectile != null) {
                acquisitionTarget = projectile;
            } else {
                // No second entity to throw; grab the target itself instead.
                plan = flightReady ? Plan.ABDUCT_DROP : Plan.THROW_SKYWARD;
            }
        }
        // The new session's first approach step runs in this same call with stageAge 0. If that
        // step aborts, the session is already gone and false is returned.
        Session created = new Session(power, target, acquisitionTarget, tier, plan, flightReady);
        ACTIVE.put(mob.method_5667(), created);
        return tickApproach(mob, created);
    }

    /**
     * True from session creation until any exit path removes the Session, so aim is owned for the
     * same span.
     */
    public static boolean ownsAction(class_1308 mob) {
        return mob != null && ACTIVE.containsKey(mob.method_5667());
    }

    public static boolean ownsAim(class_1308 mob) {
        return ownsAction(mob);
    }

    /**
     * During a ground approach the mob keeps its own movement, since it walks there by navigation.
     * Flight sessions, and any session past APPROACH, own movement.
     */
    public static boolean ownsMovement(class_1308 mob) {
        Session session = mob == null ? null : ACTIVE.get(mob.method_5667());
        return session != null && (session.usesFlight || session.stage != Stage.APPROACH);
    }

    /** @return true only while a flight-backed grab owns this mob's directional input. */
    public static boolean ownsFlightManeuver(class_1308 mob) {
        Session session = mob == null ? null : ACTIVE.get(mob.method_5667());
        return session != null && session.usesFlight;
    }

    /** Releases anything held and clears all grab state for this mob. */
    public static void cleanup(class_1308 mob) {
        if (mob == null) {
            return;
        }
        Session session = ACTIVE.remove(mob.method_5667());
        if (session != null && session.captive != null) {
            GrabOwnershipManager.release(mob, session.captive.method_5667());
            CopiedStrengthAbilityMechanics.restoreTarget(session.captive, session.originalNoGravity, true);
        }
        GrabbedBlockManager.release(mob);
        NEXT_ATTEMPT.remove(mob.method_5667());
        COOLDOWNS.remove(mob.method_5667());
    }

    /**
     * Counters advance before dispatch, so the first tickActive call after creation sees stageAge
     * 1.
     */
    private static boolean tickActive(class_1308 mob, Session session) {
        session.age++;
        session.stageAge++;
        return switch (session.stage) {
            case APPROACH -> tickApproach(mob, session);
            case CARRY -> tickCarry(mob, session);
            case AIM -> tickAimAndRelease(mob, session);
        };
    }

    /**
     * Both targets are rechecked every tick because either may die, leave the world or stop
     * qualifying for this tier while the mob closes in.
     */
    private static boolean tickApproach(class_1308 mob, Session session) {
        class_1309 target = session.acquisitionTarget;
        if (!validCombatTarget(mob, session.combatTarget) || !validCombatTarget(mob, target)
                || !CopiedStrengthAbilityMechanics.validTarget(mob, target, session.tier)) {
            abort(mob, 30);
            return false;
        }
        MobPowerCaster caster = new MobPowerCaster(mob, target);
        // Keeps the mob's aim on the acquisition target, so the crosshair test in
        // strictGrabContact can succeed.
        caster.trackLockedTarget(8.0);
        // Exact crosshair contact is required before the target is captured.
        if (strictGrabContact(mob, target, session.tier)) {
            return captureEntity(mob, session, target);
        }
        // Give up when the approach takes too long or the target gets too far away.
        if (session.stageAge >= APPROACH_TIMEOUT_TICKS
                || mob.method_5739(target) > 38.0) {
            abort(mob, 40);
            return false;
        }
        if (session.usesFlight) {
            class_243 point = approachPoint(mob, target);
            // Eye-to-eye distance selects the speed ratio: 4 blocks gives 0.34, 10 gives 0.52, and
            // 20 gives 0.72.
            double distance = mob.method_33571().method_1022(target.method_33571());
            // Slow down as the mob closes in on the target.
            double speedRatio = distance < 6.0 ? 0.34 : distance < 12.0 ? 0.52 : 0.72;
            if (!MobFlightController.steerGrabManeuver(mob, target, point, false, speedRatio)) {
                // The maneuver cannot be steered; retry after a short cooldown.
                abort(mob, 50);
                return false;
            }
        } else {
            // The ground approach uses the mob's navigation at speed 1.15 and has no waypoint of
            // its own.
            mob.method_5942().method_6335(target, 1.15);
        }
        return true;
    }

    /**
     * Reached only from tickApproach after crosshair contact. A failed claim or reserve check
     * aborts the whole session.
     */
    private static boolean captureEntity(class_1308 mob, Session session, class_1309 target) {
        if (isJetstreak(session) && session.usesFlight && !hasJetstreakAscentReserve(mob)) {
            // Too little energy left to carry the captive upward.
            abort(mob, 30);
            return false;
        }

        // The target's flag is recorded before the hold changes it, so restoreTarget or
        // throwTarget can later put the original value back.
        session.originalNoGravity = target.method_5740();
        session.captive = target;
        // The claim registers forcedRelease as the callback for losing the captive. captive is set
        // first and cleared on failure, so abort does not restore a target this mob never held.
        if (!GrabOwnershipManager.claim(mob, target, MobGrabManager.class, () -> forcedRelease(mob))) {
            // Another grabber already owns this target.
            session.captive = null;
            abort(mob, 40);
            return false;
        }
        // Stops the navigation path the ground approach set, before the carry takes over movement.
        mob.method_5942().method_6340();
        CopiedStrengthAbilityMechanics.holdTarget(mob, target);
        beginCarry(mob, session);
        return true;
    }

    /**
     * Example: a JETSTREAK ABDUCT_DROP at Y 300, with a world top of 320 and a mob 1.95 tall,
     * gives maximumY 320 - max(3, 2.95) = 317. The destination is min(317, 332) = 317, the
     * available rise is 17, and the required gain becomes min(26, 17) = 17.
     */
    private static void beginCarry(class_1308 mob, Session session) {
        session.stage = Stage.CARRY;
        session.stageAge = 0;
        session.carryStartY = mob.method_23318();
        session.approachDirection = horizontalDirection(mob, session.combatTarget);
        // The LASER_EYES power (tested by isHomelander) gets taller carries than other powers in
        // three plans. Without flight, requestedHeight is ignored and the destination stays at the
        // current Y.
        double requestedHeight = switch (session.plan) {
            case ABDUCT_DROP -> isJetstreak(session) ? JETSTREAK_ABDUCTION_RISE
                    : isHomelander(session) ? 26.0 : 16.0;
            case THROW_SKYWARD -> isJetstreak(session) && session.captive == session.combatTarget
                    ? JETSTREAK_SKYWARD_RISE : 7.0;
            case THROW_WALL -> isHomelander(session) ? 12.0 : 8.0;
            case BLOCK_PROJECTILE, ENTITY_PROJECTILE -> isHomelander(session) ? 10.0 : 6.0;
        };
        // Keep the carry destination below the world's top with room for the mob.
        double maximumY = mob.method_37908().method_31600()
                - Math.max(3.0, mob.method_17682() + 1.0);
        double destinationY = Math.min(maximumY,
                mob.method_23318() + (session.usesFlight ? requestedHeight : 0.0));
        double availableRise = Math.max(0.0, destinationY - mob.method_23318());
        session.minimumCarryGain = minimumCarryGain(session, availableRise);
        // Only ABDUCT_DROP drifts, 4 blocks horizontally toward where the combat target stood at
        // capture. The other plans rise straight up.
        class_243 drift = session.plan == Plan.ABDUCT_DROP
                ? session.approachDirection.method_1021(4.0) : class_243.field_1353;
        session.carryDestination = mob.method_19538().method_1031(drift.field_1352,
                destinationY - mob.method_23318(), drift.field_1350);
    }

    /**
     * Each tick re-asserts the hold, then either steers the ascent or, without flight, simply
     * waits 8 ticks before aiming.
     */
    private static boolean tickCarry(class_1308 mob, Session session) {
        if (!heldObjectIsLive(mob, session) || !validCombatTarget(mob, session.combatTarget)) {
            abort(mob, 40);
            return false;
        }
        updateHeldObject(mob, session);
        if (session.usesFlight && session.carryDestination != null) {
            new MobPowerCaster(mob, session.combatTarget).trackLockedTarget(8.0);
            if (!MobFlightController.steerGrabManeuver(mob, session.combatTarget,
                    session.carryDestination, true, 0.72)) {
                // The ascent cannot continue; throw from the current height.
                transitionToAim(mob, session);
                return true;
            }
            double carried = mob.method_23318() - session.carryStartY;
            boolean reachedDestination = mob.method_19538().method_1022(session.carryDestination) <= 1.6;
            // Both conditions must hold unless the 120-tick timeout fires. The 1.0E-4 slack lets a
            // rise that lands exactly on the required gain pass despite floating-point error.
            boolean enoughAltitude = carried + 1.0E-4 >= session.minimumCarryGain;
            if ((reachedDestination && enoughAltitude) || session.stageAge >= ASCENT_TIMEOUT_TICKS) {
                transitionToAim(mob, session);
            }
        } else if (session.stageAge >= 8) {
            transitionToAim(mob, session);
        }
        return true;
    }

    /**
     * Returns the least rise carryStartY must gain before aiming. For example, an ABDUCT_DROP by a
     * power other than JETSTREAK with 20 blocks available needs min(12, 20) = 12. Ground sessions
     * and flights with no room to rise need 0.
     */
    private static double minimumCarryGain(Session session, double availableRise) {
        if (!session.usesFlight || availableRise <= 0.0) {
            return 0.0;
        }
        double requested = switch (session.plan) {
            case ABDUCT_DROP -> isJetstreak(session) ? JETSTREAK_MINIMUM_ABDUCTION_GAIN : 12.0;
            // Only enforced when Jetstreak carries the combat target itself.
            case THROW_SKYWARD -> isJetstreak(session) && session.captive == session.combatTarget
                    ? JETSTREAK_MINIMUM_SKYWARD_GAIN : 0.0;
            case THROW_WALL, BLOCK_PROJECTILE, ENTITY_PROJECTILE -> 0.0;
        };
        return Math.min(requested, availableRise);
    }

    /**
     * Unlimited energy bypasses both reserves. The larger 10-point reserve gates starting a grab,
     * and the 4-point one is rechecked at capture, since flying to the target spends energy.
     */
    private static boolean hasJetstreakCarryReserve(class_1308 mob) {
        return EnergyModifiers.hasUnlimitedEnergy(mob)
                || MobResourceAccess.get(mob, ModPowers.JETSTREAK) >= JETSTREAK_MINIMUM_CARRY_ENERGY;
    }

    private static boolean hasJetstreakAscentReserve(class_1308 mob) {
        return EnergyModifiers.hasUnlimitedEnergy(mob)
                || MobResourceAccess.get(mob, ModPowers.JETSTREAK) >= JETSTREAK_MINIMUM_ASCENT_ENERGY;
    }

    /**
     * aimDirection starts from where the mob already looks, so the aim stage turns gradually
     * toward throwDirection rather than snapping.
     */
    private static void transitionToAim(class_1308 mob, Session session) {
        session.stage = Stage.AIM;
        session.stageAge = 0;
        session.throwDirection = chooseThrowDirection(mob, session);
        session.aimDirection = MobAimController.currentDirection(mob);
    }

    /**
     * Throws as soon as the aim is within 8 degrees of the throw direction, or after 14 ticks
     * whatever the aim.
     */
    private static boolean tickAimAndRelease(class_1308 mob, Session session) {
        if (!heldObjectIsLive(mob, session)) {
            abort(mob, 40);
            return false;
        }
        updateHeldObject(mob, session);
        class_243 desired = chooseThrowDirection(mob, session);
        // The direction is recomputed every tick so that it follows a moving target. A near-zero
        // result keeps the previous direction.
        if (desired.method_1027() > 1.0E-8) {
            session.throwDirection = desired.method_1029();
        }
        if (session.usesFlight) {
            // Steering toward its own position at ratio 0.12 makes a flying mob hover while it
            // turns. The result is ignored because the throw happens either way.
            MobFlightController.steerGrabManeuver(mob, session.combatTarget,
                    mob.method_19538(), false, 0.12);
        }
        // Turns the aim toward a point 16 blocks along the throw direction, limited to a 14.0 step
        // per call.
        class_243 next = MobAimController.trackDirection(session.aimDirection, mob.method_33571(),
                mob.method_33571().method_1019(session.throwDirection.method_1021(16.0)), 14.0);
        session.aimDirection = next;
        MobAimController.applyDirection(mob, next);
        double alignment = next.method_1026(session.throwDirection);
        // The dot product of the two directions is compared with cos 8° ≈ 0.9903, so a 10-degree
        // gap keeps aiming and a 5-degree gap throws.
        if (alignment >= Math.cos(Math.toRadians(8.0)) || session.stageAge >= AIM_TIMEOUT_TICKS) {
            release(mob, session);
        }
        return true;
    }

    private static void release(class_1308 mob, Session session) {
        // The two-argument remove deletes the entry only if it still maps to this session.
        ACTIVE.remove(mob.method_5667(), session);
        class_243 direction = session.throwDirection == null || session.throwDirection.method_1027() < 1.0E-8
                ? mob.method_5828(1.0F) : session.throwDirection.method_1029();
        // A block throw returns early, so only the 150-tick block cooldown applies.
        if (session.block) {
            GrabbedBlockManager.throwHeld(mob, direction);
            startCooldown(mob, BLOCK_COOLDOWN_TICKS);
            return;
        }
        class_1309 captive = session.captive;
        if (captive != null) {
            GrabOwnershipManager.release(mob, captive.method_5667());
            CopiedStrengthAbilityMechanics.throwTarget(mob, captive, session.originalNoGravity, session.tier, direction);
        }
        startCooldown(mob, ENTITY_COOLDOWN_TICKS);
    }

    /**
     * A visibility check comes first. Then the crosshair hit within the reach below must be the
     * exact target entity; any other entity in the line blocks the grab.
     */
    private static boolean strictGrabContact(class_1308 mob, class_1309 target, GrabTier tier) {
        if (!mob.method_6057(target)) {
            return false;
        }
        // The configured grab range is capped so a mob cannot grab from far away.
        double requested = Math.min(STRICT_GRAB_REACH,
                Math.max(0.0, LaserConfig.current().grabRange));
        CopiedStrengthAbilityMechanics.GrabCrosshairHit hit =
                CopiedStrengthAbilityMechanics.crosshairTarget(mob, requested, tier);
        return hit != null && hit.entity() == target;
    }

    /**
     * Example: with the mob due +X of the target, the point lies 1.65 blocks +X of the target's
     * eyes, lowered by the mob's eye height above its feet. A mob directly above the target uses
     * +Z.
     */
    private static class_243 approachPoint(class_1308 mob, class_1309 target) {
        class_243 away = mob.method_19538().method_1020(target.method_19538());
        class_243 horizontal = new class_243(away.field_1352, 0.0, away.field_1350);
        if (horizontal.method_1027() < 1.0E-6) {
            horizontal = new class_243(0.0, 0.0, 1.0);
        }
        horizontal = horizontal.method_1029();
        double eyeOffset = mob.method_23320() - mob.method_23318();
        // A point 1.65 blocks from the target's eyes on the mob's side, at the
        // height that puts the mob's eyes level with the target's.
        return target.method_33571().method_1019(horizontal.method_1021(1.65)).method_1023(0.0, eyeOffset, 0.0);
    }

    /**
     * Picks up a nearby block and opens a session that skips APPROACH and goes straight to CARRY.
     * Returns false without touching ACTIVE when the tier, range, world or every pickup attempt
     * rules it out.
     */
    private static boolean beginBlockGrab(class_1308 mob, class_1309 target, GrabTier tier, boolean flightReady) {
        double targetDistance = mob.method_5739(target);
        if (!tier.canGrabBlocks() || targetDistance < BLOCK_GRAB_MIN_TARGET_RANGE
                || targetDistance > BLOCK_GRAB_MAX_TARGET_RANGE
                || !(mob.method_37908() instanceof class_3218 world)) {
            return false;
        }
        class_2338 origin = mob.method_24515();
        List<class_2338> candidates = new ArrayList<>();
        // Five layers, from 3 below to 1 above the mob's block, each a ring with a squared
        // horizontal offset from 4 to 17. That gives 48 positions per layer and 240 candidates in
        // total.
        for (int y = -3; y <= 1; y++) {
            for (int x = -4; x <= 4; x++) {
                for (int z = -4; z <= 4; z++) {
                    int horizontalSquared = x * x + z * z;
                    if (horizontalSquared < 4 || horizontalSquared > 17) {
                        continue;
                    }
                    candidates.add(origin.method_10069(x, y, z));
                }
            }
        }
        class_243 horizontal = horizontalDirection(mob, target);
        // Lowest score first, so blocks toward the target, near the mob's height and softer are
        // tried first.
        candidates.sort(Comparator.comparingDouble(pos -> blockCandidateScore(world, mob, pos, horizontal)));
        for (class_2338 pos : candidates) {
            if (!GrabbedBlockManager.tryPickup(mob, pos, tier)) {
                continue;
            }
            // The session's power is fetched anew from MobPowerManager rather than passed in.
            // acquisitionTarget is null because no entity approach follows.
            Session session = new Session(MobPowerManager.getEffectivePower(mob), target, null,
                    tier, Plan.BLOCK_PROJECTILE, flightReady);
            session.block = true;
            ACTIVE.put(mob.method_5667(), session);
            mob.method_5942().method_6340();
            beginCarry(mob, session);
            return true;
        }
        return false;
    }

    /**
     * Returns the nearest entity, by squared distance, within the mob's box grown 12 blocks across
     * and 6 up and down. The mob, the combat target and entities that method_5722 accepts are
     * excluded, and any entity the tier cannot grab is skipped. Returns null when none qualifies.
     */
    private static class_1309 findThrowableEntity(class_1308 mob, class_1309 combatTarget, GrabTier tier) {
        if (!(mob.method_37908() instanceof class_3218 world)) {
            return null;
        }
        class_238 area = mob.method_5829().method_1009(12.0, 6.0, 12.0);
        return world.method_8390(class_1309.class, area, candidate -> candidate != mob
                && candidate != combatTarget && !mob.method_5722(candidate)
                && CopiedStrengthAbilityMechanics.validTarget(mob, candidate, tier))
                .stream().min(Comparator.comparingDouble(mob::method_5858)).orElse(null);
    }

    /**
     * Example: a block straight toward the target, 1 block below, with hardness 1.5 scores -2 +
     * 0.35 + 0.075 = -1.575. The same block straight behind the mob scores 2.425. Negative
     * hardness counts as zero.
     */
    private static double blockCandidateScore(class_3218 world, class_1308 mob, class_2338 pos,
            class_243 targetDirection) {
        class_243 offset = class_243.method_24953(pos).method_1020(mob.method_19538());
        double alignment = offset.method_1027() < 1.0E-6 || targetDirection.method_1027() < 1.0E-6
                ? 0.0 : new class_243(offset.field_1352, 0.0, offset.field_1350).method_1029()
                .method_1026(targetDirection);
        double hardness = world.method_8320(pos).method_26214(world, pos);
        return -alignment * 2.0 + Math.abs(offset.field_1351) * 0.35 + Math.max(0.0, hardness) * 0.05;
    }

    /**
     * ABDUCT_DROP normalises 0.45 horizontal and -0.78 vertical to about 60° below level.
     * THROW_SKYWARD uses 0.28 and 0.96, already unit length, about 74° above level.
     */
    private static class_243 chooseThrowDirection(class_1308 mob, Session session) {
        return switch (session.plan) {
            case ABDUCT_DROP -> session.approachDirection.method_1021(0.45).method_1031(0.0, -0.78, 0.0).method_1029();
            case THROW_SKYWARD -> session.approachDirection.method_1021(0.28).method_1031(0.0, 0.96, 0.0).method_1029();
            case THROW_WALL -> nearestWallDirection(mob, session.approachDirection);
            case BLOCK_PROJECTILE, ENTITY_PROJECTILE -> directionToTarget(mob, session.combatTarget);
        };
    }

    /**
     * Casts 8 rays, 45° apart and tilted slightly down, each 24 blocks long. It returns the unit
     * direction to the closest block hit and skips rays of any other hit type.
     */
    private static class_243 nearestWallDirection(class_1308 mob, class_243 fallback) {
        if (!(mob.method_37908() instanceof class_3218 world)) {
            return fallback;
        }
        class_243 start = mob.method_33571();
        class_243 best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int index = 0; index < 8; index++) {
            double angle = index * Math.PI / 4.0;
            class_243 direction = new class_243(Math.cos(angle), -0.08, Math.sin(angle)).method_1029();
            class_3965 hit = world.method_17742(new class_3959(start, start.method_1019(
                    direction.method_1021(24.0)), class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, mob));
            if (hit.method_17783() != class_239.class_240.field_1332) {
                continue;
            }
            double distance = start.method_1025(hit.method_17784());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = hit.method_17784().method_1020(start).method_1029();
            }
        }
        // With no wall in range, the throw goes along the approach direction angled about 11° up,
        // from 0.9 horizontal and 0.18 vertical.
        return best == null ? fallback.method_1021(0.9).method_1031(0.0, 0.18, 0.0).method_1029() : best;
    }

    /**
     * Leads the target by two ticks of its velocity. A target moving 0.3 per tick is aimed 0.6
     * blocks ahead of its eyes. Invalid targets and a zero-length offset fall back to the current
     * aim.
     */
    private static class_243 directionToTarget(class_1308 mob, class_1309 target) {
        if (!validCombatTarget(mob, target)) {
            return MobAimController.currentDirection(mob);
        }
        class_243 predicted = target.method_33571().method_1019(target.method_18798().method_1021(2.0));
        class_243 direction = predicted.method_1020(mob.method_33571());
        return direction.method_1027() < 1.0E-8 ? MobAimController.currentDirection(mob) : direction.method_1029();
    }

    /**
     * Falls back in turn from the mob-to-target offset, to the mob's look vector, to +Z, so the
     * result is always a unit vector with no vertical part.
     */
    private static class_243 horizontalDirection(class_1308 mob, class_1309 target) {
        class_243 delta = target == null ? mob.method_5828(1.0F)
                : target.method_19538().method_1020(mob.method_19538());
        class_243 horizontal = new class_243(delta.field_1352, 0.0, delta.field_1350);
        if (horizontal.method_1027() < 1.0E-6) {
            class_243 look = mob.method_5828(1.0F);
            horizontal = new class_243(look.field_1352, 0.0, look.field_1350);
        }
        return horizontal.method_1027() < 1.0E-6 ? new class_243(0.0, 0.0, 1.0) : horizontal.method_1029();
    }

    /**
     * Block sessions depend only on GrabbedBlockManager. Entity sessions need a captive whose
     * claim is still live for this mob.
     */
    private static boolean heldObjectIsLive(class_1308 mob, Session session) {
        if (session.block) {
            return GrabbedBlockManager.isHolding(mob);
        }
        return session.captive != null && GrabOwnershipManager.isClaimTargetLive(mob, session.captive);
    }

    /**
     * The hold on a captive is re-applied every carry and aim tick. Block sessions have no captive
     * and are not touched here.
     */
    private static void updateHeldObject(class_1308 mob, Session session) {
        if (session.captive != null) {
            CopiedStrengthAbilityMechanics.holdTarget(mob, session.captive);
        }
    }

    /**
     * Called back by GrabOwnershipManager when this mob's claim ends. It restores the captive and
     * sets the entity cooldown but makes no release call of its own.
     */
    private static void forcedRelease(class_1308 mob) {
        if (mob == null) {
            return;
        }
        Session session = ACTIVE.remove(mob.method_5667());
        if (session != null && session.captive != null) {
            CopiedStrengthAbilityMechanics.restoreTarget(session.captive, session.originalNoGravity, true);
        }
        startCooldown(mob, ENTITY_COOLDOWN_TICKS);
    }

    /**
     * The shared failure exit: it releases the claim and restores the captive, drops a held block,
     * and sets the given cooldown.
     */
    private static void abort(class_1308 mob, int cooldownTicks) {
        Session session = ACTIVE.remove(mob.method_5667());
        if (session != null && session.captive != null) {
            GrabOwnershipManager.release(mob, session.captive.method_5667());
            CopiedStrengthAbilityMechanics.restoreTarget(session.captive, session.originalNoGravity, true);
        }
        if (session != null && session.block) {
            GrabbedBlockManager.release(mob);
        }
        startCooldown(mob, cooldownTicks);
    }

    /**
     * The cooldown is at least 1 tick, so a zero or negative value still blocks starting again in
     * the same tick.
     */
    private static void startCooldown(class_1308 mob, int ticks) {
        COOLDOWNS.put(mob.method_5667(), mob.method_37908().method_8510() + Math.max(1, ticks));
    }

    /**
     * Requires a non-null target other than the mob, in the same world object, and passing three
     * entity state checks. It is applied both to combat targets and to entities being carried
     * toward.
     */
    private static boolean validCombatTarget(class_1308 mob, class_1309 target) {
        return target != null && target != mob && target.method_5805() && !target.method_31481()
                && target.method_37908() == mob.method_37908() && !target.method_7325();
    }

    /**
     * With no runtime, grabbing is allowed. With one, every power but JETSTREAK is blocked, and
     * JETSTREAK only grabs when its spec supports powered flight and its variation path ends with
     * "jetstreak/flight".
     */
    private static boolean blocksGrab(Power power, MobAbilityRuntime runtime) {
        if (runtime == null) {
            return false;
        }
        return !same(power, ModPowers.JETSTREAK) || runtime.spec() == null
                || !runtime.spec().supportsPoweredFlight()
                || !runtime.spec().variation().method_12832().endsWith("jetstreak/flight");
    }

    /**
     * Percent rolls. JETSTREAK: 68 abduct, 20 skyward, 12 entity. LASER_EYES: 30 abduct or
     * skyward, 22 wall, 16 skyward, 18 block (entity when blocks are not allowed), 14 entity.
     * Others: 55 abduct when flight-ready, wall up to roll 71, 16 skyward, 12 block or entity.
     */
    private static Plan choosePlan(class_1308 mob, Power power, GrabTier tier, boolean flightReady) {
        int roll = mob.method_6051().method_43048(100);
        if (same(power, ModPowers.JETSTREAK)) {
            // Jetstreak mostly carries its target up and drops it.
            if (roll < 68) {
                return Plan.ABDUCT_DROP;
            }
            if (roll < 88) {
                return Plan.THROW_SKYWARD;
            }
            return Plan.ENTITY_PROJECTILE;
        }
        if (same(power, ModPowers.LASER_EYES)) {
            if (roll < 30) {
                return flightReady ? Plan.ABDUCT_DROP : Plan.THROW_SKYWARD;
            }
            if (roll < 52) {
                return Plan.THROW_WALL;
            }
            if (roll < 68) {
                return Plan.THROW_SKYWARD;
            }
            if (roll < 86 && tier.canGrabBlocks()) {
                return Plan.BLOCK_PROJECTILE;
            }
            return Plan.ENTITY_PROJECTILE;
        }
        if (flightReady && roll < 55) {
            return Plan.ABDUCT_DROP;
        }
        if (roll < 72) {
            return Plan.THROW_WALL;
        }
        if (roll < 88) {
            return Plan.THROW_SKYWARD;
        }
        return tier.canGrabBlocks() ? Plan.BLOCK_PROJECTILE : Plan.ENTITY_PROJECTILE;
    }

    /**
     * Groups the powers into three grab tiers. Any other power, or null, returns null, which tick
     * treats as unable to grab and which ends a running session.
     */
    public static GrabTier tierFor(Power power) {
        if (same(power, ModPowers.LASER_EYES) || same(power, ModPowers.SUPER_STRENGTH)
                || same(power, ModPowers.SOLDIER_BOY) || same(power, ModPowers.BOMBSIGHT)
                || same(power, ModPowers.SIXSEVEN)) {
            return GrabTier.LEVEL_3;
        }
        if (same(power, ModPowers.HEAT_VISION) || same(power, ModPowers.SUPER_SPEED)
                || same(power, ModPowers.STORMFRONT) || same(power, ModPowers.BLACK_NOIR)
                || same(power, ModPowers.GOLDEN_BOY)) {
            return GrabTier.LEVEL_2;
        }
        if (same(power, ModPowers.STARLIGHT) || same(power, ModPowers.JETSTREAK)
                || same(power, ModPowers.FIRECRACKER) || same(power, ModPowers.HUGHIE)
                || same(power, ModPowers.BLINDSPOT)) {
            return GrabTier.LEVEL_1;
        }
        return null;
    }

    private static boolean isJetstreak(Session session) {
        return same(session.power, ModPowers.JETSTREAK);
    }

    private static boolean isHomelander(Session session) {
        return same(session.power, ModPowers.LASER_EYES);
    }

    /**
     * Null-safe, and compares by id through PowerRegistry rather than by reference.
     */
    private static boolean same(Power first, Power second) {
        return first != null && second != null
                && PowerRegistry.samePower(first.getId(), second.getId());
    }

    /**
     * Stages only move forward, APPROACH to CARRY to AIM, except that block sessions start at
     * CARRY.
     */
    private enum Stage { APPROACH, CARRY, AIM }
    private enum Plan { ABDUCT_DROP, THROW_SKYWARD, THROW_WALL, BLOCK_PROJECTILE, ENTITY_PROJECTILE }

    /**
     * Per-grab state owned by ACTIVE. The final fields are fixed at creation, and the rest change
     * as the stages advance.
     */
    private static final class Session {
        private final Power power;
        private final class_1309 combatTarget;
        private final class_1309 acquisitionTarget;
        private final GrabTier tier;
        private final Plan plan;
        private final boolean usesFlight;
        private Stage stage = Stage.APPROACH;
        /**
         * Null until capture, and always null for block sessions, which set block instead.
         */
        private class_1309 captive;
        private boolean originalNoGravity;
        private boolean block;
        private int age;
        /**
         * Reset to 0 by beginCarry and transitionToAim, so every timeout counts from the start of
         * its own stage.
         */
        private int stageAge;
        private double carryStartY;
        private double minimumCarryGain;
        private class_243 carryDestination;
        /**
         * Placeholder +Z vectors until beginCarry and transitionToAim replace them.
         */
        private class_243 approachDirection = new class_243(0.0, 0.0, 1.0);
        private class_243 throwDirection = new class_243(0.0, 0.0, 1.0);
        private class_243 aimDirection = new class_243(0.0, 0.0, 1.0);

        private Session(Power power, class_1309 combatTarget, class_1309 acquisitionTarget,
                GrabTier tier, Plan plan, boolean usesFlight) {
            this.power = power;
            this.combatTarget = combatTarget;
            this.acquisitionTarget = acquisitionTarget;
            this.tier = tier;
            this.plan = plan;
            this.usesFlight = usesFlight;
        }
    }
}
