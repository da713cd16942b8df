/*
 * Chooses what a powered mob does in combat and how it should fly, keeping per-mob combat memory
 * between calls. observe is the hub: it refreshes target tracking and progress in MobCombatMemory,
 * builds a MobCombatSnapshot, and re-picks a tactical mode on jittered hold and replan timers.
 * decide weighs each eligible ability against a melee utility and returns melee, start-ability,
 * reposition or wait; flightDirective turns the same snapshot plus any active ability into a
 * flight mode and focus point. The onAbilityStarted, onAbilityFinished, onMelee and onTargetLost
 * callbacks feed results back into memory, queue follow-up intents and force replans, and cleanup
 * drops a mob's entry.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.strength.SuperStrengthManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;

public final class MobCombatDirector {
    /**
     * Mode holds last 20 to 50 ticks inclusive; modeHoldTicks draws the exact length from a hash
     * of the mob's UUID and the tick, which spreads mode changes across mobs.
     */
    private static final long MIN_MODE_HOLD_TICKS = 20L;
    private static final long MAX_MODE_HOLD_TICKS = 50L;
    /**
     * Replans come every 8 to 14 ticks, drawn the same hashed way in replanIntervalTicks.
     */
    private static final long MIN_REPLAN_INTERVAL_TICKS = 8L;
    private static final long MAX_REPLAN_INTERVAL_TICKS = 14L;
    /**
     * At or below 12% resource, selectMode picks RECOVER and shouldReplan forces a replan; RECOVER
     * then stays valid while resource is at or below 20%, so the mode does not flicker around a
     * single threshold.
     */
    private static final double SEVERE_RESOURCE_FRACTION = 0.12D;
    private static final double LOW_RESOURCE_FRACTION = 0.20D;
    /**
     * Keyed by the mob's UUID; entries are created lazily by memory() and removed only by cleanup,
     * so callers must call cleanup when a mob goes away or the map keeps growing.
     */
    private static final Map<UUID, MobCombatMemory> MEMORY = new ConcurrentHashMap<>();

    private MobCombatDirector() {
    }

    /**
     * Returns the mob's memory, creating an empty one on first use; a null mob yields null, which
     * the other entry points avoid by checking the mob first.
     */
    public static MobCombatMemory memory(class_1308 mob) {
        if (mob == null) {
            return null;
        }
        return MEMORY.computeIfAbsent(mob.method_5667(), ignored -> new MobCombatMemory());
    }

    /**
     * Refreshes memory for this tick and returns the snapshot the rest of the class works from. A
     * target that fails validTarget is treated as no target. Repeated calls in the same tick for
     * the same target skip progress tracking and replanning, so decide and flightDirective can
     * both call it without double-counting.
     */
    public static MobCombatSnapshot observe(class_1308 mob, class_1309 target, Power power) {
        if (mob == null) {
            return emptySnapshot();
        }
        MobCombatMemory memory = memory(mob);
        class_2960 powerId = power == null ? null : power.getId();
        memory.setPower(powerId);

        class_1309 validTarget = validTarget(mob, target) ? target : null;
        long tick = mob.method_37908().method_8510();
        UUID targetId = validTarget == null ? null : validTarget.method_5667();
        // Same tick and same target id: progress and replanning already ran this tick, so only the
        // snapshot is rebuilt.
        if (memory.lastObservedTick() == tick && java.util.Objects.equals(memory.targetUuid(), targetId)) {
            return buildSnapshot(mob, validTarget, power, memory, tick);
        }

        class_243 targetPosition = validTarget == null ? null : validTarget.method_33571();
        class_243 targetVelocity = validTarget == null ? null : validTarget.method_18798();
        // A new or lost target invalidates the current plan, so the replan timer is bypassed.
        boolean targetChanged = memory.rememberTarget(validTarget == null ? null : validTarget.method_5667(),
                targetPosition, targetVelocity);
        if (targetChanged) {
            memory.forceReplan();
        }
        // Without a target no range or progress is recorded and the mode is left as is; stamping
        // the tick lets the early return above catch further calls this tick.
        if (validTarget == null) {
            memory.setLastObservedTick(tick);
            return buildSnapshot(mob, null, power, memory, tick);
        }

        // Progress tracking feeds noProgressTicks, which selectMode, modeStillValid and
        // shouldReposition read.
        double range = finiteDistance(mob, validTarget);
        boolean lineOfSight = mob.method_6057(validTarget);
        memory.observeProgress(range, lineOfSight, tick);
        // This snapshot carries the old mode; it is rebuilt after replanning so callers see the
        // newly chosen one.
        MobCombatSnapshot snapshot = buildSnapshot(mob, validTarget, power, memory, tick);
        if (shouldReplan(memory, snapshot)) {
            MobCombatMemory.Mode previousMode = memory.mode();
            long previousModeUntil = memory.modeUntilTick();
            // selectMode may keep the old mode. A new hold starts only when the mode actually
            // changed, the old hold ran out, or the old mode no longer fits; otherwise
            // modeUntilTick is kept, so re-selecting the same mode never extends its hold.
            selectMode(memory, snapshot);
            if (memory.mode() != previousMode || tick >= previousModeUntil
                    || !modeStillValid(previousMode, snapshot)) {
                memory.setModeUntilTick(tick + modeHoldTicks(mob, tick));
            }
            // Each replan schedules the next one 8 to 14 ticks ahead.
            memory.setNextReplanTick(tick + replanIntervalTicks(mob, tick));
            snapshot = buildSnapshot(mob, validTarget, power, memory, tick);
        }
        return snapshot;
    }

    /**
     * Both this and snapshot delegate to observe and share its same-tick caching.
     */
    public static MobCombatSnapshot updateSensors(class_1308 mob, class_1309 target, Power power) {
        return observe(mob, target, power);
    }

    public static MobCombatSnapshot snapshot(class_1308 mob, class_1309 target, Power power) {
        return observe(mob, target, power);
    }

    /**
     * Returns one action in priority order: melee when its utility is at least 2 and within 0.10
     * of the best ability; an ability when it beats both 1.0 and melee by more than 0.10; melee as
     * a fallback; otherwise reposition or wait. Example: best ability 5.0 and melee 4.95 picks
     * melee, while melee 4.0 against 4.2 fails the melee test (4.0 < 4.1) and picks the ability
     * because 4.2 > 4.1.
     */
    public static MobCombatDecision decide(class_1308 mob, class_1309 target, Power power) {
        if (mob == null || power == null || !validTarget(mob, target)) {
            return MobCombatDecision.waitDecision();
        }

        MobCombatSnapshot snapshot = observe(mob, target, power);
        MobCombatMemory memory = memory(mob);
        if (!snapshot.hasTarget()) {
            return MobCombatDecision.waitDecision();
        }

        MobPowerCaster caster = new MobPowerCaster(mob, target);
        // validFollowUp may clear an expired or unreachable follow-up from memory as a side
        // effect.
        MobCombatMemory.FollowUpIntent followUp = validFollowUp(memory, snapshot, caster, power);
        // During the global cooldown buildSnapshot lists no eligible abilities, so only a melee
        // with utility above 2 is taken; otherwise the mob moves or waits.
        if (snapshot.globalCooldown() > 0) {
            if (meleeIsAvailable(mob, target) && meleeUtility(mob, target, power, snapshot, followUp) > 2.0D) {
                return MobCombatDecision.melee();
            }
            return shouldReposition(snapshot) ? MobCombatDecision.reposition() : MobCombatDecision.waitDecision();
        }

        ScoredAbility best = bestAbility(mob, caster, snapshot, memory, followUp);
        double meleeScore = meleeUtility(mob, target, power, snapshot, followUp);
        if (meleeIsAvailable(mob, target) && meleeScore >= 2.0D
                && (best == null || meleeScore >= best.score() - 0.10D)) {
            return MobCombatDecision.melee();
        }
        if (best != null && best.score() > Math.max(1.0D, meleeScore + 0.10D)) {
            return MobCombatDecision.startAbility(best.spec());
        }
        // No eligible ability at all: melee whenever it is available, even with a non-positive
        // utility.
        if (!snapshot.hasEligibleAbility() && meleeIsAvailable(mob, target)) {
            return MobCombatDecision.melee();
        }
        // Abilities exist but scored too low: any positive melee utility still beats idling.
        if (meleeIsAvailable(mob, target) && meleeScore > 0.0D) {
            return MobCombatDecision.melee();
        }
        return shouldReposition(snapshot) ? MobCombatDecision.reposition() : MobCombatDecision.waitDecision();
    }

    /**
     * Marks the ability active under its role, queues the follow-up it implies and forces a
     * replan. It re-observes first, with the entity from method_5968 as target and the mob's
     * effective power, so followUpFor reads a fresh list of eligible abilities.
     */
    public static void onAbilityStarted(class_1308 mob, MobAbilitySpec spec) {
        if (mob == null || spec == null) {
            return;
        }
        MobCombatMemory memory = memory(mob);
        MobCombatSnapshot snapshot = observe(mob, mob.method_5968(), MobPowerManager.getEffectivePower(mob));
        MobAbilityTactics.Role role = roleOf(spec, snapshot, new MobPowerCaster(mob, mob.method_5968()));
        long tick = mob.method_37908().method_8510();
        memory.setActiveAction(spec, role.name(), tick);
        memory.queueFollowUp(followUpFor(mob, spec, role, snapshot));
        memory.forceReplan();
    }

    public static void onAbilityFinished(class_1308 mob, MobAbilitySpec spec, boolean aborted) {
        if (mob == null || spec == null) {
            return;
        }
        MobCombatMemory memory = memory(mob);
        // Read before clearActiveAction so the role recorded is the one stored when the ability
        // started.
        String role = memory.activeRole();
        // Only completed abilities count toward repetition penalties; an aborted one also drops
        // its queued follow-up, while a completed one keeps it so the chain can continue.
        if (!aborted) {
            memory.recordAbility(spec.id(), role, mob.method_37908().method_8510());
        }
        memory.clearActiveAction();
        if (aborted) {
            memory.clearFollowUp();
        }
        memory.forceReplan();
    }

    /**
     * The two-argument form treats the ability as completed.
     */
    public static void onAbilityFinished(class_1308 mob, MobAbilitySpec spec) {
        onAbilityFinished(mob, spec, false);
    }

    /**
     * A melee swing counts as a use with no ability id under the MELEE role, consumes any queued
     * follow-up and forces a replan.
     */
    public static void onMelee(class_1308 mob) {
        if (mob == null) {
            return;
        }
        MobCombatMemory memory = memory(mob);
        memory.recordAbility(null, MobAbilityTactics.Role.MELEE.name(), mob.method_37908().method_8510());
        memory.clearFollowUp();
        memory.forceReplan();
    }

    public static void onTargetLost(class_1308 mob) {
        if (mob == null) {
            return;
        }
        MobCombatMemory memory = memory(mob);
        // Re-marking is skipped only when this tick was already observed with no target; in every
        // other case memory is flagged targetless.
        if (memory.lastObservedTick() != mob.method_37908().method_8510() || memory.targetUuid() != null) {
            memory.markTargetless();
        }
    }

    /**
     * Both overloads remove the mob's memory entry; the UUID form works without the mob object.
     */
    public static void cleanup(class_1308 mob) {
        if (mob != null) {
            MEMORY.remove(mob.method_5667());
        }
    }

    public static void cleanup(UUID mobUuid) {
        if (mobUuid != null) {
            MEMORY.remove(mobUuid);
        }
    }

    /**
     * Checks in order: no target (land if aerial, else grounded), a live ground-only follow-up or
     * an active ground-requiring ability (land near the target), no reason to fly (grounded), then
     * DIVE, TAKEOFF, ASCEND, STRAFE for a sustained ranged action, INTERCEPT, CONTACT_PASS, STRAFE
     * for ranged or field roles, and finally ORBIT. The first match wins, so reordering these
     * checks changes behaviour.
     */
    public static MobFlightDirective flightDirective(class_1308 mob, class_1309 target) {
        if (mob == null) {
            return directive(MobFlightDirective.Mode.GROUNDED, class_243.field_1353, 0.0D, 0.0D, false);
        }
        Power power = MobPowerManager.getEffectivePower(mob);
        // Read without creating; when it is missing and there is a target, observe creates it.
        MobCombatMemory memory = MEMORY.get(mob.method_5667());
        class_1309 validTarget = validTarget(mob, target) ? target : null;
        if (memory == null && validTarget != null) {
            observe(mob, validTarget, power);
            memory = MEMORY.get(mob.method_5667());
        }
        if (validTarget == null) {
            MobFlightDirective.Mode mode = MobFlightController.isAerial(mob)
                    ? MobFlightDirective.Mode.LAND
                    : MobFlightDirective.Mode.GROUNDED;
            return directive(mode, mob.method_19538(), 0.0D, 0.0D, false);
        }

        // When observe already ran above this tick for the same target, this call hits its
        // same-tick early return.
        MobCombatSnapshot snapshot = observe(mob, validTarget, power);
        // Read straight from memory, not through validFollowUp, so expiry is checked inline here.
        MobCombatMemory.FollowUpIntent followUp = memory == null ? null : memory.queuedFollowUp();
        if (followUp != null && followUp.groundOnly() && followUp.expiresAt() >= snapshot.tick()) {
            MobFlightDirective.Mode mode = MobFlightController.isAerial(mob)
                    ? MobFlightDirective.Mode.LAND
                    : MobFlightDirective.Mode.GROUNDED;
            return directive(mode, validTarget.method_33571(), 0.0D, 0.0D, false);
        }

        MobPowerCaster caster = new MobPowerCaster(mob, validTarget);
        MobAbilitySpec activeSpec = memory == null ? null : memory.activeSpec();
        // Unknown or missing role names give null, which matches none of the role checks below.
        MobAbilityTactics.Role activeRole = roleFromName(memory == null ? null : memory.activeRole());
        if (activeSpec != null && activeSpec.requiresGround()) {
            MobFlightDirective.Mode mode = MobFlightController.isAerial(mob)
                    ? MobFlightDirective.Mode.LAND
                    : MobFlightDirective.Mode.GROUNDED;
            return directive(mode, validTarget.method_33571(), 0.0D, 0.0D, false);
        }

        boolean activeAerialTactic = activeSpec != null
                && (activeSpec.flightCapability() != MobAbilitySpec.FlightCapability.NONE
                || MobAbilityTactics.profile(activeSpec).prefersAerial());
        boolean sustainedRangedAction = activeSpec != null
                && !activeSpec.requiresGround()
                && activeSpec.flightCapability() != MobAbilitySpec.FlightCapability.NONE
                && activeSpec.sustained()
                && (activeRole == MobAbilityTactics.Role.PRESSURE
                || activeRole == MobAbilityTactics.Role.SUSTAINED
                || activeRole == MobAbilityTactics.Role.HEAVY);
        boolean rangedAerialTactic = hasUsefulAerialTactic(caster, power, snapshot);
        // Any one term is enough to fly; && binds tighter than ||, so each of the last two lines
        // means that condition together with range over 8.
        boolean needsFlight = activeAerialTactic
                || rangedAerialTactic
                || snapshot.casterAirborne()
                || snapshot.targetAirborne()
                || Math.abs(snapshot.verticalDifference()) >= 2.5D
                || snapshot.targetEscaping() && snapshot.range() > 8.0D
                || !snapshot.lineOfSight() && snapshot.range() > 8.0D;
        if (!needsFlight) {
            return directive(MobFlightDirective.Mode.GROUNDED, validTarget.method_33571(),
                    Math.max(0.0D, snapshot.range()), 0.0D, false);
        }

        class_243 lead = leadTarget(validTarget, snapshot.targetVelocity(), snapshot.range());
        MobAbilityTactics.Profile activeProfile = activeSpec == null
                ? null
                : MobAbilityTactics.profile(activeSpec);
        // With an active profile the midpoint of its preferred range is used, e.g. 4 and 12 give
        // 8; without one the current range is clamped, so 3 becomes 6.
        double preferredRange = activeProfile == null
                ? clamp(snapshot.range(), 6.0D, 10.0D)
                : clamp((activeProfile.preferredMinRange() + activeProfile.preferredMaxRange()) * 0.5D, 6.0D, 14.0D);
        // Rising targets raise the hover height: vertical speed 0.4 gives 4.4, and anything at or
        // below 0 gives 4, capped at 9.
        double preferredAltitude = clamp(4.0D + Math.max(0.0D, snapshot.targetVerticalSpeed()), 4.0D, 9.0D);
        // Contact passes are only allowed while a flight-capable ability is active; the ORBIT
        // fallback always disallows them.
        boolean allowContactPass = activeSpec != null
                && activeSpec.flightCapability() != MobAbilitySpec.FlightCapability.NONE;

        // Target more than 4 below and over 6 away: dive toward the lead point.
        if (snapshot.verticalDifference() < -4.0D && snapshot.range() > 6.0D) {
            return directive(MobFlightDirective.Mode.DIVE, lead, preferredRange, preferredAltitude, allowContactPass);
        }
        if (!snapshot.casterAirborne()) {
            // Takeoff aims straight up at the higher of 3 above the mob and the target's
            // method_23320 plus preferred altitude; mob at 64 and target at 64 with altitude 4.4
            // give 68.4.
            class_243 takeoffFocus = new class_243(mob.method_23317(),
                    Math.max(mob.method_23318() + 3.0D, validTarget.method_23320() + preferredAltitude),
                    mob.method_23321());
            return directive(MobFlightDirective.Mode.TAKEOFF, takeoffFocus, preferredRange, preferredAltitude,
                    allowContactPass);
        }
        // Target well above and the mob more than 0.5 short of the wanted height: climb in place
        // to that height.
        if (snapshot.verticalDifference() > 2.5D
                && mob.method_23318() < validTarget.method_23320() + preferredAltitude - 0.5D) {
            return directive(MobFlightDirective.Mode.ASCEND,
                    new class_243(mob.method_23317(), validTarget.method_23320() + preferredAltitude,
                            mob.method_23321()),
                    preferredRange, preferredAltitude, allowContactPass);
        }
        if (sustainedRangedAction) {
            return directive(MobFlightDirective.Mode.STRAFE, lead, preferredRange, preferredAltitude,
                    allowContactPass);
        }
        if (snapshot.targetEscaping() && snapshot.range() > 8.0D) {
            return directive(MobFlightDirective.Mode.INTERCEPT, lead, preferredRange, preferredAltitude,
                    allowContactPass);
        }
        if (allowContactPass && (activeRole == MobAbilityTactics.Role.MOBILITY
                || activeRole == MobAbilityTactics.Role.MELEE)) {
            return directive(MobFlightDirective.Mode.CONTACT_PASS, lead, preferredRange, preferredAltitude, true);
        }
        // Remaining ranged and field roles strafe; anything else, including no active ability,
        // orbits.
        if (activeRole == MobAbilityTactics.Role.PRESSURE
                || activeRole == MobAbilityTactics.Role.SUSTAINED
                || activeRole == MobAbilityTactics.Role.HEAVY
                || activeRole == MobAbilityTactics.Role.FIELD) {
            return directive(MobFlightDirective.Mode.STRAFE, lead, preferredRange, preferredAltitude,
                    allowContactPass);
        }
        return directive(MobFlightDirective.Mode.ORBIT, orbitFocus(mob, validTarget, preferredRange,
                        preferredAltitude), preferredRange, preferredAltitude, false);
    }

    /**
     * True when the active ability's adapter either owns flight aim or locks aim. The
     * MobAbilityRuntime built here only serves as a probe for those two queries and is not kept.
     */
    public static boolean activeAbilityLocksAim(class_1308 mob, class_1309 target) {
        if (mob == null) {
            return false;
        }
        MobCombatMemory memory = MEMORY.get(mob.method_5667());
        MobAbilitySpec activeSpec = memory == null ? null : memory.activeSpec();
        if (activeSpec == null) {
            return false;
        }
        MobPowerCaster caster = new MobPowerCaster(mob, target);
        MobAbilityRuntime probe = new MobAbilityRuntime(activeSpec, target);
        return activeSpec.adapter().ownsFlightAim(caster, probe)
                || activeSpec.adapter().locksAim(caster, probe);
    }

    /**
     * Reads memory without creating it, so a mob never observed returns false.
     */
    public static boolean activeAbilityPrefersStableAim(class_1308 mob) {
        if (mob == null) {
            return false;
        }
        MobCombatMemory memory = MEMORY.get(mob.method_5667());
        MobAbilitySpec activeSpec = memory == null ? null : memory.activeSpec();
        return activeSpec != null && MobAbilityTactics.profile(activeSpec).prefersStableAim();
    }

    /**
     * Neutral snapshot for a null mob: no target, zero distances and cooldowns, empty map and
     * list, and RECOVER mode.
     */
    private static MobCombatSnapshot emptySnapshot() {
        return new MobCombatSnapshot(null, null, null, 0L, 0.0D, 0.0D, 0.0D,
                false, 0.0D, 0.0D, false, false, false, 0.0D, 0.0D, false,
                0, Map.of(), List.of(), class_243.field_1353, class_243.field_1353,
                class_243.field_1353, 0, 0, MobCombatMemory.Mode.RECOVER);
    }

    /**
     * Gathers geometry, motion, health, resource and cooldown state into one snapshot; memory
     * supplies only noProgressTicks, targetlessTicks and the current mode. With no target every
     * target-relative value is zero and no abilities are listed.
     */
    private static MobCombatSnapshot buildSnapshot(class_1308 mob, class_1309 target, Power power,
            MobCombatMemory memory, long tick) {
        MobPowerCaster caster = target == null ? null : new MobPowerCaster(mob, target);
        double range = target == null ? 0.0D : finiteDistance(mob, target);
        double dx = target == null ? 0.0D : target.method_23317() - mob.method_23317();
        double dz = target == null ? 0.0D : target.method_23321() - mob.method_23321();
        double horizontalRange = Math.sqrt(dx * dx + dz * dz);
        double verticalDifference = target == null ? 0.0D : target.method_23320() - mob.method_23320();
        class_243 targetVelocity = target == null ? class_243.field_1353 : safeVelocity(target.method_18798());
        double targetHorizontalSpeed = Math.sqrt(targetVelocity.field_1352 * targetVelocity.field_1352
                + targetVelocity.field_1350 * targetVelocity.field_1350);
        // Target speed projected onto the horizontal direction away from the mob: dx 3, dz 4
        // (range 5) with velocity 0.3, 0.4 gives (0.9 + 1.6) / 5 = 0.5, which counts as escaping.
        // Range near zero leaves it 0.
        double radialSpeed = 0.0D;
        if (horizontalRange > 0.000001D) {
            radialSpeed = (targetVelocity.field_1352 * dx + targetVelocity.field_1350 * dz) / horizontalRange;
        }

        boolean lineOfSight = target != null && mob.method_6057(target);
        // Over 0.035 outward is escaping, under -0.035 is closing; in between neither flag is set.
        boolean targetEscaping = target != null && radialSpeed > 0.035D;
        boolean targetClosing = target != null && radialSpeed < -0.035D;
        boolean targetAirborne = target != null && !target.method_24828() && !target.method_5799();
        // A non-positive method_6063 would make the ratio meaningless, so it counts as full
        // health; the result is clamped to 0..1.
        double healthFraction = fraction(mob.method_6063() <= 0.0F ? 1.0D : mob.method_6032() / mob.method_6063());
        double resourceFraction = resourceFraction(mob, power);
        boolean casterAirborne = !mob.method_24828() && !mob.method_5799();
        int globalCooldown = MobPowerManager.getGlobalCooldown(mob);
        Map<class_2960, Integer> cooldowns = MobPowerManager.getAbilityCooldowns(mob);
        List<MobAbilitySpec> eligible = new ArrayList<>();
        // Abilities are listed only with a target, a power and no global cooldown; each spec must
        // also be off its own cooldown and pass isEligible.
        if (caster != null && power != null && globalCooldown <= 0) {
            for (MobAbilitySpec spec : MobPowerBehaviorRegistry.specs(power)) {
                if (MobPowerManager.getAbilityCooldown(mob, spec.id()) > 0 || !spec.isEligible(caster)) {
                    continue;
                }
                eligible.add(spec);
            }
        }

        return new MobCombatSnapshot(mob, target, power, tick, range, horizontalRange, verticalDifference,
                lineOfSight, targetHorizontalSpeed, targetVelocity.field_1351, targetEscaping, targetClosing,
                targetAirborne, healthFraction, resourceFraction, casterAirborne, globalCooldown, cooldowns,
                eligible, target == null ? class_243.field_1353 : target.method_33571(), targetVelocity,
                mob.method_18798(), memory.noProgressTicks(), memory.targetlessTicks(), memory.mode());
    }

    /**
     * Computes the mode the situation calls for, checked top to bottom so the first match wins,
     * with RECOVER for a missing or dead target and for low health or resource ahead of any
     * movement mode. The choice is applied only once the current hold has expired or the current
     * mode fails modeStillValid. Entry thresholds are stricter than the keep thresholds, e.g.
     * PURSUE starts at 8 no-progress ticks but stays valid from 6.
     */
    private static void selectMode(MobCombatMemory memory, MobCombatSnapshot snapshot) {
        class_1308 mob = snapshot.mob();
        class_1309 target = snapshot.target();
        Power power = snapshot.power();
        MobCombatMemory.Mode next;
        if (target == null || !target.method_5805()) {
            next = MobCombatMemory.Mode.RECOVER;
        } else if (snapshot.healthFraction() <= 0.22D
                || snapshot.resourceFraction() <= SEVERE_RESOURCE_FRACTION) {
            next = MobCombatMemory.Mode.RECOVER;
        } else if (snapshot.casterAirborne() && memory.queuedFollowUp() != null
                && memory.queuedFollowUp().groundOnly()) {
            next = MobCombatMemory.Mode.LAND_FOR_ATTACK;
        } else if (snapshot.casterAirborne() || snapshot.targetAirborne()
                || Math.abs(snapshot.verticalDifference()) > 2.5D) {
            next = MobCombatMemory.Mode.AERIAL_CONTROL;
        } else if (snapshot.targetEscaping() && snapshot.range() > 7.0D) {
            next = MobCombatMemory.Mode.PURSUE;
        } else if ((!snapshot.lineOfSight() || snapshot.noProgressTicks() >= 8) && snapshot.range() > 6.0D) {
            next = MobCombatMemory.Mode.PURSUE;
        } else if (snapshot.targetClosing() && snapshot.range() > 5.0D && !isMeleeCapable(mob, power)) {
            next = MobCombatMemory.Mode.KITE;
        } else if (snapshot.range() > 6.0D && !snapshot.hasEligibleAbility()) {
            next = MobCombatMemory.Mode.CLOSE;
        } else if (snapshot.range() <= 4.5D) {
            next = MobCombatMemory.Mode.ENGAGE;
        } else {
            next = MobCombatMemory.Mode.PRESSURE;
        }

        boolean holdExpired = snapshot.tick() >= memory.modeUntilTick();
        if (holdExpired || !modeStillValid(memory.mode(), snapshot)) {
            memory.setMode(next);
        }
    }

    /**
     * Replans on first observation (lastObservedTick equal to Long.MIN_VALUE), when the timer is
     * due, when the mode no longer fits, or in an emergency. A queued follow-up also triggers it
     * once expired, when its preferred ability is missing for this power, or when that ability is
     * off cooldown yet ineligible; a ground-only follow-up while airborne, or one whose ability is
     * merely cooling down, waits instead.
     */
    private static boolean shouldReplan(MobCombatMemory memory, MobCombatSnapshot snapshot) {
        long tick = snapshot.tick();
        if (memory.lastObservedTick() == Long.MIN_VALUE || tick >= memory.nextReplanTick()) {
            return true;
        }
        if (!modeStillValid(memory.mode(), snapshot)) {
            return true;
        }
        if (snapshot.target() == null || snapshot.healthFraction() <= 0.22D
                || snapshot.resourceFraction() <= SEVERE_RESOURCE_FRACTION) {
            return true;
        }
        MobCombatMemory.FollowUpIntent followUp = memory.queuedFollowUp();
        if (followUp == null) {
            return false;
        }
        if (followUp.expiresAt() < tick) {
            return true;
        }
        if (followUp.preferredAbilityId() == null) {
            return false;
        }
        MobAbilitySpec preferred = findSpec(snapshot.power(), followUp.preferredAbilityId());
        if (preferred == null) {
            return true;
        }
        if (followUp.groundOnly() && snapshot.casterAirborne()) {
            return false;
        }
        if (MobPowerManager.getAbilityCooldown(snapshot.mob(), preferred.id()) > 0) {
            return false;
        }
        return !preferred.isEligible(new MobPowerCaster(snapshot.mob(), snapshot.target()));
    }

    /**
     * Keep conditions for each mode, looser than the entry conditions in selectMode: ENGAGE starts
     * at range 4.5 or less but holds to 7, AERIAL_CONTROL enters above 2.5 vertical difference but
     * holds above 2.0. The switch covers every mode, so a new mode needs a case here.
     */
    private static boolean modeStillValid(MobCombatMemory.Mode mode, MobCombatSnapshot snapshot) {
        return switch (mode) {
            case PURSUE -> snapshot.targetEscaping()
                    || !snapshot.lineOfSight()
                    || snapshot.noProgressTicks() >= 6
                    || snapshot.range() > 7.0D;
            case KITE -> snapshot.targetClosing() && snapshot.range() > 4.0D;
            case LAND_FOR_ATTACK -> snapshot.casterAirborne() && snapshot.target() != null;
            case AERIAL_CONTROL -> snapshot.casterAirborne() || snapshot.targetAirborne()
                    || Math.abs(snapshot.verticalDifference()) > 2.0D;
            case CLOSE -> snapshot.range() > 4.0D;
            case ENGAGE -> snapshot.range() <= 7.0D;
            case RECOVER -> snapshot.target() == null
                    || snapshot.healthFraction() <= 0.32D
                    || snapshot.resourceFraction() <= LOW_RESOURCE_FRACTION;
            case PRESSURE -> snapshot.target() != null;
        };
    }

    /**
     * Drops non-finite scores and returns the highest; ties compare id strings and max keeps the
     * greater one. Null when nothing is eligible or every score was non-finite.
     */
    private static ScoredAbility bestAbility(class_1308 mob, MobPowerCaster caster, MobCombatSnapshot snapshot,
            MobCombatMemory memory, MobCombatMemory.FollowUpIntent followUp) {
        if (snapshot.eligibleAbilities().isEmpty()) {
            return null;
        }
        return snapshot.eligibleAbilities().stream()
                .map(spec -> new ScoredAbility(spec, scoreAbility(mob, caster, snapshot, memory, spec,
                        followUp)))
                .filter(candidate -> Double.isFinite(candidate.score()))
                .max(Comparator.<ScoredAbility>comparingDouble(ScoredAbility::score)
                        .thenComparing(candidate -> candidate.spec().id().toString()))
                .orElse(null);
    }

    /**
     * Builds the score in stages: fallbackScore plus 2.5 times range fit, then multipliers for
     * repetition, retreat and combo fit, then flat bonuses and penalties, the adapter's modifier
     * if finite, and a jitter within ±0.01. The multipliers scale only the base and range fit:
     * base 5.0 with fit 0.8 gives 7.0, and a repetition multiplier of 0.5 halves it to 3.5 before
     * any flat term.
     */
    private static double scoreAbility(class_1308 mob, MobPowerCaster caster, MobCombatSnapshot snapshot,
            MobCombatMemory memory, MobAbilitySpec spec, MobCombatMemory.FollowUpIntent followUp) {
        MobAbilityTactics.Role role = roleOf(spec, snapshot, caster);
        MobAbilityTactics.Profile profile = MobAbilityTactics.profile(spec);
        double score = fallbackScore(snapshot, spec, role);

        score += MobAbilityTactics.rangeFit(spec, snapshot.range()) * 2.5D;
        int recentUses = memory.recentUses(spec.id(), snapshot.tick());
        score *= MobAbilityTactics.repetitionPenalty(recentUses);
        score *= MobAbilityTactics.retreatModifier(profile,
                snapshot.mode() == MobCombatMemory.Mode.KITE || snapshot.targetEscaping());
        // Payoff roles are favoured while a HEAVY, CLOSE_AOE or CONTROL follow-up is queued,
        // opener roles while in PRESSURE or PURSUE mode.
        boolean payoffNeeded = followUp != null
                && (followUp.kind() == MobCombatMemory.FollowUpKind.HEAVY
                || followUp.kind() == MobCombatMemory.FollowUpKind.CLOSE_AOE
                || followUp.kind() == MobCombatMemory.FollowUpKind.CONTROL);
        boolean openerNeeded = snapshot.mode() == MobCombatMemory.Mode.PRESSURE
                || snapshot.mode() == MobCombatMemory.Mode.PURSUE;
        score *= MobAbilityTactics.comboModifier(profile, openerNeeded, payoffNeeded);
        if (snapshot.lineOfSight() || spec.ignoreLineOfSight()) {
            score += 0.35D;
        }

        if (snapshot.targetEscaping() && (role == MobAbilityTactics.Role.MOBILITY
                || role == MobAbilityTactics.Role.PRESSURE
                || role == MobAbilityTactics.Role.CONTROL)) {
            score += 1.0D;
        }
        if (snapshot.targetClosing() && (role == MobAbilityTactics.Role.CONTROL
                || role == MobAbilityTactics.Role.CLOSE_AOE
                || role == MobAbilityTactics.Role.DEFENSE)) {
            score += 0.8D;
        }
        if (snapshot.healthFraction() < 0.35D) {
            if (role == MobAbilityTactics.Role.RECOVERY
                    || role == MobAbilityTactics.Role.DEFENSE
                    || role == MobAbilityTactics.Role.SUSTAINED) {
                score += 2.0D;
            }
            if (role == MobAbilityTactics.Role.HEAVY) {
                score -= 0.8D;
            }
        }
        if (snapshot.resourceFraction() < 0.20D) {
            if (role == MobAbilityTactics.Role.RECOVERY
                    || role == MobAbilityTactics.Role.DEFENSE
                    || role == MobAbilityTactics.Role.MELEE) {
                score += 1.0D;
            }
            if (role == MobAbilityTactics.Role.HEAVY || role == MobAbilityTactics.Role.SUSTAINED) {
                score -= 1.4D;
            }
        }
        // Stacks on the repetition multiplier: with 2 recent uses it subtracts 1.5 + 2 × 0.75 =
        // 3.0.
        if (memory.recentlyUsed(spec.id(), snapshot.tick())) {
            score -= 1.5D + recentUses * 0.75D;
        }
        if (followUpMatches(followUp, spec, role, snapshot)) {
            score += 3.0D;
        }
        if (snapshot.mode() == MobCombatMemory.Mode.RECOVER && (role == MobAbilityTactics.Role.RECOVERY
                || role == MobAbilityTactics.Role.DEFENSE)) {
            score += 2.0D;
        }
        if (snapshot.mode() == MobCombatMemory.Mode.LAND_FOR_ATTACK && spec.requiresGround()) {
            score += 2.0D;
        }
        // A -6 penalty makes ground-only abilities unlikely to win while airborne without
        // excluding them.
        if (snapshot.casterAirborne() && spec.airbornePolicy() == MobAbilitySpec.AirbornePolicy.GROUND_ONLY) {
            score -= 6.0D;
        }

        double tacticalModifier = spec.adapter().tacticalScoreModifier(caster, snapshot, memory, spec);
        if (Double.isFinite(tacticalModifier)) {
            score += tacticalModifier;
        }
        // The jitter differs per mob, tick and ability but repeats for the same inputs, so equal
        // scores split consistently within a tick.
        return score + deterministicJitter(mob.method_5667(), snapshot.tick(), spec.id());
    }

    /**
     * A CHARGED HEAVY ability in ENGAGE mode starts at 2.4 + 2.8 = 5.2, and 7.2 if it is
     * flight-capable while either side is airborne or the target escapes. The role switch names
     * every role, so a new role needs a case here.
     */
    private static double fallbackScore(MobCombatSnapshot snapshot, MobAbilitySpec spec,
            MobAbilityTactics.Role role) {
        double score = switch (spec.weightClass()) {
            case CHARGED -> 2.4D;
            case UTILITY -> 1.7D;
            default -> 2.0D;
        };
        score += switch (role) {
            case MELEE -> snapshot.range() <= 5.0D ? 3.5D : 0.4D;
            case PRESSURE, SUSTAINED -> snapshot.mode() == MobCombatMemory.Mode.PRESSURE ? 2.3D : 1.3D;
            case HEAVY -> snapshot.mode() == MobCombatMemory.Mode.ENGAGE
                    || snapshot.mode() == MobCombatMemory.Mode.PRESSURE ? 2.8D : 0.8D;
            case CLOSE_AOE -> snapshot.range() <= 8.0D ? 2.7D : 0.7D;
            case CONTROL -> !snapshot.targetClosing() && !snapshot.targetEscaping() ? 1.0D : 2.5D;
            case MOBILITY -> !snapshot.targetEscaping() && snapshot.mode() != MobCombatMemory.Mode.PURSUE
                    ? 0.8D : 2.6D;
            case DEFENSE -> snapshot.healthFraction() < 0.45D ? 3.0D : 0.5D;
            case RECOVERY -> snapshot.healthFraction() < 0.55D || snapshot.resourceFraction() < 0.35D ? 3.5D : 0.3D;
            case FIELD -> snapshot.mode() == MobCombatMemory.Mode.KITE ? 1.8D : 0.5D;
            case STATE -> 0.4D;
        };
        if (spec.flightCapability() != MobAbilitySpec.FlightCapability.NONE
                && (snapshot.targetAirborne() || snapshot.casterAirborne() || snapshot.targetEscaping())) {
            score += 2.0D;
        }
        return score;
    }

    /**
     * Returns -100 for a dead or missing target, or when the mob is aerial and cannot do aerial
     * melee, far below every threshold in decide. Example: a melee-capable mob at range 5 where
     * method_42150 is false gets 4.5 + 1.5 = 6.0, then loses 4.5 if an eligible pressure,
     * sustained or heavy ability fits the range above 0.25, leaving 1.5 before mode and motion
     * adjustments.
     */
    private static double meleeUtility(class_1308 mob, class_1309 target, Power power,
            MobCombatSnapshot snapshot, MobCombatMemory.FollowUpIntent followUp) {
        if (target == null || !target.method_5805() || MobFlightController.isAerial(mob)
                && !MobFlightController.canPerformAerialMelee(mob, target)) {
            return -100.0D;
        }
        double score = isMeleeCapable(mob, power) ? 4.5D : 1.5D;
        if (mob.method_42150(target)) {
            score += 4.0D;
        } else if (snapshot.range() <= 6.0D) {
            score += 1.5D;
        }
        boolean usefulRangedAbility = snapshot.eligibleAbilities().stream().anyMatch(spec -> {
            MobAbilityTactics.Role role = MobAbilityTactics.profile(spec).role();
            return (role == MobAbilityTactics.Role.PRESSURE
                    || role == MobAbilityTactics.Role.SUSTAINED
                    || role == MobAbilityTactics.Role.HEAVY)
                    && MobAbilityTactics.rangeFit(spec, snapshot.range()) > 0.25D;
        });
        if (usefulRangedAbility && !mob.method_42150(target)) {
            score -= 4.5D;
        }
        if (!snapshot.lineOfSight()) {
            score -= 2.0D;
        }
        if (snapshot.mode() == MobCombatMemory.Mode.RECOVER || snapshot.mode() == MobCombatMemory.Mode.ENGAGE) {
            score += 1.5D;
        }
        if (snapshot.targetEscaping()) {
            score -= 0.8D;
        }
        if (snapshot.targetClosing()) {
            score += 0.6D;
        }
        if (followUp != null && followUp.kind() == MobCombatMemory.FollowUpKind.MELEE) {
            score += 3.0D;
        }
        return score;
    }

    /**
     * Same checks as validTarget plus the aerial melee restriction.
     */
    private static boolean meleeIsAvailable(class_1308 mob, class_1309 target) {
        return mob != null && target != null && target.method_5805()
                && target.method_37908() == mob.method_37908()
                && (!MobFlightController.isAerial(mob) || MobFlightController.canPerformAerialMelee(mob, target));
    }

    /**
     * Any one of these makes decide reposition instead of wait when neither melee nor an ability
     * was chosen.
     */
    private static boolean shouldReposition(MobCombatSnapshot snapshot) {
        return snapshot.range() > 5.0D
                || snapshot.targetEscaping()
                || !snapshot.lineOfSight()
                || snapshot.noProgressTicks() >= 6
                || snapshot.mode() == MobCombatMemory.Mode.PURSUE
                || snapshot.mode() == MobCombatMemory.Mode.CLOSE;
    }

    /**
     * Expired intents are cleared. During a global cooldown the intent is returned unchanged,
     * since eligibility cannot be judged. One with a preferred ability is dropped only when that
     * ability is missing, or is not ground-deferred, off cooldown and ineligible, and in both
     * cases no eligible ability matches the intent. Intents without a preferred id stay until
     * expiry.
     */
    private static MobCombatMemory.FollowUpIntent validFollowUp(MobCombatMemory memory,
            MobCombatSnapshot snapshot, MobPowerCaster caster, Power power) {
        MobCombatMemory.FollowUpIntent followUp = memory.queuedFollowUp();
        if (followUp == null) {
            return null;
        }
        if (followUp.expiresAt() < snapshot.tick()) {
            memory.clearFollowUp();
            return null;
        }
        if (MobPowerManager.getGlobalCooldown(caster.mob()) > 0) {
            return followUp;
        }
        if (followUp.preferredAbilityId() != null) {
            MobAbilitySpec preferred = findSpec(power, followUp.preferredAbilityId());
            boolean groundDeferred = followUp.groundOnly() && snapshot.casterAirborne();
            boolean preferredOnCooldown = preferred != null
                    && MobPowerManager.getAbilityCooldown(caster.mob(), preferred.id()) > 0;
            if ((preferred == null || !groundDeferred && !preferredOnCooldown && !preferred.isEligible(caster))
                    && snapshot.eligibleAbilities().stream().noneMatch(spec ->
                    followUpMatches(followUp, spec, roleOf(spec, snapshot, caster), snapshot))) {
                memory.clearFollowUp();
                return null;
            }
        }
        return followUp;
    }

    /**
     * Maps the started ability's role to the next intended kind, e.g. HEAVY leads to CLOSE_AOE and
     * CLOSE_AOE to MELEE; pressure and control roles first look for another eligible HEAVY (or
     * CLOSE_AOE) ability. Any flight-capable ability or AERIAL_CONTROL mode overrides the kind
     * with STRAFE. Intents expire 36 ticks after the current tick.
     */
    private static MobCombatMemory.FollowUpIntent followUpFor(class_1308 mob, MobAbilitySpec spec,
            MobAbilityTactics.Role role, MobCombatSnapshot snapshot) {
        MobCombatMemory.FollowUpKind kind = switch (role) {
            case MELEE -> MobCombatMemory.FollowUpKind.PRESSURE;
            case PRESSURE, SUSTAINED -> hasEligibleRole(snapshot, spec, MobAbilityTactics.Role.HEAVY)
                    ? MobCombatMemory.FollowUpKind.HEAVY
                    : MobCombatMemory.FollowUpKind.REPOSITION;
            case HEAVY -> MobCombatMemory.FollowUpKind.CLOSE_AOE;
            case CLOSE_AOE -> MobCombatMemory.FollowUpKind.MELEE;
            case CONTROL -> hasEligibleRole(snapshot, spec, MobAbilityTactics.Role.HEAVY)
                    ? MobCombatMemory.FollowUpKind.HEAVY
                    : hasEligibleRole(snapshot, spec, MobAbilityTactics.Role.CLOSE_AOE)
                    ? MobCombatMemory.FollowUpKind.CLOSE_AOE
                    : MobCombatMemory.FollowUpKind.REPOSITION;
            case MOBILITY -> MobCombatMemory.FollowUpKind.MELEE;
            case DEFENSE, RECOVERY -> MobCombatMemory.FollowUpKind.RECOVERY;
            case FIELD, STATE -> MobCombatMemory.FollowUpKind.REPOSITION;
        };
        if (spec.flightCapability() != MobAbilitySpec.FlightCapability.NONE
                || snapshot.mode() == MobCombatMemory.Mode.AERIAL_CONTROL) {
            kind = MobCombatMemory.FollowUpKind.STRAFE;
        }
        // The STARLIGHT power's starlight_charged ability always chains into starlight_tap as a
        // pressure follow-up, bypassing preferredFollowUpId and the STRAFE override above.
        if (snapshot.power() == ModPowers.STARLIGHT && "starlight_charged".equals(spec.id().method_12832())) {
            kind = MobCombatMemory.FollowUpKind.PRESSURE;
            boolean groundOnly = false;
            return new MobCombatMemory.FollowUpIntent(kind,
                    MobPowerBehaviorRegistry.ability("starlight_tap"), groundOnly,
                    mob.method_37908().method_8510() + 36L);
        }

        // Only MELEE and GROUNDED_CLOSE intents require the ground, so after the STRAFE override a
        // flight-capable ability never queues a ground-only intent.
        boolean groundOnly = kind == MobCombatMemory.FollowUpKind.GROUNDED_CLOSE
                || kind == MobCombatMemory.FollowUpKind.MELEE;
        class_2960 preferred = preferredFollowUpId(mob, spec, kind, snapshot);
        return new MobCombatMemory.FollowUpIntent(kind, preferred, groundOnly,
                mob.method_37908().method_8510() + 36L);
    }

    /**
     * Returns the id of the first spec, in the order specs gives them, that is not the current
     * one, is not airborne-only unless the mob is airborne, matches the intent kind, is off
     * cooldown and passes isEligible; null with no power or no match. The probe intent used for
     * matching never expires and is ground-only exactly when the kind is MELEE.
     */
    private static class_2960 preferredFollowUpId(class_1308 mob, MobAbilitySpec current,
            MobCombatMemory.FollowUpKind kind, MobCombatSnapshot snapshot) {
        Power power = snapshot.power();
        if (power == null) {
            return null;
        }
        MobPowerCaster caster = new MobPowerCaster(mob, snapshot.target());
        return MobPowerBehaviorRegistry.specs(power).stream()
                .filter(candidate -> candidate != current)
                .filter(candidate -> candidate.airbornePolicy() != MobAbilitySpec.AirbornePolicy.AIRBORNE_ONLY
                        || snapshot.casterAirborne())
                .filter(candidate -> followUpMatches(new MobCombatMemory.FollowUpIntent(kind, candidate.id(),
                        kind == MobCombatMemory.FollowUpKind.MELEE, Long.MAX_VALUE), candidate,
                        roleOf(candidate, snapshot, caster), snapshot))
                .filter(candidate -> MobPowerManager.getAbilityCooldown(mob, candidate.id()) <= 0
                        && candidate.isEligible(caster))
                .map(MobAbilitySpec::id)
                .findFirst()
                .orElse(null);
    }

    /**
     * Decides which roles satisfy each intent kind. A ground-only intent rejects airborne-only
     * abilities outright; REPOSITION and STRAFE also accept any flight-capable ability whatever
     * its role, and GROUNDED_CLOSE additionally needs the mob on the ground.
     */
    private static boolean followUpMatches(MobCombatMemory.FollowUpIntent followUp, MobAbilitySpec spec,
            MobAbilityTactics.Role role, MobCombatSnapshot snapshot) {
        if (followUp == null) {
            return false;
        }
        if (followUp.groundOnly() && spec.airbornePolicy() == MobAbilitySpec.AirbornePolicy.AIRBORNE_ONLY) {
            return false;
        }
        return switch (followUp.kind()) {
            case MELEE -> role == MobAbilityTactics.Role.MELEE
                    || role == MobAbilityTactics.Role.CLOSE_AOE
                    || role == MobAbilityTactics.Role.HEAVY;
            case PRESSURE -> role == MobAbilityTactics.Role.PRESSURE
                    || role == MobAbilityTactics.Role.SUSTAINED
                    || role == MobAbilityTactics.Role.CONTROL;
            case HEAVY -> role == MobAbilityTactics.Role.HEAVY;
            case CLOSE_AOE -> role == MobAbilityTactics.Role.CLOSE_AOE
                    || role == MobAbilityTactics.Role.CONTROL;
            case CONTROL -> role == MobAbilityTactics.Role.CONTROL
                    || role == MobAbilityTactics.Role.CLOSE_AOE;
            case REPOSITION -> role == MobAbilityTactics.Role.MOBILITY
                    || role == MobAbilityTactics.Role.CONTROL
                    || spec.flightCapability() != MobAbilitySpec.FlightCapability.NONE;
            case STRAFE -> spec.flightCapability() != MobAbilitySpec.FlightCapability.NONE
                    || role == MobAbilityTactics.Role.MOBILITY;
            case GROUNDED_CLOSE -> (role == MobAbilityTactics.Role.MELEE
                    || role == MobAbilityTactics.Role.CLOSE_AOE) && !snapshot.casterAirborne();
            case RECOVERY -> role == MobAbilityTactics.Role.RECOVERY
                    || role == MobAbilityTactics.Role.DEFENSE
                    || role == MobAbilityTactics.Role.SUSTAINED;
        };
    }

    /**
     * The role comes from the ability's tactics profile.
     */
    private static MobAbilityTactics.Role roleOf(MobAbilitySpec spec, MobCombatSnapshot snapshot,
            MobPowerCaster caster) {
        return MobAbilityTactics.profile(spec).role();
    }

    /**
     * True when some other eligible ability, compared by identity rather than id, has the wanted
     * role.
     */
    private static boolean hasEligibleRole(MobCombatSnapshot snapshot, MobAbilitySpec current,
            MobAbilityTactics.Role wanted) {
        if (snapshot == null || wanted == null) {
            return false;
        }
        return snapshot.eligibleAbilities().stream()
                .anyMatch(candidate -> candidate != current && MobAbilityTactics.profile(candidate).role() == wanted);
    }

    /**
     * A fixed set of powers, or any mob SuperStrengthManager reports as having a super punch; this
     * raises meleeUtility's base from 1.5 to 4.5 and blocks KITE.
     */
    private static boolean isMeleeCapable(class_1308 mob, Power power) {
        return power == ModPowers.LASER_EYES
                || power == ModPowers.HEAT_VISION
                || power == ModPowers.SUPER_STRENGTH
                || power == ModPowers.SOLDIER_BOY
                || power == ModPowers.BOMBSIGHT
                || power == ModPowers.BLACK_NOIR
                || power == ModPowers.SUPER_SPEED
                || SuperStrengthManager.hasSuperPunch(mob);
    }

    /**
     * True when some flight-capable ability whose adapter supports flight for this caster is worth
     * flying for: the target is airborne, or range is over 6 and its profile prefers aerial play.
     * All specs of the power are checked, not only eligible ones, so cooldowns do not affect the
     * result.
     */
    private static boolean hasUsefulAerialTactic(MobPowerCaster caster, Power power,
            MobCombatSnapshot snapshot) {
        if (power == null) {
            return false;
        }
        for (MobAbilitySpec spec : MobPowerBehaviorRegistry.specs(power)) {
            boolean prefersAerial = MobAbilityTactics.profile(spec).prefersAerial();
            if (spec.flightCapability() != MobAbilitySpec.FlightCapability.NONE
                    && spec.adapter().supportsFlight(caster, spec)
                    && (snapshot.targetAirborne()
                    || snapshot.range() > 6.0D && prefersAerial)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search over the power's specs; null power, null id or no match all give null.
     */
    private static MobAbilitySpec findSpec(Power power, class_2960 id) {
        if (power == null || id == null) {
            return null;
        }
        for (MobAbilitySpec spec : MobPowerBehaviorRegistry.specs(power)) {
            if (id.equals(spec.id())) {
                return spec;
            }
        }
        return null;
    }

    /**
     * Tolerates dashes, spaces and case, so "close-aoe" becomes CLOSE_AOE; unknown names give null
     * instead of throwing.
     */
    private static MobAbilityTactics.Role roleFromName(String name) {
        if (name == null) {
            return null;
        }
        String normalized = name.toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        try {
            return MobAbilityTactics.Role.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * With infinite energy configured the fraction is always 1. When the power's maximum is
     * non-finite or non-positive, energy is read on a 0..100 scale, so 30 gives 0.3; otherwise
     * current over maximum, clamped to 0..1 with non-finite ratios as 0.
     */
    private static double resourceFraction(class_1308 mob, Power power) {
        if (GeneralConfig.infiniteEnergy()) {
            return 1.0D;
        }
        if (mob == null || power == null) {
            return 0.0D;
        }
        double maximum = MobResourceAccess.maximum(power);
        if (!Double.isFinite(maximum) || maximum <= 0.0D) {
            return fraction(MobPowerManager.getEnergy(mob) / 100.0D);
        }
        return fraction(MobResourceAccess.get(mob, power) / maximum);
    }

    private static long modeHoldTicks(class_1308 mob, long tick) {
        // Modulo 31 gives 0..30, so the hold is 20 to 50 ticks; remainder 7 gives 27. Salt 17
        // makes this draw differ from the replan draw at the same tick.
        long jitter = positiveHash(mob.method_5667(), tick, 17) % (MAX_MODE_HOLD_TICKS - MIN_MODE_HOLD_TICKS + 1L);
        return MIN_MODE_HOLD_TICKS + jitter;
    }

    private static long replanIntervalTicks(class_1308 mob, long tick) {
        // Modulo 7 gives 0..6, so intervals run 8 to 14 ticks; remainder 3 gives 11.
        long jitter = positiveHash(mob.method_5667(), tick, 31)
                % (MAX_REPLAN_INTERVAL_TICKS - MIN_REPLAN_INTERVAL_TICKS + 1L);
        return MIN_REPLAN_INTERVAL_TICKS + jitter;
    }

    private static double deterministicJitter(UUID uuid, long tick, class_2960 id) {
        long value = positiveHash(uuid, tick, id == null ? 0 : id.hashCode());
        // value % 2001 lies in 0..2000, shifted to -1000..1000 and scaled to -0.01..0.01; 1500
        // gives 0.005.
        return (value % 2001L - 1000L) / 100000.0D;
    }

    // Mixes the mob id, tick and salt into a stable non-negative pseudo-random value.
    private static long positiveHash(UUID uuid, long tick, int salt) {
        // The UUID halves are folded together, then the tick and salt are mixed in with
        // multiplications and xor-shifts.
        long value = uuid == null ? 0L : uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits();
        value ^= tick * 0x9E3779B97F4A7C15L;
        value ^= salt * 0xC2B2AE3D27D4EB4FL;
        value ^= value >>> 33;
        value *= 0xFF51AFD7ED558CCDL;
        value ^= value >>> 33;
        // Clearing the sign bit keeps the result non-negative, so callers' modulo never yields a
        // negative remainder.
        return value & Long.MAX_VALUE;
    }

    private static class_243 leadTarget(class_1309 target, class_243 velocity, double range) {
        class_243 safeVelocity = safeVelocity(velocity);
        // Leads by range / 3 ticks, clamped to 1..4: range 9 and velocity 0.5 along one axis give
        // an offset of 1.5. An offset whose method_1027 exceeds 36 is replaced by method_1029 of
        // it times 6.
        double leadTicks = clamp(range / 3.0D, 1.0D, 4.0D);
        class_243 lead = safeVelocity.method_1021(leadTicks);
        if (lead.method_1027() > 36.0D) {
            lead = lead.method_1029().method_1021(6.0D);
        }
        return target.method_33571().method_1019(lead);
    }

    private static class_243 orbitFocus(class_1308 mob, class_1309 target, double radius, double altitude) {
        // One hash bit with tick 0 fixes the sign of the orbit direction, so a mob always circles
        // the same way.
        double direction = (positiveHash(mob.method_5667(), 0L, 71) & 1L) == 0L
                ? 1.0D
                : -1.0D;
        // The angle advances 0.045 radians per unit of field_6012 and is offset by the low five
        // bits of method_5628 times 0.21, spreading mobs around the circle; the point lies radius
        // away horizontally and altitude above the target's method_23320.
        double angle = (mob.field_6012 * 0.045D + (mob.method_5628() & 0x1F) * 0.21D) * direction;
        return new class_243(target.method_23317() + Math.cos(angle) * radius,
                target.method_23320() + altitude,
                target.method_23321() + Math.sin(angle) * radius);
    }

    /**
     * A non-finite focus becomes class_243.field_1353, and a negative or non-finite range or
     * altitude becomes 0.
     */
    private static MobFlightDirective directive(MobFlightDirective.Mode mode, class_243 focus,
            double preferredRange, double preferredAltitude, boolean allowContactPass) {
        return new MobFlightDirective(mode, finiteVector(focus), finiteNonNegative(preferredRange),
                finiteNonNegative(preferredAltitude), allowContactPass);
    }

    /**
     * Requires method_5805 true and the target's method_37908 to be the same object as the mob's.
     */
    private static boolean validTarget(class_1308 mob, class_1309 target) {
        return mob != null && target != null && target.method_5805()
                && target.method_37908() == mob.method_37908();
    }

    /**
     * Invalid pairs and non-finite or negative distances give 0.
     */
    private static double finiteDistance(class_1308 mob, class_1309 target) {
        if (!validTarget(mob, target)) {
            return 0.0D;
        }
        return finiteNonNegative(mob.method_5739(target));
    }

    /**
     * A null vector or any non-finite component gives class_243.field_1353.
     */
    private static class_243 safeVelocity(class_243 velocity) {
        return velocity != null && Double.isFinite(velocity.field_1352)
                && Double.isFinite(velocity.field_1351)
                && Double.isFinite(velocity.field_1350)
                ? velocity
                : class_243.field_1353;
    }

    private static class_243 finiteVector(class_243 value) {
        return safeVelocity(value);
    }

    /**
     * NaN or infinite gives 0 rather than a clamped bound.
     */
    private static double fraction(double value) {
        return Double.isFinite(value) ? clamp(value, 0.0D, 1.0D) : 0.0D;
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) && value >= 0.0D ? value : 0.0D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // Non-finite values clamp to the minimum: clamp(NaN, 6, 10) returns 6.
        return Math.max(minimum, Math.min(maximum, Double.isFinite(value) ? value : minimum));
    }

    /**
     * Pairs a spec with its score for the max search in bestAbility.
     */
    private record ScoredAbility(MobAbilitySpec spec, double score) {
    }
}
