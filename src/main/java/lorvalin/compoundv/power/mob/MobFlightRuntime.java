/*
 * Holds the mutable per-mob flight state that other mob-flight code reads and updates, layered on
 * the inherited FlightRuntime. Changes of mode, pass stage and homing stage go through transition
 * methods. These reset the timers, waypoints and contact flags tied to the stage being left. tick
 * advances the dwell, stage, cooldown and escape counters before delegating to the parent tick.
 * Distance samples feed stall counters that callers read to spot lack of progress, and path
 * failures are kept in a bounded queue so later waypoints can avoid them. A change of target UUID
 * wipes target-specific tracking, and reset returns this class's fields to their defaults, keeping
 * only the profile.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.flight.FlightPhase;
import lorvalin.compoundv.flight.FlightRuntime;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_4050;

/** Per-mob flight state: target tracking, waypoints, pass and homing stages, and saved entity state. */
public final class MobFlightRuntime extends FlightRuntime {
    /**
     * Lower bound used by rememberTarget: a measured displacement below it counts as no movement,
     * and an aim vector must exceed it to be stored.
     */
    private static final double EPSILON = 1.0e-8;
    /**
     * Cap on the recent-failure queue; notePathFailure drops the oldest entry once a ninth is
     * added.
     */
    private static final int MAX_FAILED_WAYPOINTS = 8;
    public enum PassStage {SETUP, COMMITTED, OVERSHOOT}
    public enum HomingStage {ASCENDING, APPROACHING, ATTACKING, OVERSHOOT, RECOVERING}
    public enum HomingAttackKind {UNDECIDED, FIRING_PASS, CONTACT_PASS, DIVE}

    /**
     * Never null: the constructor substitutes MobFlightProfile.DEFAULT, and reset leaves it
     * untouched.
     */
    private final MobFlightProfile profile;
    /**
     * Oldest failure at the head, newest at the tail; entries are always finite, because
     * notePathFailure checks before adding.
     */
    private final ArrayDeque<class_243> recentFailedWaypoints = new ArrayDeque<>();
    private MobAbilitySpec spec;
    private UUID targetUuid;
    private class_243 lastTargetPosition;
    private class_243 targetMotion = class_243.field_1353;
    private class_243 lastMobPosition;
    private class_243 mobTravelSinceLastTick = class_243.field_1353;
    private class_243 lastAimDirection;
    private class_243 waypoint;
    private class_243 previousWaypoint;
    private class_243 passWaypoint;
    private class_243 landingWaypoint;
    private class_243 homingDirection;
    private class_243 homingTargetPoint;
    private class_243 obstacleEscapeWaypoint;
    private class_243 idleHoverAnchor;
    private MobFlightDirective directive = MobFlightDirective.grounded();
    private MobFlightDirective.Mode mode = MobFlightDirective.Mode.GROUNDED;
    private MobFlightDirective.Mode previousMode = MobFlightDirective.Mode.GROUNDED;
    private double hoverHeight;
    private double peakY;
    private double takeoffStartY;
    private double lastObservedY;
    /**
     * NaN means no distance sample yet for the current waypoint or stage, so the next
     * recordWaypointDistance only seeds it and does not count a stall.
     */
    private double lastDistance = Double.NaN;
    private boolean targetless;
    private boolean burstRequested;
    private boolean savedNoGravity;
    private boolean savedNoGravityKnown;
    private boolean passContactAttempted;
    private boolean contactPassStarted;
    private boolean strikeContactAttempted;
    private boolean homingContactAttempted;
    private boolean homingAttackCommitted;
    private boolean resourceRecoveryDescent;
    private PassStage passStage = PassStage.SETUP;
    private HomingStage homingStage = HomingStage.ASCENDING;
    private HomingAttackKind homingAttackKind = HomingAttackKind.UNDECIDED;
    private int burstTicks;
    /**
     * Kept at exactly 1 or -1 by setOrbitSide and reverseOrbitSide.
     */
    private int orbitSide = 1;
    private int stallTicks;
    private int pathFailureCount;
    private int phaseDwell;
    private int passCooldown;
    private int entityImpactRecoveryTicks;
    private int takeoffStallTicks;
    private int sortieTicks;
    private int passStageTicks;
    private int homingStageTicks;
    private int homingCycles;
    private int obstacleEscapeTicks;
    private int obstacleEscapeStallTicks;
    /**
     * NaN until the first finite sample after beginObstacleEscape, so the first sample never
     * counts as a stall.
     */
    private double obstacleEscapeDistance = Double.NaN;
    private double homingApexY = Double.NaN;
    /**
     * Running minimum that starts at infinity, so the first finite observation always replaces it;
     * reset on every homing stage change.
     */
    private double homingClosestTargetDistance = Double.POSITIVE_INFINITY;
    private class_4050 savedPose;

