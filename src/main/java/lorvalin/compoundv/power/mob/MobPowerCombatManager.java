/*
 * Runs per-tick combat for powered mobs. tick checks whether the mob's power still qualifies,
 * keeps or acquires an aggro target, and lets shifter AI, grab, flight and any running ability
 * take precedence; otherwise MobCombatDirector picks melee, navigation or a new ability. A running
 * ability lives as a MobAbilityRuntime in ACTIVE, keyed by mob UUID, and advances through its
 * adapter in tickRuntime until finish or stop removes it, applies cooldowns and resumes
 * navigation. The static maps hold per-mob state that the ineligible branch of tick, cleanup and
 * stop with depowered true clear together. The damage hooks let the running ability and
 * power-specific managers cancel or react to hits, and copySupportedPower installs a copied power
 * and then stops the current behavior.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.blacknoir.BlackNoirManager;
import lorvalin.compoundv.config.MobPowersConfig;
import lorvalin.compoundv.harper.HarperConfig;
import lorvalin.compoundv.harper.HarperNetworking;
import lorvalin.compoundv.hughie.HughieManager;
import lorvalin.compoundv.intangibility.IntangibilityManager;
import lorvalin.compoundv.kimiko.KimikoManager;
import lorvalin.compoundv.passive.PassiveGrantService;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerAvailabilityManager;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.power.SupePassiveEffects;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.shifter.ShifterMobImitationController;
import lorvalin.compoundv.shifter.ShifterMobManager;
import lorvalin.compoundv.speed.SuperSpeedManager;
import lorvalin.compoundv.termite.TermiteManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_3218;
import net.minecraft.class_5134;
import net.minecraft.class_8111;

public final class MobPowerCombatManager {
    /**
     * Ticks a mob must wait after a successful vanilla melee; stored in VANILLA_MELEE_COOLDOWNS as
     * world time plus this value.
     */
    private static final int VANILLA_MELEE_COOLDOWN_TICKS = 20;
    /**
     * Minimum and maximum of the random recovery that nextInterAbilityRecoveryTicks adds when an
     * ability stops.
     */
    private static final int MIN_INTER_ABILITY_RECOVERY_TICKS = 10;
    private static final int MAX_INTER_ABILITY_RECOVERY_TICKS = 30;
    /**
     * Limit on ability starts across all mobs of one class_3218 world within a single world tick,
     * enforced by reserveAbilityStart.
     */
    private static final int MAX_ABILITY_STARTS_PER_WORLD_TICK = 4;
    /**
     * Running ability per mob UUID. An entry here is what hasActiveAim, hasRunningAbility and tick
     * treat as an ability in progress; it is removed only by finish or stop.
     */
    private static final Map<UUID, MobAbilityRuntime> ACTIVE = new HashMap<>();
    /**
     * Power seen on the previous tick, kept so tick can notice a power change and depower the old
     * one.
     */
    private static final Map<UUID, Power> LAST_EFFECTIVE_POWER = new HashMap<>();
    /**
     * World time before which the mob may not attempt another vanilla melee; a missing entry reads
     * as 0.
     */
    private static final Map<UUID, Long> VANILLA_MELEE_COOLDOWNS = new HashMap<>();
    /**
     * UUID of the target the mob keeps aggro on across ticks; it is resolved each tick through
     * resolveTarget, so a dead or missing entity reads as null.
     */
    private static final Map<UUID, UUID> RETAINED_AGGRO_TARGETS = new HashMap<>();
    /**
     * Weak keys let a world's budget entry disappear once nothing else references that world.
     */
    private static final Map<class_3218, AbilityStartBudget> ABILITY_START_BUDGETS = new WeakHashMap<>();

    private MobPowerCombatManager() {
    }

    /**
     * True while an ability runtime, flight or a grab controls the mob's aim.
     */
    public static boolean hasActiveAim(class_1308 mob) {
        return mob != null && (ACTIVE.containsKey(mob.method_5667())
                || MobFlightController.ownsAim(mob)
                || MobGrabManager.ownsAim(mob));
    }

    /**
     * Unlike hasActiveAim, flight does not count here; only a registered runtime or a grab action.
     */
    public static boolean hasRunningAbility(class_1308 mob) {
        return mob != null && (ACTIVE.containsKey(mob.method_5667()) || MobGrabManager.ownsAction(mob));
    }

    /**
     * Asks the running ability's adapter whether it owns movement, using a caster whose target is
     * re-resolved from the runtime's stored UUID; false with no runtime.
     */
    public static boolean activeAbilityOwnsGoals(class_1308 mob) {
        if (mob == null) {
            return false;
        }
        MobAbilityRuntime runtime = ACTIVE.get(mob.method_5667());
        if (runtime == null) {
            return false;
        }
        class_1309 target = resolveTarget(mob, runtime.targetUuid());
        return runtime.spec().adapter().ownsMovement(new MobPowerCaster(mob, target), runtime);
    }

    public static boolean shouldBypassVanillaLook(class_1308 mob) {
        if (mob == null || mob.method_37908().method_8608()) {
            return false;
        }
        // Active aim and shifter presentation bypass vanilla look even when mob AI is disabled,
        // because the config and penalty gate comes after this check.
        if (hasActiveAim(mob) || ShifterMobImitationController.usesPlayerPresentation(mob)) {
            return true;
        }
        if (!MobPowersConfig.current().mobAIEnabled || MobVSystemManager.hasSeverePenalty(mob)) {
            return false;
        }
        // Without an owner of aim, look is bypassed only for a supported power with a target that
        // passes method_5805 and shares the mob's world.
        Power power = MobPowerManager.getEffectivePower(mob);
        class_1309 target = mob.method_5968();
        return power != null
                && MobPowerBehaviorRegistry.isSupportedAssignment(power)
                && target != null
                && target.method_5805()
                && target.method_37908() == mob.method_37908();
    }

    /**
     * Returns false on the method_8608 side; otherwise one of three controllers must claim
     * movement.
     */
    public static boolean shouldBypassVanillaMovement(class_1308 mob) {
        if (mob == null || mob.method_37908().method_8608()) {
            return false;
        }
        return SuperSpeedManager.ownsMobMovement(mob)
                || MobFlightController.ownsMovement(mob)
                || MobGrabManager.ownsMovement(mob);
    }

    public static void synchronizeAimVisuals(class_1308 mob) {
        if (hasActiveAim(mob)) {
            MobAimController.synchronize(mob);
        }
        // Flight aim is synchronized every call; MobAimController only while something holds aim.
        MobFlightController.synchronizeAim(mob);
    }

    public static void tick(class_1308 mob) {
        if (mob == null) {
            return;
        }
        // The power is read before SupePassiveEffects.tick so passive effects run even on ticks
        // where the mob is found ineligible just below.
        Power power = MobPowerManager.getEffectivePower(mob);
        SupePassiveEffects.tick(mob);
        // Any failed condition tears down all combat state for the mob: a dead mob, no power, an
        // unsupported power, mob AI disabled or a severe penalty.
        if (!mob.method_5805()
                || power == null
                || !MobPowerBehaviorRegistry.isSupportedAssignment(power)
                || !MobPowersConfig.current().mobAIEnabled
                || MobVSystemManager.hasSeverePenalty(mob)) {
            // The last power is taken out before stop so it can still be depowered afterwards; it
            // is null when no power was recorded, and depower then does nothing.
            Power previous = LAST_EFFECTIVE_POWER.remove(mob.method_5667());
            stop(mob, true);
            MobFlightController.cleanup(mob);
            MobCombatDirector.cleanup(mob);
            VANILLA_MELEE_COOLDOWNS.remove(mob.method_5667());
            RETAINED_AGGRO_TARGETS.remove(mob.method_5667());
            depower(mob, previous);
            return;
        }
        MobInsanityTargeting.enforceRogueTameableState(mob);
        // put returns the prior tick's power, null on the first tick, so a first tick never
        // depowers.
        Power previous = LAST_EFFECTIVE_POWER.put(mob.method_5667(), power);
        // Powers are compared by id through PowerRegistry.samePower, so a different Power instance
        // with the same id does not reset combat.
        if (previous != null && !PowerRegistry.samePower(previous.getId(), power.getId())) {
            stop(mob, true);
            MobFlightController.cleanup(mob);
            MobCombatDirector.cleanup(mob);
            depower(mob, previous);
        }
        // Aggro retention runs even while an ability is running, so the director observes the
        // target that tickRuntime later compares against.
        class_1309 retainedTarget = retainExistingAggro(mob);
        MobCombatDirector.observe(mob, retainedTarget, power);
        MobPowerBehaviorRegistry.idleTick(mob, power);
        // While a shifter owns the mob's AI, grab and flight are cleared and no ability or melee
        // runs this tick; observe and idleTick have already run.
        if (ShifterMobManager.ownsMobAi(mob)) {
            MobGrabManager.cleanup(mob);
            MobFlightController.cleanup(mob);
            return;
        }
        MobFlightController.tick(mob);
        MobAbilityRuntime runtime = ACTIVE.get(mob.method_5667());
        // A grab that returns true consumes the tick, so an existing runtime is not advanced on
        // that tick.
        if (MobGrabManager.tick(mob, power, runtime)) {
            return;
        }
        // While a runtime exists no new ability is selected; selection resumes only after finish
        // or stop removes it.
        if (runtime != null) {
            tickRuntime(mob, runtime);
            return;
        }
        if (MobFlightController.pausesCombatForFlightResourceRecovery(mob)) {
            return;
        }
        // Re-read here because retainExistingAggro may have set or cleared the aggro target.
        class_1309 target = mob.method_5968();
        if (target == null || !target.method_5805() || target.method_37908() != mob.method_37908()) {
            onNoTarget(mob, power);
            return;
        }
        MobPowerCaster caster = new MobPowerCaster(mob, target);
        caster.trackLockedTarget(8.0D);
        // abilitiesReady is false while the global cooldown is positive; selectAndStart still
        // handles melee and navigation in that case.
        selectAndStart(mob, target, power, MobPowerManager.getGlobalCooldown(mob) <= 0);
    }

    /**
     * Losing the target stops a running ability as not depowered, so its cooldown applies and
     * navigation resumes; director state is kept while the mob is aerial.
     */
    private static void onNoTarget(class_1308 mob, Power power) {
        MobCombatDirector.onTargetLost(mob);
        stop(mob, false);
        if (!MobFlightController.isAerial(mob)) {
            MobCombatDirector.cleanup(mob);
        }
    }

    /**
     * Returns this tick's target. A retained target that canRetain accepts is kept unless a
     * visible player outranks it or the power cannot engage it through obstruction; otherwise
     * retention is dropped and a visible target is acquired, starting from the current aggro.
     */
    private static class_1309 retainExistingAggro(class_1308 mob) {
        class_1309 current = mob.method_5968();
        UUID retainedUuid = RETAINED_AGGRO_TARGETS.get(mob.method_5667());
        class_1309 retained = resolveTarget(mob, retainedUuid);
        if (MobInsanityTargeting.canRetain(mob, retained)) {
            // A visible player takes priority over a retained non-player target.
            class_1309 playerPriority = MobInsanityTargeting.visiblePlayerPriority(mob);
            // A retained player is never displaced by another visible player; only a retained
            // non-player is.
            if (playerPriority != null && !(retained instanceof class_1657)) {
                rememberTarget(mob, playerPriority);
                return playerPriority;
            }
            // Drop the target when the power cannot engage it through obstruction.
            Power power = MobPowerManager.getEffectivePower(mob);
            if (!MobPowerBehaviorRegistry.canEngageObstructed(mob, retained, power)) {
                // Only the aggro is cleared here; RETAINED_AGGRO_TARGETS keeps the UUID, so the
                // same target is tried again next tick.
                mob.method_5980(null);
                return null;
            }
            mob.method_5980(retained);
            return retained;
        }
        // Retention failed, whether the UUID was absent, the entity is gone or canRetain refused
        // it, so the entry is dropped before a fresh acquisition.
        RETAINED_AGGRO_TARGETS.remove(mob.method_5667());
        class_1309 acquired = MobInsanityTargeting.acquireVisibleTarget(mob, current);
        if (acquired == null) {
            mob.method_5980(null);
            return null;
        }
        rememberTarget(mob, acquired);
        return acquired;
    }

    /**
     * Drives one tick of a running ability: retargeting, then world, target and line-of-sight
     * checks, then the adapter's tick and movement. Both committedBeforeRetarget and
     * allowsLiveRetargeting are read against the original target before any change is made.
     */
    private static void tickRuntime(class_1308 mob, MobAbilityRuntime runtime) {
        class_1309 locked = resolveTarget(mob, runtime.targetUuid());
        MobPowerAbilityAdapter adapter = runtime.spec().adapter();
        MobPowerCaster initialCaster = new MobPowerCaster(mob, locked);
        boolean committedBeforeRetarget = adapter.ownsCommittedLifecycle(initialCaster, runtime);
        boolean allowsLiveRetargeting = adapter.allowsLiveRetargeting(initialCaster, runtime);
        // liveRetargetCandidate returns the locked reference itself when nothing changes, so
        // reference inequality marks a switch or a loss.
        class_1309 replacement = liveRetargetCandidate(mob, locked);
        if (replacement != locked) {
            // A committed ability keeps its target; only the mob's aggro moves.
            // Otherwise the runtime follows the replacement, aborting if the
            // adapter does not allow live retargeting.
            if (committedBeforeRetarget) {
                if (replacement != null) {
                    mob.method_5980(replacement);
                    RETAINED_AGGRO_TARGETS.put(mob.method_5667(), replacement.method_5667());
                }
            } else if (replacement != null && allowsLiveRetargeting) {
                runtime.retarget(replacement);
                locked = replacement;
                mob.method_5980(replacement);
                RETAINED_AGGRO_TARGETS.put(mob.method_5667(), replacement.method_5667());
            } else if (replacement != null) {
                // Without live retargeting, the runtime still takes the replacement and aggro
                // follows it, but the ability is aborted.
                runtime.retarget(replacement);
                locked = replacement;
                runtime.abort();
                mob.method_5980(replacement);
                RETAINED_AGGRO_TARGETS.put(mob.method_5667(), replacement.method_5667());
            } else {
                // No replacement and not committed: the ability aborts and has no target from here
                // on.
                runtime.abort();
                locked = null;
            }
        }
        MobPowerCaster caster = new MobPowerCaster(mob, locked);
        // A runtime bound to a world aborts once the mob is in another one; a runtime with no
        // bound world skips this check.
        if (runtime.ownerWorld() != null && runtime.ownerWorld() != mob.method_37908()) {
            runtime.abort();
        }
        // An abort from above always wins; otherwise a committed answer from before retargeting
        // holds, or the adapter is asked again with the new caster.
        boolean committed = !runtime.aborted()
                && (committedBeforeRetarget || adapter.ownsCommittedLifecycle(caster, runtime));
        // Without a target only a committed ability may continue; it then
        // releases the mob's aggro unless a replacement was found.
        if (locked == null && !committed) {
            runtime.abort();
        } else if (locked != null) {
            runtime.rememberTarget(locked, caster.aimDirection());
            if (mob.method_5968() != locked) {
                mob.method_5980(locked);
            }
            // A sustained, uncommitted ability that respects line of sight aborts when method_6057
            // fails for the locked target.
            if (!committed && runtime.spec().sustained()
                    && !runtime.spec().ignoreLineOfSight()
                    && !mob.method_6057(locked)) {
                runtime.abort();
            }
        } else if (committed && replacement == null && mob.method_5968() != null) {
            mob.method_5980(null);
        }
        if (!runtime.aborted()) {
            boolean flightOwnsMovement = MobFlightController.ownsMovement(mob);
            boolean ownsMovement = flightOwnsMovement || adapter.ownsFlightMovement(caster, runtime);
            // method_6340 runs on the method_5942 object unless flight or the adapter owns
            // movement.
            if (!ownsMovement) {
                mob.method_5942().method_6340();
            }
            boolean ownsAim = MobFlightController.ownsAim(mob)
                    || adapter.ownsFlightAim(caster, runtime)
                    || adapter.locksAim(caster, runtime);
            if (!ownsMovement && !ownsAim && !SuperSpeedManager.ownsMobTurn(caster)) {
                // Keep the mob facing the locked target while nothing else owns aim.
                caster.trackLockedTarget(8.0D);
            }
            // advance runs before adapter.tick on every non-aborted tick.
            runtime.advance();
            MobPowerAbilityAdapter.TickResult result = adapter.tick(caster, runtime);
            // ABORTED does not return here; whether or not isActive still holds, the runtime later
            // reaches finish with aborted true, so release is skipped.
            if (result == MobPowerAbilityAdapter.TickResult.ABORTED) {
                runtime.abort();
            }
            // FINISHED ends the ability as not aborted, so the adapter's release runs inside
            // finish.
            if (result == MobPowerAbilityAdapter.TickResult.FINISHED) {
                finish(mob, runtime, false);
                return;
            }
            // Adapter movement runs only on ACTIVE ticks and never while flight owns movement.
            if (result == MobPowerAbilityAdapter.TickResult.ACTIVE && !flightOwnsMovement) {
                adapter.tickMovement(caster, runtime);
            }
            // The adapter can end the ability on its own; finish receives the abort flag so
            // release runs only for a clean end.
            if (!runtime.spec().adapter().isActive(caster, runtime)) {
                finish(mob, runtime, runtime.aborted());
                return;
            }
        }
        // Catches aborts from retargeting, a world change, target loss or line of sight that
        // skipped the block above.
        if (runtime.aborted()) {
            finish(mob, runtime, true);
        }
    }

    /**
     * Acts on the director's decision: MELEE strikes, WAIT and REPOSITION move toward the target,
     * and START_ABILITY starts the spec only if every gate passes, falling back to navigation
     * otherwise.
     */
    private static void selectAndStart(
            class_1308 mob,
            class_1309 target,
            Power power,
            boolean abilitiesReady
    ) {
        MobPowerCaster caster = new MobPowerCaster(mob, target);
        MobCombatDecision decision = MobCombatDirector.decide(mob, target, power);
        switch (decision.outcome()) {
            case MELEE -> performVanillaMelee(mob, target, power);
            case WAIT, REPOSITION -> allowVanillaNavigation(mob, target, power);
            case START_ABILITY -> {
                MobAbilitySpec selectedSpec = decision.spec();
                // The global cooldown is checked twice, once through abilitiesReady from tick and
                // once by a fresh read.
                if (!abilitiesReady
                        || selectedSpec == null
                        || MobPowerManager.getGlobalCooldown(mob) > 0
                        || MobPowerManager.getAbilityCooldown(mob, selectedSpec.id()) > 0
                        || !selectedSpec.isEligible(caster)
                        || !selectedSpec.adapter().canStart(caster, selectedSpec)) {
                    allowVanillaNavigation(mob, target, power);
                    return;
                }
                // Ability starts are limited per world tick; over-budget mobs
                // retry on a later tick.
                if (!reserveAbilityStart(mob)) {
                    allowVanillaNavigation(mob, target, power);
                    return;
                }
                // Binding the current world lets tickRuntime abort if the mob later changes
                // worlds.
                MobAbilityRuntime runtime = new MobAbilityRuntime(selectedSpec, target);
                runtime.bindWorld(mob.method_37908());
                // The budget slot was already taken, so a start that returns false still uses one
                // of the tick's four starts.
                if (!selectedSpec.adapter().start(caster, selectedSpec, runtime)) {
                    allowVanillaNavigation(mob, target, power);
                    return;
                }
                // Only a successful start is registered and reported to the director.
                ACTIVE.put(mob.method_5667(), runtime);
                MobCombatDirector.onAbilityStarted(mob, selectedSpec);
            }
        }
    }

    /**
     * The counter resets whenever the stored tick differs from now. Example: four starts at world
     * time 100 set starts to 4, a fifth at 100 returns false, and the first call at 101 resets
     * starts to 0 and succeeds. A mob whose world is not a class_3218 never gets a slot.
     */
    private static boolean reserveAbilityStart(class_1308 mob) {
        if (!(mob.method_37908() instanceof class_3218 world)) {
            return false;
        }
        AbilityStartBudget budget = ABILITY_START_BUDGETS.computeIfAbsent(
                world,
                ignored -> new AbilityStartBudget()
        );
        long now = world.method_8510();
        if (budget.tick != now) {
            budget.tick = now;
            budget.starts = 0;
        }
        if (budget.starts >= MAX_ABILITY_STARTS_PER_WORLD_TICK) {
            return false;
        }
        budget.starts++;
        return true;
    }

    private static final class AbilityStartBudget {
        /**
         * Long.MIN_VALUE makes the first comparison with world time differ, so the first call
         * resets the counter.
         */
        private long tick = Long.MIN_VALUE;
        private int starts;
    }

    /**
     * Calls method_6335 toward the target at approachSpeed unless either side is invalid or flight
     * or super speed owns movement.
     */
    private static void allowVanillaNavigation(class_1308 mob, class_1309 target, Power power) {
        if (mob == null
                || target == null
                || !mob.method_5805()
                || !target.method_5805()
                || target.method_37908() != mob.method_37908()) {
            return;
        }
        if (MobFlightController.ownsMovement(mob) || SuperSpeedManager.ownsMobMovement(mob)) {
            return;
        }
        if (power == ModPowers.BLACK_NOIR) {
            BlackNoirManager.prepareMobMelee(mob);
        }
        mob.method_5942().method_6335(target, approachSpeed(power));
    }

    /**
     * Uses the standard 20-tick cooldown after a successful strike.
     */
    private static void performVanillaMelee(class_1308 mob, class_1309 target, Power power) {
        performVanillaMelee(mob, target, power, VANILLA_MELEE_COOLDOWN_TICKS);
    }

    /**
     * Order of checks: validity, aerial reach, Black Noir preparation, super speed owning
     * movement, then facing the target and either approaching it or striking it once
     * intangibility, attack speed and the cooldown allow.
     */
    private static void performVanillaMelee(
            class_1308 mob,
            class_1309 target,
            Power power,
            int successfulAttackCooldownTicks
    ) {
        if (mob == null
                || target == null
                || !mob.method_5805()
                || !target.method_5805()
                || target.method_37908() != mob.method_37908()) {
            return;
        }
        if (MobFlightController.isAerial(mob) && !MobFlightController.canPerformAerialMelee(mob, target)) {
            return;
        }
        if (power == ModPowers.BLACK_NOIR) {
            BlackNoirManager.prepareMobMelee(mob);
        }

        // When super speed owns movement the navigation is halted and no strike is made this tick.
        boolean movementOwned = power == ModPowers.SUPER_SPEED
                && SuperSpeedManager.ownsMobMovement(mob);
        if (movementOwned) {
            mob.method_5942().method_6340();
            return;
        }

        mob.method_5988().method_6226(target, 30.0F, 30.0F);
        // Failing either method_42150 or method_6057 makes the mob approach instead of striking.
        if (!mob.method_42150(target) || !mob.method_6057(target)) {
            mob.method_5942().method_6335(target, approachSpeed(power));
            return;
        }
        mob.method_5942().method_6340();

        // The strike must still be valid after intangibility has prepared it.
        if (!IntangibilityManager.prepareMobMelee(mob, target) || !canExecuteMobMelee(mob, target)) {
            return;
        }

        // A missing attribute, or a value of 0 or less, means the mob never strikes.
        var attackSpeed = mob.method_5996(class_5134.field_23721);
        if (attackSpeed == null || mob.method_26825(class_5134.field_23721) <= 0.0D) {
            return;
        }

        long now = mob.method_37908().method_8510();
        // Example: a success at world time 500 stores 520; attempts at 501 through 519 return here
        // and the attempt at 520 may strike.
        if (VANILLA_MELEE_COOLDOWNS.getOrDefault(mob.method_5667(), 0L) > now) {
            return;
        }

        if (mob.method_6121(target)) {
            MobCombatDirector.onMelee(mob);
            VANILLA_MELEE_COOLDOWNS.put(
                    mob.method_5667(),
                    now + successfulAttackCooldownTicks
            );
        } else {
            // A failed attack retries shortly; the normal cooldown is
            // reserved for a successful attack.
            VANILLA_MELEE_COOLDOWNS.put(mob.method_5667(), now + 2L);
        }
    }

    /**
     * Lets adapters reuse the vanilla melee path with the caster's effective power and the 20-tick
     * cooldown.
     */
    public static void tickVanillaMelee(MobPowerCaster caster) {
        if (caster == null) {
            return;
        }
        performVanillaMelee(caster.mob(), caster.lockedTarget(), caster.effectivePower());
    }

    /**
     * Passing a null power skips Black Noir preparation and the super speed branch and uses an
     * approach speed of 1.0; a successful strike waits 10 ticks.
     */
    public static void tickSandevistanMelee(MobPowerCaster caster) {
        if (caster == null) {
            return;
        }
        performVanillaMelee(caster.mob(), caster.lockedTarget(), null, Math.max(1, 10));
    }

    /**
     * Super speed approaches at 1.2, Black Noir at 0.9, and every other power, null included, at
     * 1.0.
     */
    private static double approachSpeed(Power power) {
        if (power == ModPowers.SUPER_SPEED) {
            return 1.2D;
        }
        if (power == ModPowers.BLACK_NOIR) {
            return 0.9D;
        }
        return 1.0D;
    }

    /**
     * Runs after an ability ends. Unlike allowVanillaNavigation it reads the power itself and,
     * when method_42150 already holds, calls method_6340 instead of approaching.
     */
    private static void resumeVanillaNavigation(class_1308 mob, class_1309 target) {
        if (mob == null
                || target == null
                || !mob.method_5805()
                || !target.method_5805()
                || target.method_37908() != mob.method_37908()) {
            return;
        }
        if (MobFlightController.ownsMovement(mob)) {
            return;
        }
        Power power = MobPowerManager.getEffectivePower(mob);
        if (power == ModPowers.BLACK_NOIR) {
            BlackNoirManager.prepareMobMelee(mob);
        }
        if (power == ModPowers.SUPER_SPEED && SuperSpeedManager.ownsMobMovement(mob)) {
            mob.method_5942().method_6340();
        } else if (mob.method_42150(target)) {
            mob.method_5942().method_6340();
        } else {
            mob.method_5942().method_6335(target, approachSpeed(power));
        }
    }

    private static void finish(class_1308 mob, MobAbilityRuntime runtime, boolean aborted) {
        // Removing by both key and value keeps a stale runtime from finishing a newer one
        // registered for the same mob.
        if (!ACTIVE.remove(mob.method_5667(), runtime)) {
            // Only the runtime still registered for the mob may finish.
            return;
        }
        // The target is resolved from the stored UUID and may be null if that entity is gone; the
        // adapter receives it either way.
        MobPowerCaster caster = new MobPowerCaster(mob, resolveTarget(mob, runtime.targetUuid()));
        if (!aborted) {
            runtime.spec().adapter().release(caster, runtime);
        }
        runtime.spec().adapter().stop(caster, runtime, aborted);
        // Cooldown uses the spec's own ticks plus a fresh random recovery, the same as a
        // non-depowered stop.
        MobPowerManager.applyAbilityCooldownOnStop(
                mob,
                runtime.spec().id(),
                runtime.spec().cooldownTicks(),
                nextInterAbilityRecoveryTicks(mob)
        );
        MobCombatDirector.onAbilityFinished(mob, runtime.spec(), aborted);
        resumeVanillaNavigation(mob, resolveTarget(mob, runtime.targetUuid()));
    }

    /**
     * Finishes the current ability as not aborted, so the adapter's release runs; does nothing
     * without a runtime.
     */
    public static void releaseCurrent(class_1308 mob) {
        if (mob == null) {
            return;
        }
        MobAbilityRuntime runtime = ACTIVE.get(mob.method_5667());
        if (runtime != null) {
            finish(mob, runtime, false);
        }
    }

    /**
     * Unlike finish, removal here is unconditional and the adapter always stops as aborted without
     * release. depowered true skips the cooldown and navigation and clears every per-mob map, the
     * other controllers and passive effects; depowered false with no runtime does nothing.
     */
    public static void stop(class_1308 mob, boolean depowered) {
        if (mob == null) {
            return;
        }
        MobAbilityRuntime runtime = ACTIVE.remove(mob.method_5667());
        if (runtime != null) {
            runtime.abort();
            class_1309 target = resolveTarget(mob, runtime.targetUuid());
            runtime.spec().adapter().stop(new MobPowerCaster(mob, target), runtime, true);
            if (!depowered) {
                MobPowerManager.applyAbilityCooldownOnStop(
                        mob,
                        runtime.spec().id(),
                        runtime.spec().cooldownTicks(),
                        nextInterAbilityRecoveryTicks(mob)
                );
            }
            MobCombatDirector.onAbilityFinished(mob, runtime.spec(), true);
            if (!depowered) {
                resumeVanillaNavigation(mob, target);
            }
        }
        if (depowered) {
            MobGrabManager.cleanup(mob);
            MobFlightController.cleanup(mob);
            MobAimController.cleanup(mob);
            MobCombatDirector.cleanup(mob);
            VANILLA_MELEE_COOLDOWNS.remove(mob.method_5667());
            RETAINED_AGGRO_TARGETS.remove(mob.method_5667());
            SupePassiveEffects.remove(mob);
        }
    }

    /**
     * Adds MIN_INTER_ABILITY_RECOVERY_TICKS, 10, to method_43048 called with 30 − 10 + 1 = 21.
     */
    private static int nextInterAbilityRecoveryTicks(class_1308 mob) {
        return MIN_INTER_ABILITY_RECOVERY_TICKS
                + mob.method_6051().method_43048(
                MAX_INTER_ABILITY_RECOVERY_TICKS - MIN_INTER_ABILITY_RECOVERY_TICKS + 1
        );
    }

    /**
     * Checked after intangibility prepares a strike; false during a grab action, while super speed
     * owns movement, when aerial and out of aerial reach, or while intangible.
     */
    public static boolean canExecuteMobMelee(class_1308 mob, class_1309 target) {
        return mob != null
                && target != null
                && mob.method_5805()
                && target.method_5805()
                && mob.method_37908() == target.method_37908()
                && !MobGrabManager.ownsAction(mob)
                && !SuperSpeedManager.ownsMobMovement(mob)
                && (!MobFlightController.isAerial(mob)
                || MobFlightController.canPerformAerialMelee(mob, target))
                && !IntangibilityManager.isIntangible(mob);
    }

    /**
     * Acquires a visible target with no previous one and, when found, sets aggro and retention
     * together.
     */
    private static class_1309 reacquireAfterTargetLoss(class_1308 mob) {
        class_1309 replacement = MobInsanityTargeting.acquireVisibleTarget(mob, null);
        if (replacement != null) {
            mob.method_5980(replacement);
            RETAINED_AGGRO_TARGETS.put(mob.method_5667(), replacement.method_5667());
        }
        return replacement;
    }

    /**
     * Uses the same priority rules as retainExistingAggro without changing the mob: the locked
     * target stays if retainable and no visible player exists, a visible player wins even over a
     * locked player, and otherwise a target is acquired starting from the current aggro.
     */
    private static class_1309 liveRetargetCandidate(class_1308 mob, class_1309 locked) {
        if (MobInsanityTargeting.canRetain(mob, locked)) {
            class_1309 playerPriority = MobInsanityTargeting.visiblePlayerPriority(mob);
            return playerPriority == null ? locked : playerPriority;
        }
        return MobInsanityTargeting.acquireVisibleTarget(mob, mob.method_5968());
    }

    /**
     * target must be non-null, since its UUID is read for retention.
     */
    private static void rememberTarget(class_1308 mob, class_1309 target) {
        mob.method_5980(target);
        RETAINED_AGGRO_TARGETS.put(mob.method_5667(), target.method_5667());
    }

    /**
     * Requires a base target that also passes method_6057 and method_42150.
     */
    private static boolean immediateMeleeTarget(class_1308 mob, class_1309 target) {
        return validCombatTarget(mob, target)
                && mob.method_6057(target)
                && mob.method_42150(target);
    }

    private static boolean validCombatTarget(class_1308 mob, class_1309 target) {
        return MobInsanityTargeting.isBaseTarget(mob, target);
    }

    /**
     * Tears down like the ineligible branch of tick, but depowers both the last seen and the
     * current power. Example: previous A and current B depower A then B; previous null and current
     * B depower B once; equal ids depower once.
     */
    public static void cleanup(class_1308 mob) {
        if (mob == null) {
            return;
        }
        Power previous = LAST_EFFECTIVE_POWER.remove(mob.method_5667());
        Power current = MobPowerManager.getEffectivePower(mob);
        // stop with depowered true already clears the per-mob maps; the removals below repeat it
        // without effect.
        stop(mob, true);
        MobFlightController.cleanup(mob);
        MobCombatDirector.cleanup(mob);
        VANILLA_MELEE_COOLDOWNS.remove(mob.method_5667());
        RETAINED_AGGRO_TARGETS.remove(mob.method_5667());
        // Depower both the last seen and the current power when they differ.
        depower(mob, previous);
        if (current != null
                && (previous == null || !PowerRegistry.samePower(previous.getId(), current.getId()))) {
            depower(mob, current);
        }
        SupePassiveEffects.remove(mob);
    }

    private static void depower(class_1308 mob, Power power) {
        // Nothing to depower for a null power, and nothing is done when method_8608 is true.
        if (power == null || mob.method_37908().method_8608()) {
            return;
        }
        MobPowerBehaviorRegistry.depower(mob, power);
    }

    /**
     * For the INTANGIBILITY power, IntangibilityManager decides; otherwise an ability counts only
     * if its variation path contains "intangibility" and its adapter reports it active.
     */
    public static boolean isIntangible(class_1308 mob) {
        if (mob == null) {
            return false;
        }
        if (MobPowerManager.getEffectivePower(mob) == ModPowers.INTANGIBILITY) {
            return IntangibilityManager.isIntangible(mob);
        }
        MobAbilityRuntime runtime = ACTIVE.get(mob == null ? null : mob.method_5667());
        return runtime != null
                && runtime.spec().variation().method_12832().contains("intangibility")
                && runtime.spec().adapter().isActive(
                new MobPowerCaster(mob, resolveTarget(mob, runtime.targetUuid())),
                runtime
        );
    }

    /**
     * For the KIMIKO power, KimikoManager decides; otherwise a registered runtime whose variation
     * path contains "kimiko_downed" counts, with no isActive check.
     */
    public static boolean isDowned(class_1308 mob) {
        if (mob == null) {
            return false;
        }
        if (MobPowerManager.getEffectivePower(mob) == ModPowers.KIMIKO) {
            return KimikoManager.isDowned(mob);
        }
        MobAbilityRuntime runtime = ACTIVE.get(mob == null ? null : mob.method_5667());
        return runtime != null && runtime.spec().variation().method_12832().contains("kimiko_downed");
    }

    /**
     * Returns true to cancel the damage. The checks run in order and the first true wins: running
     * adapter, Black Noir, Hughie, intangibility, then Kimiko.
     */
    public static boolean beforeDamage(class_1308 mob, class_1282 source, float amount) {
        if (mob == null || mob.method_37908().method_8608() || !mob.method_5805()) {
            return false;
        }
        MobAbilityRuntime runtime = ACTIVE.get(mob.method_5667());
        Power power = MobPowerManager.getEffectivePower(mob);
        // The resize is attempted even with no running ability; only the flag and the abort need a
        // runtime, and the damage itself is not cancelled here.
        if ((power == ModPowers.TERMITE || power == ModPowers.LITTLE_CRICKET)
                && source.method_49708(class_8111.field_42340)) {
            // A successful emergency resize aborts the running ability.
            if (TermiteManager.emergencyResizeForSuffocation(mob) && runtime != null) {
                runtime.set("emergency_size_escape", 1.0D);
                runtime.abort();
            }
        }

        // The adapter is consulted even if the runtime was just aborted above.
        if (runtime != null && runtime.spec().adapter().beforeDamage(
                new MobPowerCaster(mob, resolveTarget(mob, runtime.targetUuid())),
                source,
                amount
        )) {
            return true;
        }

        if (power == ModPowers.BLACK_NOIR
                && BlackNoirManager.shouldCancelDamage(mob, source, amount)) {
            return true;
        }

        if (power == ModPowers.HUGHIE
                && HughieManager.shouldCancelDamage(mob, source, amount)) {
            return true;
        }

        if (power == ModPowers.INTANGIBILITY
                && IntangibilityManager.blocksDamage(mob, source)) {
            return true;
        }

        // Sources of type field_42347 never cancel here; a downed mob cancels, and otherwise
        // tryEnterDowned decides using the mob's current aggro target.
        return power == ModPowers.KIMIKO
                && !source.method_49708(class_8111.field_42347)
                && (KimikoManager.isDowned(mob)
                || KimikoManager.tryEnterDowned(new MobPowerCaster(mob, mob.method_5968()), source, amount));
    }

    /**
     * Acts only on successful damage and only when method_8608 is false; the regeneration lock and
     * aim reaction apply to any mob, with or without a running ability.
     */
    public static void onDamageApplied(class_1308 target, class_1282 source, float amount, boolean successful) {
        if (target == null || target.method_37908().method_8608() || !successful) {
            return;
        }
        SupePassiveEffects.lockRegeneration(target);
        MobAimController.onDamaged(target, amount);
        MobAbilityRuntime runtime = ACTIVE.get(target.method_5667());
        if (runtime != null) {
            runtime.spec().adapter().afterDamage(
                    new MobPowerCaster(target, resolveTarget(target, runtime.targetUuid())),
                    source,
                    amount,
                    true
            );
        }
    }

    /**
     * Uses the copy duration from HarperConfig.
     */
    public static void copySupportedPower(class_1308 harper, Power power) {
        copySupportedPower(
                harper,
                power,
                HarperConfig.current().copyDurationTicks
        );
    }

    /**
     * Installs a copied power once every gate passes: enabled, non-null, neither HARPER nor COPY,
     * and backed by a real adapter. Replacing a different copied power first clears the old one's
     * resources, and a duration below 1 is raised to 1, so 0 becomes 1.
     */
    public static void copySupportedPower(
            class_1308 harper,
            Power power,
            int durationTicks
    ) {
        if (!PowerAvailabilityManager.isEnabled(power)) {
            return;
        }
        if (harper == null
                || power == null
                || power == ModPowers.HARPER
                || power == ModPowers.COPY
                || !MobPowerBehaviorRegistry.hasRealAdapter(power)) {
            return;
        }
        MobPowerData data = MobPowerManager.getData(harper);
        if (data == null) {
            return;
        }
        if (data.hasCopiedPower()
                && !PowerRegistry.samePower(data.getCopiedPower(), power.getId())) {
            Power previous = PowerRegistry.get(data.getCopiedPower());
            if (previous != null) {
                MobResourceAccess.clear(harper, previous);
            }
        }
        data.setCopiedPower(power.getId(), Math.max(1, durationTicks));
        // Expiry uses the tick count read back from data after the set; the broadcast carries a
        // second time 100 ticks later.
        long expiresAt = harper.method_37908().method_8510() + data.getCopiedPowerTicks();
        HarperNetworking.broadcastMobDisplayStatus(
                harper,
                (byte) 0,
                expiresAt,
                expiresAt + 100L
        );
        PassiveGrantService.reconcileOwnership(harper);
        // A seed is created only once per power id, so copying the same power again keeps its
        // seed.
        if (!data.getPowerSeeds().containsKey(power.getId())) {
            data.setPowerSeed(power.getId(), harper.method_6051().method_43054());
        }
        MobResourceAccess.initialize(harper, power);
        MobPowerManager.initializeBeamColor(harper, power, false);
        // Release the previous behavior so the copied power starts clean.
        stop(harper, true);
    }

    /**
     * Returns null for a null mob or UUID, a world that is not a class_3218, an entity that is not
     * a class_1309 or one failing method_5805, so callers see a dead target as absent.
     */
    private static class_1309 resolveTarget(class_1308 mob, UUID uuid) {
        if (mob == null || uuid == null || !(mob.method_37908() instanceof class_3218 world)) {
            return null;
        }
        class_1297 entity = world.method_14190(uuid);
        return entity instanceof class_1309 living && living.method_5805() ? living : null;
    }
}