    public MobFlightRuntime(MobFlightProfile profile, MobAbilitySpec spec, class_1309 target, boolean nativeLocomotion) {
        // The target is set last, after the locomotion flags. With no previous UUID, any non-null
        // target counts as a change, and its first rememberTarget sample measures zero
        // displacement.
        this.profile = profile == null ? MobFlightProfile.DEFAULT : profile;
        this.spec = spec;
        setNativeLocomotion(nativeLocomotion);
        setPoweredFlight(false);
        setTarget(target);
    }

    public MobFlightProfile profile() {return this.profile;}
    public MobAbilitySpec spec() {return this.spec;}
    public void setSpec(MobAbilitySpec spec) {this.spec = spec;}
    public UUID targetUuid() {return this.targetUuid;}
    public class_243 lastTargetPosition() {return this.lastTargetPosition;}

    /** Smoothed target velocity. */
    public class_243 targetMotion() {return this.targetMotion;}

    /** Records the mob's travel since the previous observation; non-finite or very large jumps count as no travel. */
    public void observeMobPosition(class_243 position) {
        if (!finite(position)) {
            this.mobTravelSinceLastTick = class_243.field_1353;
            return;
        }
        // With no earlier position, the first observation yields zero travel instead of a jump
        // from an unset origin.
        class_243 travel = this.lastMobPosition == null ? class_243.field_1353 : position.method_1020(this.lastMobPosition);
        // A travel vector whose method_1027 is 256 or more is discarded. The position is still
        // stored, so the next tick measures from the new spot rather than repeating the jump.
        this.mobTravelSinceLastTick = finite(travel) && travel.method_1027() < 256.0 ? travel : class_243.field_1353;
        this.lastMobPosition = position;
    }

    /** Displacement between the last two observed mob positions. */
    public class_243 mobTravelSinceLastTick() {return this.mobTravelSinceLastTick;}
    public class_243 lastAimDirection() {return this.lastAimDirection;}
    public MobFlightDirective directive() {return this.directive;}
    public void setDirective(MobFlightDirective directive) {this.directive = directive == null ? MobFlightDirective.grounded() : directive;}
    public MobFlightDirective.Mode mode() {return this.mode;}
    public MobFlightDirective.Mode previousMode() {return this.previousMode;}

    public void transitionMode(MobFlightDirective.Mode next) {
        // A null mode is treated as GROUNDED, so mode is never null.
        MobFlightDirective.Mode safe = next == null ? MobFlightDirective.Mode.GROUNDED : next;
        if (this.mode == safe) return;
        this.previousMode = this.mode;
        this.mode = safe;
        // The waypoint is cleared on every real mode change, which moves it into previousWaypoint
        // and restarts stall tracking for the new mode.
        this.phaseDwell = 0;
        clearWaypoint();
        // Strike and pass contact flags are re-armed only when entering a striking mode, so each
        // new contact pass or dive can attempt contact once.
        if (safe == MobFlightDirective.Mode.CONTACT_PASS || safe == MobFlightDirective.Mode.DIVE) {
            this.strikeContactAttempted = false;
            this.passContactAttempted = false;
        }
        if (safe == MobFlightDirective.Mode.CONTACT_PASS) {this.passStage = PassStage.SETUP; this.passStageTicks = 0;}
        // Leaving or skipping CONTACT_PASS discards all pass progress, so a later contact pass
        // always restarts from SETUP with a fresh pass waypoint.
        if (safe != MobFlightDirective.Mode.CONTACT_PASS) {
            this.passWaypoint = null;
            this.contactPassStarted = false;
            this.passContactAttempted = false;
            this.passStage = PassStage.SETUP;
            this.passStageTicks = 0;
        }
        if (safe == MobFlightDirective.Mode.GROUNDED || safe == MobFlightDirective.Mode.LAND) clearObstacleEscape();
    }

    public class_243 obstacleEscapeWaypoint() {return this.obstacleEscapeWaypoint;}
    public int obstacleEscapeTicks() {return this.obstacleEscapeTicks;}
    public int obstacleEscapeStallTicks() {return this.obstacleEscapeStallTicks;}
    /**
     * A non-finite point is ignored and any escape already in progress stays as it was.
     */
    public void beginObstacleEscape(class_243 point) {
        if (!finite(point)) return;
        this.obstacleEscapeWaypoint = point;
        this.obstacleEscapeTicks = 0;
        this.obstacleEscapeStallTicks = 0;
        this.obstacleEscapeDistance = Double.NaN;
    }
    public void recordObstacleEscapeDistance(double distance) {
        if (!Double.isFinite(distance)) return;
        if (Double.isFinite(this.obstacleEscapeDistance)) {
            // Only a drop of more than 0.02 counts as progress. Going from 3.00 to 2.99 increments
            // obstacleEscapeStallTicks, while 3.00 to 2.90 resets it to zero.
            if (this.obstacleEscapeDistance - distance > 0.02) this.obstacleEscapeStallTicks = 0;
            else this.obstacleEscapeStallTicks++;
        }
        this.obstacleEscapeDistance = distance;
    }
    public void clearObstacleEscape() {
        this.obstacleEscapeWaypoint = null;
        this.obstacleEscapeTicks = 0;
        this.obstacleEscapeStallTicks = 0;
        this.obstacleEscapeDistance = Double.NaN;
    }
    public class_243 idleHoverAnchor() {return this.idleHoverAnchor;}
    public void setIdleHoverAnchor(class_243 point) {this.idleHoverAnchor = finite(point) ? point : null;}
    public int phaseDwell() {return this.phaseDwell;}
    public class_243 waypoint() {return this.waypoint;}

    public void setWaypoint(class_243 waypoint) {
        if (waypoint == null || !finite(waypoint)) {clearWaypoint(); return;}
        // A new point only counts as a different waypoint when method_1025 against the current one
        // exceeds 0.01. Re-setting the same point every tick keeps stallTicks accumulating, while
        // a real retarget saves the old point and restarts stall measurement.
        if (this.waypoint == null || this.waypoint.method_1025(waypoint) > 0.01) {
            this.previousWaypoint = this.waypoint;
            this.lastDistance = Double.NaN;
            this.stallTicks = 0;
        }
        this.waypoint = waypoint;
    }

    public void clearWaypoint() {
        // Only a non-null waypoint overwrites previousWaypoint, so clearing twice keeps the last
        // real waypoint.
        if (this.waypoint != null) this.previousWaypoint = this.waypoint;
        this.waypoint = null;
        this.lastDistance = Double.NaN;
        this.stallTicks = 0;
    }

    public class_243 previousWaypoint() {return this.previousWaypoint;}
    public class_243 passWaypoint() {return this.passWaypoint;}
    public void setPassWaypoint(class_243 passWaypoint) {this.passWaypoint = finite(passWaypoint) ? passWaypoint : null;}
    public class_243 landingWaypoint() {return this.landingWaypoint;}
    public void setLandingWaypoint(class_243 landingWaypoint) {this.landingWaypoint = finite(landingWaypoint) ? landingWaypoint : null;}
    public void clearLandingWaypoint() {this.landingWaypoint = null;}
    public HomingStage homingStage() {return this.homingStage;}
    public int homingStageTicks() {return this.homingStageTicks;}
    public int homingCycles() {return this.homingCycles;}
    public class_243 homingDirection() {return this.homingDirection;}
    /**
     * A non-finite vector, or one whose method_1027 is at or below 1.0e-8, clears the direction;
     * otherwise its method_1029 form is stored.
     */
    public void setHomingDirection(class_243 direction) {this.homingDirection = finite(direction) && direction.method_1027() > 1.0e-8 ? direction.method_1029() : null;}

    public class_243 homingTargetPoint() {return this.homingTargetPoint;}
    public void setHomingTargetPoint(class_243 point) {this.homingTargetPoint = finite(point) ? point : null;}
    public double homingApexY() {return this.homingApexY;}
    /**
     * Non-finite values are ignored, so the apex stays NaN until a finite value arrives after
     * resetHomingCycle.
     */
    public void setHomingApexY(double y) {if (Double.isFinite(y)) this.homingApexY = y;}
    public boolean homingContactAttempted() {return this.homingContactAttempted;}
    public void markHomingContactAttempted() {this.homingContactAttempted = true;}
    public boolean homingAttackCommitted() {return this.homingAttackCommitted;}
    public void commitHomingAttack() {this.homingAttackCommitted = true;}
    public boolean resourceRecoveryDescent() {return this.resourceRecoveryDescent;}

    /** Entering a recovery descent drops any escape, waypoint, pass and homing target in progress. */
    public void setResourceRecoveryDescent(boolean resourceRecoveryDescent) {
        this.resourceRecoveryDescent = resourceRecoveryDescent;
        // Passing false only lowers the flag; nothing cleared by an earlier true is restored.
        if (resourceRecoveryDescent) {
            clearObstacleEscape();
            clearWaypoint();
            this.passWaypoint = null;
            this.contactPassStarted = false;
            this.passContactAttempted = false;
            this.homingTargetPoint = null;
        }
    }
    public HomingAttackKind homingAttackKind() {return this.homingAttackKind;}

    /** Sets the attack kind once per attacking stage; a null kind means a firing pass. */
    public void chooseHomingAttack(HomingAttackKind kind) {
        // Later calls in the same attacking stage are ignored; transitionHomingStage(ATTACKING) or
        // resetHomingCycle makes the kind UNDECIDED again.
        if (this.homingAttackKind != HomingAttackKind.UNDECIDED) return;
        this.homingAttackKind = kind == null ? HomingAttackKind.FIRING_PASS : kind;
    }

    public double homingClosestTargetDistance() {return this.homingClosestTargetDistance;}
    public void observeHomingTargetDistance(double distance) {if (Double.isFinite(distance)) this.homingClosestTargetDistance = Math.min(this.homingClosestTargetDistance, distance);}

    public void transitionHomingStage(HomingStage next) {
        // A null stage is treated as ASCENDING, which also counts as starting a new cycle.
        HomingStage safe = next == null ? HomingStage.ASCENDING : next;
        if (this.homingStage == safe) return;
        this.homingStage = safe;
        this.homingStageTicks = 0;
        // The target point and closest distance are per-stage, so they are dropped on every real
        // stage change.
        this.homingTargetPoint = null;
        this.homingClosestTargetDistance = Double.POSITIVE_INFINITY;
        // Contact and commitment flags are re-armed only on entry to ATTACKING, so they persist
        // through OVERSHOOT and RECOVERING.
        if (safe == HomingStage.ATTACKING) {
            this.homingContactAttempted = false;
            this.homingAttackCommitted = false;
            this.homingAttackKind = HomingAttackKind.UNDECIDED;
        }
        // Only an actual change into ASCENDING increments homingCycles, because a repeated
        // ASCENDING request returns early; resetHomingCycle sets the count back to zero without
        // incrementing.
        if (safe == HomingStage.ASCENDING) this.homingCycles++;
    }

    public void resetHomingCycle() {
        this.homingStage = HomingStage.ASCENDING;
        this.homingStageTicks = 0;
        this.homingCycles = 0;
        this.homingDirection = null;
        this.homingTargetPoint = null;
        this.homingApexY = Double.NaN;
        this.homingContactAttempted = false;
        this.homingAttackCommitted = false;
        this.homingAttackKind = HomingAttackKind.UNDECIDED;
        this.homingClosestTargetDistance = Double.POSITIVE_INFINITY;
    }

    public boolean contactPassStarted() {return this.contactPassStarted;}
    public void setContactPassStarted(boolean contactPassStarted) {this.contactPassStarted = contactPassStarted;}
    public PassStage passStage() {return this.passStage;}
    public int passStageTicks() {return this.passStageTicks;}
    /**
     * A real pass stage change restarts the stage timer and the waypoint progress measurement, so
     * distance drops from the previous stage are not carried over.
     */
    public void transitionPassStage(PassStage next) {
        PassStage safe = next == null ? PassStage.SETUP : next;
        if (this.passStage == safe) return;
        this.passStage = safe;
        this.passStageTicks = 0;
        this.lastDistance = Double.NaN;
        this.stallTicks = 0;
    }
    public boolean passContactAttempted() {return this.passContactAttempted;}
    public void markPassContactAttempted() {this.passContactAttempted = true;}
    public int orbitSide() {return this.orbitSide;}
    /**
     * Any negative value maps to -1; zero and positives map to 1.
     */
    public void setOrbitSide(int orbitSide) {this.orbitSide = orbitSide < 0 ? -1 : 1;}
    public void reverseOrbitSide() {this.orbitSide = -this.orbitSide;}
    public int stallTicks() {return this.stallTicks;}
    public void setStallTicks(int stallTicks) {this.stallTicks = Math.max(0, stallTicks);}
    public double lastDistance() {return this.lastDistance;}

    public void recordWaypointDistance(double distance) {
        if (!Double.isFinite(distance)) return;
        if (Double.isFinite(this.lastDistance)) {
            // Progress needs a drop of more than 0.025. Going from 5.00 to 4.97 resets stallTicks
            // and lowers pathFailureCount by one (never below zero), while 5.00 to 4.98 increments
            // stallTicks.
            if (this.lastDistance - distance > 0.025) {this.stallTicks = 0; this.pathFailureCount = Math.max(0, this.pathFailureCount - 1);}
            else this.stallTicks++;
        }
        this.lastDistance = distance;
    }

    public int pathFailureCount() {return this.pathFailureCount;}
    public void notePathFailure(class_243 failedWaypoint) {
        // The count rises even when the failed point is non-finite and is not queued.
        this.pathFailureCount++;
        if (finite(failedWaypoint)) {
            // An earlier entry whose method_1025 to the new point is below 1.0 is replaced, so
            // repeated failures at one spot move that spot to the tail instead of filling the
            // queue.
            this.recentFailedWaypoints.removeIf(existing -> existing.method_1025(failedWaypoint) < 1.0);
            this.recentFailedWaypoints.addLast(failedWaypoint);
            while (this.recentFailedWaypoints.size() > MAX_FAILED_WAYPOINTS) this.recentFailedWaypoints.removeFirst();
        }
        // Clearing the waypoint afterwards forces callers to choose a new one, and also restarts
        // stall tracking.
        clearWaypoint();
    }
    public void clearPathFailures() {this.pathFailureCount = 0;}
    /**
     * Returns an unmodifiable snapshot, so callers cannot alter the queue.
     */
    public List<class_243> recentFailedWaypoints() {return List.copyOf(this.recentFailedWaypoints);}

    public boolean nearRecentFailedWaypoint(class_243 point, double minimumDistance) {
        // A non-finite candidate counts as near a failure, so callers that skip near points skip
        // it too.
        if (!finite(point)) return true;
        // The minimum is compared in squared form: minimumDistance 3 rejects any failed point with
        // method_1025 below 9. A NaN or negative minimum becomes 0, which never matches.
        double minimum = Double.isFinite(minimumDistance) ? Math.max(0.0, minimumDistance) : 0.0;
        for (class_243 failed : this.recentFailedWaypoints) if (failed.method_1025(point) < minimum * minimum) return true;
        return false;
    }
    public int passCooldown() {return this.passCooldown;}
    public void setPassCooldown(int ticks) {this.passCooldown = Math.max(0, ticks);}
    public int entityImpactRecoveryTicks() {return this.entityImpactRecoveryTicks;}
    /**
     * Keeps the longer of the running and requested recovery, so a shorter request never cuts an
     * active one short.
     */
    public void beginEntityImpactRecovery(int ticks) {this.entityImpactRecoveryTicks = Math.max(this.entityImpactRecoveryTicks, Math.max(0, ticks));}
    public int takeoffStallTicks() {return this.takeoffStallTicks;}

    public void recordTakeoffProgress(double y) {
        if (!Double.isFinite(y)) return;
        // A rise of more than 0.025 since the last sample counts as climbing; anything else,
        // including descent, adds a takeoff stall tick.
        if (y - lastObservedY > 0.025) this.takeoffStallTicks = 0;
        else this.takeoffStallTicks++;
        lastObservedY = y;
    }

    public double hoverHeight() {return this.hoverHeight;}
    /**
     * Negative or non-finite heights are ignored and the previous height stays.
     */
    public void setHoverHeight(double hoverHeight) {if (Double.isFinite(hoverHeight) && hoverHeight >= 0.0) this.hoverHeight = hoverHeight;}
    public double peakY() {return this.peakY;}
    public void updatePeakY(double y) {if (Double.isFinite(y)) this.peakY = Math.max(this.peakY, y);}
    public double takeoffStartY() {return this.takeoffStartY;}

    public void beginTakeoff(double y) {
        if (!Double.isFinite(y)) return;
        // Peak and last observed Y both start at the takeoff height, so peak and stall tracking
        // measure from this takeoff.
        this.takeoffStartY = y; this.lastObservedY = y; this.peakY = y;
        this.takeoffStallTicks = 0; this.sortieTicks = 0; this.resourceRecoveryDescent = false;
        // Each takeoff also restarts the homing cycle count at zero and clears any recovery
        // descent.
        resetHomingCycle();
    }

    public int sortieTicks() {return this.sortieTicks;}
    /**
     * Sortie time only grows while airborne, as reported by the inherited isAirborne.
     */
    public void tickSortie() {if (isAirborne()) this.sortieTicks++;}
    public boolean targetless() {return this.targetless;}
    public boolean burstRequested() {return this.burstRequested;}
    public int burstTicks() {return this.burstTicks;}
    public boolean strikeContactAttempted() {return this.strikeContactAttempted;}
    public void markStrikeContactAttempted() {this.strikeContactAttempted = true;}
    public void resetStrikeContact() {this.strikeContactAttempted = false;}
    public boolean savedNoGravity() {return this.savedNoGravity;}
    public boolean savedNoGravityKnown() {return this.savedNoGravityKnown;}
    public class_4050 savedPose() {return this.savedPose;}
    /**
     * Only the first non-null pose is kept until reset.
     */
    public void capturePose(class_4050 pose) {if (this.savedPose == null && pose != null) this.savedPose = pose;}
    /**
     * The UUID comparison runs before targetUuid is replaced, so only a real change, including to
     * or from null, wipes escape, contact, waypoint and motion history. A null target marks the
     * runtime targetless, and the rememberTarget call then changes nothing.
     */
    public void setTarget(class_1309 target) {UUID nextTarget = target == null ? null : target.method_5667(); if (this.targetUuid == null ? nextTarget != null : !this.targetUuid.equals(nextTarget)) {clearObstacleEscape(); resetStrikeContact(); this.passContactAttempted = false; clearWaypoint(); this.lastTargetPosition = null; this.targetMotion = class_243.field_1353;} this.targetUuid = nextTarget; this.targetless = target == null; rememberTarget(target, null);}

    public void rememberTarget(class_1309 target, class_243 aimDirection) {
        if (target != null) {
            UUID nextTarget = target.method_5667();
            // Repeats the target-change wipe so callers that only use rememberTarget still drop
            // stale tracking when the target switches.
            if (this.targetUuid == null ? nextTarget != null : !this.targetUuid.equals(nextTarget)) {clearObstacleEscape(); resetStrikeContact(); this.passContactAttempted = false; clearWaypoint(); this.lastTargetPosition = null; this.targetMotion = class_243.field_1353;}
            this.targetUuid = nextTarget; this.targetless = false;
            class_243 current = target.method_33571();
            // Raw displacement since the last sample; it is zero on the first sample after a wipe.
            class_243 measured = this.lastTargetPosition == null ? class_243.field_1353 : current.method_1020(this.lastTargetPosition);
            class_243 vanillaVelocity = target.method_18798();
            if (!finite(measured)) {measured = class_243.field_1353;}
            // A reported velocity is used only when finite with method_1027 below 16. It replaces
            // a near-zero measured displacement and otherwise is mixed in through method_35590 at
            // 0.35.
            if (finite(vanillaVelocity) && vanillaVelocity.method_1027() < 16.0) measured = measured.method_1027() < EPSILON ? vanillaVelocity : measured.method_35590(vanillaVelocity, 0.35);
            // The smoothed motion moves toward the sample with method_35590 at 0.65, and only when
            // the sample's method_1027 is below 16; otherwise the previous motion is kept.
            if (finite(measured) && measured.method_1027() < 16.0) this.targetMotion = this.targetMotion.method_35590(measured, 0.65);
            this.lastTargetPosition = current;
        }
        // A null, non-finite or near-zero aim keeps the previous aim direction.
        if (aimDirection != null && finite(aimDirection) && aimDirection.method_1027() > EPSILON) this.lastAimDirection = aimDirection.method_1029();
    }

    /**
     * Clearing the last mob position as well makes the next observeMobPosition report zero travel.
     */
    public void markTargetless() {this.targetless = true; this.targetUuid = null; this.lastTargetPosition = null; this.targetMotion = class_243.field_1353; this.lastMobPosition = null; this.mobTravelSinceLastTick = class_243.field_1353; clearWaypoint(); clearObstacleEscape();}
    /**
     * A request never shortens an active burst and always lasts at least one tick: requestBurst(0)
     * gives one tick, and requestBurst(2) during a 5-tick burst keeps 5.
     */
    public void requestBurst(int ticks) {this.burstRequested = true; this.burstTicks = Math.max(this.burstTicks, Math.max(1, ticks));}
    public void clearBurst() {this.burstRequested = false; this.burstTicks = 0;}
    /**
     * After requestBurst(3), the third tickBurst brings the count to zero and lowers the flag.
     */
    public void tickBurst() {if (this.burstTicks > 0) this.burstTicks--; if (this.burstTicks <= 0) this.burstRequested = false;}

    public void captureNoGravity(boolean noGravity) {
        // savedNoGravityKnown tells a captured false apart from no capture, and later calls cannot
        // overwrite the first value until reset.
        if (!this.savedNoGravityKnown) {this.savedNoGravity = noGravity; this.savedNoGravityKnown = true;}
    }

    /**
     * Exposes the inherited transition method under a public name.
     */
    public void transitionTo(FlightPhase next) {transition(next);}

    @Override
    public int tick() {
        this.phaseDwell++;
        // The pass timer only runs in CONTACT_PASS mode, while the homing timer runs every tick
        // whatever the mode.
        if (this.mode == MobFlightDirective.Mode.CONTACT_PASS) this.passStageTicks++;
        this.homingStageTicks++;
        if (this.passCooldown > 0) this.passCooldown--;
        if (this.entityImpactRecoveryTicks > 0) this.entityImpactRecoveryTicks--;
        if (this.obstacleEscapeWaypoint != null) this.obstacleEscapeTicks++;
        // These counters are advanced before the parent tick, and its return value is passed
        // through unchanged.
        return super.tick();
    }

    @Override
    public void reset() {
        // The parent state is reset first, then every field here; profile is final and is kept.
        super.reset();
        this.spec = null; this.targetUuid = null; this.lastTargetPosition = null; this.targetMotion = class_243.field_1353; this.lastAimDirection = null; this.waypoint = null; this.previousWaypoint = null; this.passWaypoint = null; this.landingWaypoint = null; this.directive = MobFlightDirective.grounded(); this.mode = MobFlightDirective.Mode.GROUNDED; this.previousMode = MobFlightDirective.Mode.GROUNDED;
        this.hoverHeight = 0.0; this.peakY = 0.0; this.takeoffStartY = 0.0; this.lastObservedY = 0.0; this.lastDistance = Double.NaN; this.targetless = false; this.burstRequested = false;
        this.savedNoGravity = false; this.savedNoGravityKnown = false; this.passContactAttempted = false; this.contactPassStarted = false; this.strikeContactAttempted = false; this.homingContactAttempted = false; this.homingAttackCommitted = false; this.resourceRecoveryDescent = false; this.passStage = PassStage.SETUP; this.homingStage = HomingStage.ASCENDING; this.homingAttackKind = HomingAttackKind.UNDECIDED; this.burstTicks = 0; this.orbitSide = 1; this.stallTicks = 0; this.pathFailureCount = 0; this.phaseDwell = 0; this.passCooldown = 0; this.entityImpactRecoveryTicks = 0; this.takeoffStallTicks = 0; this.sortieTicks = 0; this.passStageTicks = 0; this.homingStageTicks = 0; this.homingCycles = 0; this.homingApexY = Double.NaN; this.homingClosestTargetDistance = Double.POSITIVE_INFINITY; this.homingDirection = null; this.homingTargetPoint = null; this.obstacleEscapeWaypoint = null; this.idleHoverAnchor = null;
        this.obstacleEscapeTicks = 0; this.obstacleEscapeStallTicks = 0; this.obstacleEscapeDistance = Double.NaN; this.recentFailedWaypoints.clear(); this.savedPose = null;
        this.lastMobPosition = null; this.mobTravelSinceLastTick = class_243.field_1353;
    }

    /**
     * Null counts as non-finite, so every caller of this check also rejects null.
     */
    private static boolean finite(class_243 value) {return value != null && Double.isFinite(value.field_1352) && Double.isFinite(value.field_1351) && Double.isFinite(value.field_1350);}
}
