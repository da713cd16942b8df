/*
 * Drives four support tentacles per owner that plant on nearby block faces and carry the owner
 * while it traverses. State for each owner is held in a shared static map keyed by UUID. Players
 * feed input through setInput and tick through tickPlayer. Mobs tick through tickMob, which
 * deploys supports by itself when the mob falls, faces a large height gap or keeps failing to
 * path. Each owner tick runs at most once per world tick: it syncs the traversal toggle, regrows
 * missing limbs, steps limbs in two alternating diagonal pairs, then allows motion only along axes
 * that two planted limbs can still reach, while cleanup undoes gravity and flight changes before
 * removing limbs and hitbox proxies.
 */
package lorvalin.compoundv.butcher;

import lorvalin.compoundv.entity.ModEntities;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.mob.MobPowerManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2498;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/**
 * Static-only manager: nothing is instantiated, and every public entry point looks up the owner's
 * SupportState by UUID and returns early when none exists.
 */
public final class ButcherSupportManager {
    /**
     * SupportState.slots is built with exactly four entries, and isPairSlot, desiredFoothold and
     * poisedTip assume slots 0 to 3, so this constant must stay in step with them.
     */
    public static final int SUPPORT_COUNT = 4;

    /**
     * Countdown after deploy during which tickOwner keeps needsSupport false, so freshly spawned
     * limbs neither carry nor catch the owner.
     */
    private static final int DEPLOY_TICKS = 8;
    /**
     * Ticks a lost limb waits before validateAndRegrowLimbs spawns a replacement.
     */
    private static final int REGROW_TICKS = 100;
    /**
     * Number of hitbox proxy entities per limb; sizes Slot.proxyUuids.
     */
    private static final int BODY_HITBOX_COUNT = 6;
    /**
     * Grace given while traversal is acquiring footing; once it reaches zero without two planted
     * limbs, traversal ends.
     */
    private static final int INITIAL_SUPPORT_TICKS = 30;
    /**
     * Reset on every tick with two or more planted limbs, so losing footing mid-traversal leaves
     * ten ticks to recover before traversal ends.
     */
    private static final int LOST_SUPPORT_TICKS = 10;
    /**
     * Longest a gait pair may stay in progress before control passes to the other pair, even if
     * its limbs have not settled.
     */
    private static final int PAIR_DEADLINE_TICKS = 14;
    /**
     * Velocities in blocks per tick; mobs always use WALK_SPEED, players use SPRINT_SPEED while
     * sprint input is held.
     */
    private static final double WALK_SPEED = 0.215;
    private static final double SPRINT_SPEED = 0.280;
    private static final double ASCENT_SPEED = 0.200;
    private static final double DESCENT_SPEED = 0.220;
    /**
     * Added to swing progress per advanceSwing call: 0.16 times 7 is 1.12, clamped to 1.0, so a
     * swing plants on its seventh call, the first of which runs in the same tick as beginSwing.
     */
    private static final double STEP_PROGRESS = 0.160;
    private static final double BODY_STRIDE_DISTANCE = 2.10;
    /**
     * findFoothold rejects a candidate point closer than this to another slot's anchor, or on the
     * same block.
     */
    private static final double MINIMUM_ANCHOR_SEPARATION = 0.90;
    /**
     * A candidate must sit at least this far on its slot's side of the owner, measured along the
     * stance's lateral axis, before its side penalty drops to zero.
     */
    private static final double ROLE_SIDE_MARGIN = 0.35;
    // Fractions of the tentacle range used for the different reach checks.
    private static final double HARD_REACH_FACTOR = 0.760;
    /**
     * Reach factor for supportedAt when testing horizontal moves and downward or level vertical
     * moves.
     */
    private static final double HORIZONTAL_REACH_FACTOR = 0.945;
    /**
     * Tighter reach used only for upward moves, so climbing stops before horizontal travel would.
     */
    private static final double ASCENT_REACH_FACTOR = 0.820;
    /**
     * In shouldStep, an anchor more than this far behind the root along the travel direction asks
     * for a new step.
     */
    private static final double REARWARD_STEP_DISTANCE = 0.85;
    // Rearward distance past which a planted limb lets go once the owner is travelling.
    private static final double REARWARD_RELEASE_DISTANCE = 2.60;
    /**
     * Fly speed given to players whose flight is borrowed; ensureFlightPermission compares against
     * it within FLY_SPEED_EPSILON.
     */
    private static final float CONTROLLED_FLY_SPEED = 0.0f;
    /**
     * Tolerance for float fly speed comparisons, and the threshold below which
     * repairCreativeFlySpeed and repairLeakedFlightAbility treat the speed as zero.
     */
    private static final float FLY_SPEED_EPSILON = 0.0001f;
    /**
     * One entry per owner: created by deploy and restoreAfterJoin, removed by cleanup and
     * cleanupAfterDimensionChange.
     */
    private static final Map<UUID, SupportState> STATES = new ConcurrentHashMap<>();
    /**
     * Per-mob counter that grows by one on each tick with a path failure and decays by one
     * otherwise; reaching 20 lets tickMob deploy and traverse.
     */
    private static final Map<UUID, Integer> MOB_PATH_FAILURES = new ConcurrentHashMap<>();

    private ButcherSupportManager() {
    }

    /**
     * Returns true only when this call newly deployed the limbs; it fails when the owner cannot
     * own supports, is not in a server world, or is already deployed.
     */
    public static boolean deploy(class_1309 owner) {
        if (!canOwnSupports(owner) || !(owner.method_37908() instanceof class_3218 world)) return false;
        SupportState state = STATES.computeIfAbsent(owner.method_5667(), ignored -> new SupportState());
        // A second call while deployed leaves the existing limbs alone, so a true result always
        // means limbs were just spawned.
        if (state.deployed) return false;
        state.deployed = true;
        // Persist intent before spawning the limbs.
        if (owner instanceof class_3222 player) saveResumeState(player, true, false);
        // Resetting lastOwnerTick lets tickOwner run again this tick even if it already ran for
        // the owner.
        state.deployTicks = DEPLOY_TICKS;
        state.lastOwnerTick = Long.MIN_VALUE;

        // spawnSupport can return without spawning when entity creation fails; that slot is then
        // refilled later by validateAndRegrowLimbs.
        for (int slot = 0; slot < SUPPORT_COUNT; slot++) spawnSupport(world, owner, state, slot);
        return true;
    }

    public static boolean isDeployed(class_1309 owner) {
        SupportState state = owner == null ? null : STATES.get(owner.method_5667());
        return state != null && state.deployed;
    }

    /**
     * Deployment counts as complete once tickOwner has counted deployTicks down to zero.
     */
    public static boolean isDeploymentComplete(class_1309 owner) {
        SupportState state = owner == null ? null : STATES.get(owner.method_5667());
        return state != null && state.deployed && state.deployTicks <= 0;
    }

    public static boolean isTraversing(class_1309 owner) {
        SupportState state = owner == null ? null : STATES.get(owner.method_5667());
        return state != null && state.traversing;
    }

    /**
     * Persists the deployed and traversing flags in the player's power data.
     */
    public static void saveResumeState(class_3222 player, boolean deployed, boolean traversing) {
        if (player == null) return;
        PowerManager.getData(player).setButcherSupportState(deployed, traversing);
    }

    /**
     * Rebuilds the support limbs of a joining player whose saved state says they were deployed,
     * or clears the saved state when the player no longer has the power.
     */
    public static void restoreAfterJoin(class_3222 player) {
        if (player == null) return;
        boolean deployed = PowerManager.getData(player).areButcherSupportsDeployed();
        boolean traversing = PowerManager.getData(player).isButcherTraversalActive();
        if (!deployed || !PowerAbilityAccess.has(player, ModPowers.BUTCHER)) {
            saveResumeState(player, false, false);
            return;
        }
        // Outside a server world the saved flags are left untouched, so a later call can still
        // restore them.
        if (!(player.method_37908() instanceof class_3218 world)) return;
        SupportState state = STATES.computeIfAbsent(player.method_5667(), ignored -> new SupportState());
        state.deployed = true;
        // Zero deploy ticks lets the restored limbs bear weight on the first owner tick, with no
        // deploy delay.
        state.deployTicks = 0;
        state.lastOwnerTick = Long.MIN_VALUE;
        state.traversing = traversing;
        // A restored traversal resumes in ACQUIRING with the full grace, since no limb is planted
        // yet.
        state.traversalPhase = traversing ? TraversalPhase.ACQUIRING : TraversalPhase.OFF;
        state.supportTicks = traversing ? INITIAL_SUPPORT_TICKS : 0;
        for (int slot = 0; slot < SUPPORT_COUNT; slot++) spawnSupport(world, player, state, slot);
        // Order matters: flight permission is borrowed first, then the flying flag is set and
        // abilities are synced, then gravity is suspended and velocity zeroed so the player hangs
        // while the limbs search.
        if (traversing) {
            ensureFlightPermission(player, state);
            player.method_31549().field_7479 = true;
            player.method_7355();
            applySupportGravity(player, state);
            applyControlledMovement(player, class_243.field_1353);
        }
        // Both axes are reported as blocked until the first owner tick works out what the planted
        // limbs allow.
        broadcastTraversalState(player, state, false, false);
    }

    public static int reservedSlots(class_1309 owner) {
        // Four slots are reserved while deployed and none otherwise.
        return isDeployed(owner) ? SUPPORT_COUNT : 0;
    }

    /**
     * Lets an idle support limb mirror an attack while the manager is not using it for support.
     */
    public static void assignAttackLimb(class_1309 owner, ButcherTentacleEntity attack) {
        // Attacks that are themselves support limbs, or for which isLoveSausage is true, are never
        // mirrored.
        if (owner == null || attack == null || attack.isSupportTentacle() || attack.isLoveSausage()) return;
        SupportState state = STATES.get(owner.method_5667());
        // Mirroring is refused while the limbs carry or catch the owner, since those limbs are
        // busy with support.
        if (state == null || !state.deployed || state.traversing || state.catching
                || !(owner.method_37908() instanceof class_3218 world)) {
            return;
        }
        // Stale mirrors are cleared first so slots whose attack has died count as free.
        clearStaleAttackMirrors(world, state);

        // Round-robin search from nextAttackSlot: with nextAttackSlot 3 and slot 3 busy, slots 3,
        // 0, 1, 2 are tried in turn; if slot 0 is free it takes the attack and nextAttackSlot
        // becomes 1. With no free live slot the attack stays unmirrored.
        for (int offset = 0; offset < SUPPORT_COUNT; offset++) {
            int index = Math.floorMod(state.nextAttackSlot + offset, SUPPORT_COUNT);
            Slot slot = state.slots[index];
            if (slot.mirroredAttackUuid != null || resolveLimb(world, slot) == null) continue;
            slot.mirroredAttackUuid = attack.method_5667();
            state.nextAttackSlot = (index + 1) % SUPPORT_COUNT;
            attack.setMirroredBySupport(true);
            return;
        }
    }

    public static void setInput(class_3222 player, boolean jump, boolean sneak, boolean sprint, float forward, float sideways) {
        // Input sent before deployment is dropped, because there is no state to hold it.
        SupportState state = STATES.get(player.method_5667());
        if (state == null) return;
        state.jump = jump;
        state.sneak = sneak;
        state.sprint = sprint;
        // Clamp each axis so partial input keeps its weight.
        state.forward = class_3532.method_15363(forward, -1.0f, 1.0f);
        state.sideways = class_3532.method_15363(sideways, -1.0f, 1.0f);
    }

    /**
     * Repairs fly speed and leaked flight abilities before running the owner tick.
     */
    public static void tickPlayer(class_3222 player) {
        repairCreativeFlySpeed(player);
        repairLeakedFlightAbility(player);
        tickOwner(player);
    }

    /**
     * Counts only mirrors that still point at a live attack, since stale ones are cleared first.
     */
    public static int mirroredAttackCount(class_1309 owner) {
        SupportState state = owner == null ? null : STATES.get(owner.method_5667());
        if (state == null || !(owner.method_37908() instanceof class_3218 world)) return 0;
        clearStaleAttackMirrors(world, state);
        int count = 0;
        for (Slot slot : state.slots) if (slot.mirroredAttackUuid != null) count++;
        return count;
    }

    public static void tickMob(class_1308 mob) {
        // A mob without effective power has its supports removed at once, with no retract
        // animation, and its failure counter cleared.
        if (!MobPowerManager.hasEffectivePower(mob, ModPowers.BUTCHER)) {
            cleanup(mob, false);
            MOB_PATH_FAILURES.remove(mob.method_5667());
            return;
        }
        class_1309 target = mob.method_5968();
        SupportState state = STATES.get(mob.method_5667());
        // A mob counts as falling when it drops faster than 0.38 per tick or has fallen more than
        // three blocks.
        boolean falling = mob.method_18798().field_1351 < -0.38 || mob.field_6017 > 3.0f;
        // A vertical gap means the target is more than 2.6 blocks above or below the mob.
        boolean vertical = target != null && Math.abs(target.method_23318() - mob.method_23318()) > 2.6;
        // A path failure is counted on each tick the navigation check method_6357 holds while the
        // target is more than three blocks away.
        boolean pathFailure = target != null && mob.method_5942().method_6357() && mob.method_5739(target) > 3.0f;
        int failures = pathFailure
                ? MOB_PATH_FAILURES.merge(mob.method_5667(), 1, Integer::sum)
                : decayMobPathFailures(mob.method_5667());
        // The mob deploys only when it has no state yet; once deployed, its state lasts until
        // cleanup.
        if (state == null && (falling || vertical || failures >= 20)) {
            deploy(mob);
            state = STATES.get(mob.method_5667());
        }
        if (state == null) return;

        if (target != null && target.method_5805()) {
            state.idleTicks = 0;
            class_243 delta = target.method_5829().method_1005().method_1020(mob.method_5829().method_1005());
            // A usable ground path needs the centres to be within 1.7 blocks in height and the
            // navigation check to fail.
            boolean usableGroundPath = Math.abs(delta.field_1351) < 1.7 && !mob.method_5942().method_6357();
            // After a while on a usable ground path, normal navigation takes the body back.
            state.groundedPathTicks = usableGroundPath ? state.groundedPathTicks + 1 : 0;
            // After 30 consecutive ticks on a usable ground path, traversal is switched off even
            // if other triggers still hold.
            boolean shouldTraverse = state.groundedPathTicks < 30
                    && (vertical || failures >= 20 || state.traversing || falling);
            if (shouldTraverse && !state.traversing) state.supportTicks = 16;
            state.traversing = shouldTraverse;
            // mobDesired is the unit horizontal direction to the target times WALK_SPEED, plus
            // 0.12 of the height gap clamped to the descent and ascent speeds: a target 5 blocks
            // up gives 0.6, clamped to 0.2, and one 1 block down gives -0.12.
            class_243 horizontal = new class_243(delta.field_1352, 0.0, delta.field_1350);
            if (horizontal.method_1027() > 1.0e-5) horizontal = horizontal.method_1029();
            state.mobDesired = horizontal.method_1021(WALK_SPEED)
                    .method_1031(0.0, class_3532.method_15350(delta.field_1351 * 0.12, -DESCENT_SPEED, ASCENT_SPEED), 0.0);
            tickOwner(mob);
            return;
        }

        // Without a live target the idle counter runs, and after 40 ticks a mob that is not
        // falling retracts its supports.
        state.idleTicks++;
        if (state.idleTicks > 40 && !falling) cleanup(mob, true);
        else tickOwner(mob);
    }

    /**
     * Decrements the counter and removes the entry instead of storing zero: 3 becomes 2, and 1 is
     * removed, so the lookup returns 0.
     */
    private static int decayMobPathFailures(UUID uuid) {
        MOB_PATH_FAILURES.compute(uuid, (ignored, old) -> old == null || old <= 1 ? null : old - 1);
        return MOB_PATH_FAILURES.getOrDefault(uuid, 0);
    }

    /**
     * True while the mob is traversing with at least two planted supports.
     */
    public static boolean ownsMobMovement(class_1308 mob) {
        SupportState state = mob == null ? null : STATES.get(mob.method_5667());
        return state != null && state.traversing && state.plantedCount() >= 2;
    }

    public static void tickTentacle(ButcherTentacleEntity tentacle, class_1309 owner) {
        // Called for each support tentacle: with no deployed state or no power the limb retracts,
        // and a limb with an out-of-range slot is discarded.
        SupportState state = STATES.get(owner.method_5667());
        if (state == null || !state.deployed || !canOwnSupports(owner)) {
            tentacle.beginRetracting();
            return;
        }
        int index = tentacle.getSupportSlot();
        if (index < 0 || index >= SUPPORT_COUNT) {
            tentacle.method_31472();
            return;
        }
        Slot slot = state.slots[index];
        // The first tentacle to report a slot claims it; any other tentacle with a different UUID
        // in that slot is discarded, which keeps one limb per slot.
        if (slot.limbUuid == null) slot.limbUuid = tentacle.method_5667();
        else if (!tentacle.method_5667().equals(slot.limbUuid)) {
            tentacle.method_31472();
        }
    }

    /**
     * Builds the curve of a support tentacle from its owner's current pose.
     */
    public static ButcherTentacleGeometry.Curve curveFor(ButcherTentacleEntity tentacle) {
        // Returns null when the tentacle or its owner is missing, so callers must handle a null
        // curve.
        class_1309 owner = tentacle == null ? null : tentacle.supportOwner();
        if (owner == null) return null;
        return ButcherTentacleGeometry.curve(owner, tentacle.getSupportSlot(),
                tentacle.method_19538(), tentacle.getTentacleMode(), owner.field_6283,
                owner.method_19538(), owner.field_6012, tentacle.isMirroringAttack());
    }

    public static void onSupportDestroyed(ButcherTentacleEntity tentacle) {
        class_1309 owner = tentacle.supportOwner();
        if (owner == null) return;
        SupportState state = STATES.get(owner.method_5667());
        if (state == null) return;
        int index = tentacle.getSupportSlot();
        if (index < 0 || index >= SUPPORT_COUNT) return;
        Slot slot = state.slots[index];
        // A tentacle that is not the slot's current limb is ignored, so discarding a duplicate
        // never frees the real limb.
        if (slot.limbUuid != null && !slot.limbUuid.equals(tentacle.method_5667())) return;

        // A lost limb frees its mirror and colliders and regrows later.
        releaseAttackMirror(owner.method_37908() instanceof class_3218 w ? w : null, slot);
        discardProxies(owner, slot);
        slot.limbUuid = null;
        resetLimb(slot, LimbPhase.SEARCHING);
        // validateAndRegrowLimbs only sets regrowAt when it is zero, so this timer is the one that
        // decides when the limb regrows.
        slot.regrowAt = owner.method_37908().method_8510() + REGROW_TICKS;
        // Fewer than two limbs cannot carry the owner, so traversal ends and the owner drops.
        if (state.traversing && state.liveLimbCount() < 2) {
            disableTraversal(owner, state);
            restoreGravity(owner, state);
            class_243 velocity = owner.method_18798();
            // The downward speed is forced to at least 0.08 so the drop starts at once: an upward
            // 0.2 becomes -0.08, while a faster fall is kept.
            owner.method_18800(velocity.field_1352, Math.min(velocity.field_1351, -0.08), velocity.field_1350);
            owner.field_6037 = true;
        }
    }

    public static void cleanup(class_1309 owner, boolean retract) {
        if (owner == null) return;
        // The saved resume flags are cleared even when no SupportState exists, so a stale saved
        // deployment cannot come back on the next join.
        if (owner instanceof class_3222 player) {
            saveResumeState(player, false, false);
        }
        MOB_PATH_FAILURES.remove(owner.method_5667());
        // The state is removed before the limbs are handled, so tickTentacle calls from retracting
        // limbs find no state and keep retracting.
        SupportState state = STATES.remove(owner.method_5667());
        if (state == null || !(owner.method_37908() instanceof class_3218 world)) return;
        if (owner instanceof class_3222 playerOwner) {
            ButcherNetworking.sendSupportState(playerOwner, false, false, false, false);
        }
        // Gravity and borrowed flight are restored before the limbs disappear, while the captured
        // previous values are still available.
        restoreSupportControl(owner, state);
        releaseAttackMirrors(world, state);
        for (Slot slot : state.slots) {
            discardProxies(owner, slot);
            class_1297 entity = slot.limbUuid == null ? null : world.method_14190(slot.limbUuid);
            if (entity instanceof ButcherTentacleEntity tentacle) {
                // With retract the limb plays its retract; otherwise it is discarded immediately.
                if (retract) tentacle.beginRetracting();
                else tentacle.method_31472();
            }
        }
    }

    /**
     * Discards the owner's limbs and proxies in the origin world while keeping the saved
     * deployed/traversing intent.
     */
    static void cleanupAfterDimensionChange(class_3222 owner, class_3218 origin) {
        SupportState state = STATES.remove(owner.method_5667());
        if (state == null) return;
        // The current flags are saved before the state is dropped, so the deployed and traversing
        // intent outlives this cleanup.
        saveResumeState(owner, state.deployed, state.traversing);
        ButcherNetworking.sendSupportState(owner, false, false, false, false);
        restoreSupportControl(owner, state);
        releaseAttackMirrors(origin, state);
        for (Slot slot : state.slots) {
            // Proxies and limbs are looked up in origin directly rather than through
            // discardProxies, which resolves them in the owner's current world.
            for (UUID proxyUuid : slot.proxyUuids) {
                class_1297 proxy = proxyUuid == null ? null : origin.method_14190(proxyUuid);
                if (proxy != null) proxy.method_31472();
            }
            class_1297 limb = slot.limbUuid == null ? null : origin.method_14190(slot.limbUuid);
            if (limb != null) limb.method_31472();
        }
    }

    /**
     * Converts yaw and input axes into a camera-relative velocity. The combined horizontal
     * magnitude is limited to one before the current speed is applied.
     */
    public static class_243 traversalVelocity(float yawDegrees, boolean jump, boolean sneak, boolean sprint, float forwardInput, float sidewaysInput) {
        double yaw = Math.toRadians(yawDegrees);
        // Yaw 0 gives forward (0, 0, 1) and yaw 90 gives (-1, 0, 0); right is the perpendicular
        // lateral axis built from it.
        class_243 forward = new class_243(-Math.sin(yaw), 0.0, Math.cos(yaw));
        class_243 right = new class_243(forward.field_1350, 0.0, -forward.field_1352);
        class_243 horizontal = forward.method_1021(class_3532.method_15363(forwardInput, -1.0f, 1.0f))
                .method_1019(right.method_1021(class_3532.method_15363(sidewaysInput, -1.0f, 1.0f)));
        // Full forward and sideways input gives a length of about 1.414, normalised to 1, so
        // walking diagonally moves 0.215 in total, about 0.152 on each axis.
        if (horizontal.method_1027() > 1.0) horizontal = horizontal.method_1029();
        double speed = sprint ? SPRINT_SPEED : WALK_SPEED;
        // Jump takes precedence when jump and sneak are both held.
        double y = jump ? ASCENT_SPEED : sneak ? -DESCENT_SPEED : 0.0;
        return horizontal.method_1021(speed).method_1031(0.0, y, 0.0);
    }

    /**
     * Per-tick core for players and mobs: it syncs the traversal toggle, regrows limbs, drives
     * every limb, then sets the owner's velocity from what the planted limbs permit.
     */
    private static void tickOwner(class_1309 owner) {
        SupportState state = STATES.get(owner.method_5667());
        if (state == null || !(owner.method_37908() instanceof class_3218 world)) return;

        long now = world.method_8510();
        // Run at most once per game tick even if several callers reach the same owner.
        if (state.lastOwnerTick == now) return;
        state.lastOwnerTick = now;

        // Losing the power or being suppressed mid-deployment retracts everything, and this tick
        // does no further work.
        if (!canOwnSupports(owner)) {
            cleanup(owner, true);
            return;
        }
        if (state.deployTicks > 0) state.deployTicks--;
        if (owner instanceof class_3222 player) {
            // Players with their own flight cannot traverse; any borrowed flight is handed back
            // and a zero creative fly speed is repaired.
            if (hasIndependentFlight(player)) {
                state.traversing = false;
                state.traversalPhase = TraversalPhase.OFF;
                restoreFlightPermission(player, state);
                repairCreativeFlySpeed(player);
            } else {
                ensureFlightPermission(player, state);
                // The vanilla flying flag acts as the player's traversal toggle.
                syncVanillaFlightState(player, state);
            }
        } else {
            // Mobs with a flight passive stop traversing; otherwise entering traversal starts
            // ACQUIRING with the full grace.
            if (hasTrueFlight(owner)) state.traversing = false;
            if (state.traversing && state.traversalPhase == TraversalPhase.OFF) {
                state.traversalPhase = TraversalPhase.ACQUIRING;
                state.supportTicks = INITIAL_SUPPORT_TICKS;
            } else if (!state.traversing) {
                state.traversalPhase = TraversalPhase.OFF;
            }
        }
        validateAndRegrowLimbs(world, owner, state, now);

        // Once caught, an owner stays in catching while it is airborne, even after it stops
        // falling, and is released only on the ground or when traversal starts.
        boolean falling = owner.method_18798().field_1351 < -0.18 || owner.field_6017 > 1.0f;
        if (!state.traversing && !owner.method_24828()) {
            if (falling) state.catching = true;
        } else {
            state.catching = false;
        }
        // Neither traversal nor catching gets support during the deploy countdown.
        boolean needsSupport = state.deployTicks == 0 && (state.traversing || state.catching);

        // Limbs carrying weight cannot mirror attacks.
        if (needsSupport) releaseAttackMirrors(world, state);
        else clearStaleAttackMirrors(world, state);

        // Mobs use the mobDesired vector set in tickMob; players derive intent from their latest
        // input and yaw.
        class_243 intent = owner instanceof class_1308 ? state.mobDesired : playerIntent(owner, state);
        updateSupportLimbController(world, owner, state, intent, now, needsSupport);
        int planted = state.plantedCount();
        boolean horizontalAllowed = false;
        boolean verticalAllowed = false;

        if (state.traversing) {
            applySupportGravity(owner, state);
            // Each axis is tested separately one tick ahead: the horizontal test also counts limbs
            // mid-swing, while the vertical test counts only planted limbs. With intent (0.2, 0.2,
            // 0) and only the horizontal test passing, the owner moves (0.2, 0, 0).
            if (planted >= 2) {
                state.traversalPhase = TraversalPhase.ACTIVE;
                state.supportTicks = LOST_SUPPORT_TICKS;
                class_243 horizontalIntent = new class_243(intent.field_1352, 0.0, intent.field_1350);
                class_243 verticalIntent = new class_243(0.0, intent.field_1351, 0.0);
                horizontalAllowed = horizontalIntent.method_1027() < 1.0e-8 || supportedAt(
                        owner, state, owner.method_19538().method_1019(horizontalIntent), HORIZONTAL_REACH_FACTOR, true);
                double verticalReach = intent.field_1351 > 0.0 ? ASCENT_REACH_FACTOR : HORIZONTAL_REACH_FACTOR;
                verticalAllowed = verticalIntent.method_1027() < 1.0e-8 || supportedAt(
                        owner, state, owner.method_19538().method_1019(verticalIntent), verticalReach, false);
                applyControlledMovement(owner, permittedIntent(intent, horizontalAllowed, verticalAllowed));
            } else {
                state.traversalPhase = TraversalPhase.ACQUIRING;
                // With at least two live limbs the owner keeps moving for a short grace period while
                // they search; otherwise it is held still, and traversal ends once the grace runs out.
                boolean recoveryGrace = state.supportTicks > 0 && state.liveLimbCount() >= 2;
                horizontalAllowed = recoveryGrace;
                verticalAllowed = recoveryGrace;
                applyControlledMovement(owner, recoveryGrace ? intent : class_243.field_1353);
                if (state.supportTicks > 0) state.supportTicks--;
                else disableTraversal(owner, state);
            }
        } else if (state.catching && planted >= 2) {
            // Airborne capture damps horizontal momentum and replaces the fall with a slow descent.
            applySupportGravity(owner, state);
            class_243 current = owner.method_18798();
            applyControlledMovement(owner, new class_243(current.field_1352 * 0.45, -0.08, current.field_1350 * 0.45));
        } else {
            // Restoring gravity does nothing when it was never suspended.
            restoreGravity(owner, state);
        }

        if (owner instanceof class_3222 player) {
            // The broadcast is only sent when its values change, while the resume flags are saved
            // on every tick.
            broadcastTraversalState(player, state, horizontalAllowed, verticalAllowed);
            saveResumeState(player, state.deployed, state.traversing);
        }
    }

    /**
     * A slot whose limb is missing or dead is reset and its proxies discarded; the regrow timer
     * starts when the loss is first noticed, and the limb is respawned once the timer is due and
     * the owner is not suppressed.
     */
    private static void validateAndRegrowLimbs(class_3218 world, class_1309 owner, SupportState state, long now) {
        for (int index = 0; index < SUPPORT_COUNT; index++) {
            Slot slot = state.slots[index];
            class_1297 entity = slot.limbUuid == null ? null : world.method_14190(slot.limbUuid);
            if (!(entity instanceof ButcherTentacleEntity tentacle) || !tentacle.method_5805()) {
                slot.limbUuid = null;
                resetLimb(slot, LimbPhase.SEARCHING);
                discardProxies(owner, slot);
                if (slot.regrowAt == 0L) slot.regrowAt = now + REGROW_TICKS;
                if (now >= slot.regrowAt && !PassiveAccess.isSuppressed(owner)) spawnSupport(world, owner, state, index);
            }
        }
    }

    private static void syncVanillaFlightState(class_3222 player, SupportState state) {
        boolean vanillaFlying = player.method_31549().field_7479;
        // Acts only on a change of the flying flag: turning it on starts ACQUIRING with the full
        // grace, and either direction drops any pending gait pair.
        if (vanillaFlying == state.traversing) return;

        state.traversing = vanillaFlying;
        state.traversalPhase = vanillaFlying ? TraversalPhase.ACQUIRING : TraversalPhase.OFF;
        state.supportTicks = vanillaFlying ? INITIAL_SUPPORT_TICKS : 0;
        state.pairInProgress = false;
        state.nextPairTick = 0L;
    }

    private static class_243 playerIntent(class_1309 owner, SupportState state) {
        return traversalVelocity(owner.method_36454(), state.jump, state.sneak, state.sprint, state.forward, state.sideways);
    }

    private static void updateSupportLimbController(class_3218 world, class_1309 owner, SupportState state,
                                                    class_243 intent, long now, boolean needsSupport) {
        // Squared length above 0.001 means a speed above about 0.032 per tick counts as
        // locomotion.
        boolean locomoting = intent.method_1027() > 0.001;
        // A new gait pair starts only during active traversal, with all four limbs planted, no
        // pair in progress and the one-tick cooldown passed; the current pair is preferred, then
        // the other.
        if (needsSupport && state.traversalPhase == TraversalPhase.ACTIVE && locomoting
                && state.plantedCount() == SUPPORT_COUNT && !state.pairInProgress && now >= state.nextPairTick) {
            int requestedPair = pairNeedsStep(state, state.gaitPair, owner.method_19538()) ? state.gaitPair
                    : pairNeedsStep(state, 1 - state.gaitPair, owner.method_19538()) ? 1 - state.gaitPair : -1;
            if (requestedPair >= 0) {
                state.gaitPair = requestedPair;
                state.pairInProgress = true;
                state.pairDeadline = now + PAIR_DEADLINE_TICKS;
            }
        }

        // Each live limb is updated every tick, and any of its missing hitbox proxies are
        // recreated.
        for (int index = 0; index < SUPPORT_COUNT; index++) {
            Slot slot = state.slots[index];
            ButcherTentacleEntity tentacle = resolveLimb(world, slot);
            if (tentacle == null) continue;
            if (needsSupport) updateLocomotionLimb(world, owner, state, slot, tentacle, index, intent, now);
            else updatePoisedLimb(world, owner, slot, tentacle, index, now);
            ensureProxies(world, tentacle, slot);
        }

        // A pair finishes when none of its limbs is swinging or searching, or when its deadline
        // passes; the turn then alternates, with a one-tick gap before another pair may start.
        if (state.pairInProgress && (pairSettled(state, state.gaitPair) || now >= state.pairDeadline)) {
            state.pairInProgress = false;
            state.gaitPair = 1 - state.gaitPair;
            state.nextPairTick = now + 1L;
        }
    }

    private static void updatePoisedLimb(class_3218 world, class_1309 owner, Slot slot,
                                         ButcherTentacleEntity tentacle, int index, long now) {
        // Poised limbs drop any anchor every tick, so support always starts again from a fresh
        // search.
        resetLimb(slot, LimbPhase.POISED);
        ButcherTentacleEntity attack = resolveMirroredAttack(world, slot);
        if (attack != null) {
            // Follow the mirrored attack's tip.
            tentacle.mirrorAttackVisual(attack);
            // The limb shows as anchored while the mirrored attack is latched, and as seeking
            // otherwise.
            ButcherTentacleMode mode = attack.getTentacleMode() == ButcherTentacleMode.LATCHED
                    ? ButcherTentacleMode.SUPPORT_ANCHORED
                    : ButcherTentacleMode.SUPPORT_SEEKING;
            tentacle.updateSupport(attack.method_19538(), mode);
            return;
        }

        tentacle.mirrorAttackVisual(null);
        // An unmirrored limb drifts at most 0.42 blocks per tick towards its idle pose.
        tentacle.updateSupport(approach(tentacle.method_19538(), poisedTip(owner, index, now), 0.42),
                ButcherTentacleMode.SUPPORT_POISED);
    }

    private static void updateLocomotionLimb(class_3218 world, class_1309 owner, SupportState state,
                                             Slot slot, ButcherTentacleEntity tentacle, int index, class_243 intent, long now) {
        tentacle.mirrorAttackVisual(null);
        class_243 root = ButcherTentacleGeometry.root(owner, index, owner.field_6283, owner.method_19538());
        // A planted limb loses its anchor when the anchor block fails the physical check or the
        // limb is stretched or left behind.
        if (slot.phase == LimbPhase.PLANTED
                && (!anchorPhysical(world, owner, slot.anchor, root) || hardStale(owner, slot, root, slot.anchor.point, intent))) {
            beginSearch(slot);
        }

        // A swing in progress runs to completion without new searches.
        if (slot.phase == LimbPhase.SWINGING) {
            advanceSwing(world, owner, slot, tentacle);
            return;
        }

        // While acquiring, any limb may search; while active, only limbs of the selected pair, or
        // limbs still searching, may. Searches must also be needed and are limited to once every
        // two ticks.
        boolean acquisition = state.traversalPhase == TraversalPhase.ACQUIRING;
        boolean selected = state.pairInProgress && state.isGaitSlot(index);
        class_243 desired = desiredFoothold(owner, index, intent);
        boolean needsStep = slot.phase != LimbPhase.PLANTED || shouldStep(owner, slot, root, intent);
        if ((acquisition || selected || slot.phase == LimbPhase.SEARCHING) && needsStep && now >= slot.nextSearchTick) {
            slot.nextSearchTick = now + 2L;
            Anchor replacement = findFoothold(world, owner, state, index, root, desired, intent);
            // A replacement must lie more than 0.4 blocks (0.16 squared) from the current anchor;
            // a closer one keeps the limb where it is.
            if (replacement != null && (slot.anchor == null || replacement.point.method_1025(slot.anchor.point) > 0.16)) {
                beginSwing(slot, tentacle.method_19538(), replacement);
                advanceSwing(world, owner, slot, tentacle);
                return;
            }
            // With no better foothold, a planted limb that was left behind lets go, and a limb
            // that is not planted, including a poised one, is set to searching.
            if (slot.phase == LimbPhase.PLANTED && shouldReleaseForTravel(owner, slot, root, slot.anchor.point, intent)) {
                beginSearch(slot);
            }
            if (slot.phase != LimbPhase.PLANTED) beginSearch(slot);
        }

        // An anchored limb holds its point; any other limb drifts at most 0.38 per tick towards
        // its poised pose while it waits.
        if (slot.phase == LimbPhase.PLANTED && slot.anchor != null) {
            tentacle.updateSupport(slot.anchor.point, ButcherTentacleMode.SUPPORT_ANCHORED);
        } else {
            class_243 recoveryPose = poisedTip(owner, index, now);
            tentacle.updateSupport(approach(tentacle.method_19538(), recoveryPose, 0.38), ButcherTentacleMode.SUPPORT_SEEKING);
        }
    }

    /**
     * Worked case: owner at the origin, yaw 0, no intent, slot 0 gives side -1.45, longitudinal
     * 1.35 and lane 0.9, so the target is (-1.45, 0.9, 1.35). At a walking speed of 0.215 the
     * target also leads 1.05 + 1.29 = 2.34 blocks along the travel direction.
     */
    private static class_243 desiredFoothold(class_1309 owner, int slot, class_243 intent) {
        class_243 horizontal = new class_243(intent.field_1352, 0.0, intent.field_1350);
        double yaw = Math.toRadians(owner.method_36454());
        class_243 facing = new class_243(-Math.sin(yaw), 0.0, Math.cos(yaw));
        class_243 right = new class_243(facing.field_1350, 0.0, -facing.field_1352);

        // Odd slots sit on one side, even slots on the other; slots 0 and 1 are the front limbs.
        double side = (slot & 1) == 1 ? 1.45 : -1.45;
        double longitudinal = slot < 2 ? 1.35 : -0.75;
        double forecast = horizontal.method_1027() > 1.0e-5 ? 1.05 + horizontal.method_1033() * 6.0 : 0.0;
        // Front limbs aim above the owner and rear limbs below; vertical intent shifts both.
        double verticalLane = slot < 2 ? 0.9 : -0.9;
        // Vertical intent shifts both lanes: an ascent of 0.2 adds 1.2, and the clamp caps the
        // shift at 1.35 either way.
        double verticalForecast = class_3532.method_15350(intent.field_1351 * 6.0, -1.35, 1.35);
        class_243 movementLead = horizontal.method_1027() > 1.0e-5 ? horizontal.method_1029().method_1021(forecast) : class_243.field_1353;
        return owner.method_19538()
                .method_1019(facing.method_1021(longitudinal))
                .method_1019(right.method_1021(side))
                .method_1019(movementLead)
                .method_1031(0.0, verticalLane + verticalForecast, 0.0);
    }

    /**
     * Scans a box 7 blocks wide in x and z around the desired block, and verticalRadius above and
     * below it, for the best-scoring anchor face; verticalRadius is at least 4, and a range of 8
     * gives ceil(7.68) = 8. Returns null when nothing qualifies.
     */
    private static Anchor findFoothold(class_3218 world, class_1309 owner, SupportState state, int slot,
                                       class_243 root, class_243 desired, class_243 intent) {
        class_2338 center = class_2338.method_49638(desired);
        class_243 horizontal = new class_243(intent.field_1352, 0.0, intent.field_1350);
        class_243 travel = horizontal.method_1027() > 1.0e-5 ? horizontal.method_1029() : class_243.field_1353;
        double yaw = Math.toRadians(owner.method_36454());
        class_243 facing = new class_243(-Math.sin(yaw), 0.0, Math.cos(yaw));
        class_243 stanceRight = new class_243(facing.field_1350, 0.0, -facing.field_1352);
        AnchorCandidate best = null;
        int verticalRadius = Math.max(4, (int) Math.ceil(supportRange() * 0.96));

        for (int y = center.method_10264() - verticalRadius; y <= center.method_10264() + verticalRadius; y++) {
            for (int x = center.method_10263() - 3; x <= center.method_10263() + 3; x++) {
                for (int z = center.method_10260() - 3; z <= center.method_10260() + 3; z++) {
                    class_2338 blockPos = new class_2338(x, y, z);
                    if (!world.method_22340(blockPos)) continue;
                    class_2680 block = world.method_8320(blockPos);
                    // Blocks are skipped when their shape test reports empty or their fluid test
                    // fails, the same tests anchorPhysical applies later.
                    if (block.method_26220(world, blockPos).method_1110() || !world.method_8316(blockPos).method_15769()) continue;
                    for (class_2350 face : class_2350.values()) {
                        class_2338 air = blockPos.method_10093(face);
                        // A face is usable only when the neighbour on that side passes the shape
                        // test; the anchor point then sits 0.505 out from the block centre, just
                        // outside that face.
                        if (!world.method_8320(air).method_26220(world, air).method_1110()) continue;
                        class_243 point = class_243.method_24953(blockPos).method_1019(class_243.method_24954(face.method_10163()).method_1021(0.505));
                        Anchor anchor = new Anchor(blockPos.method_10062(), face, point);
                        if (!anchorPhysical(world, owner, anchor, root)) continue;
                        // roleSide is positive on the stance's right axis; odd slots need at least
                        // +0.35 and even slots at most -0.35. An odd-slot point at +0.1 has an
                        // error of 0.25, costing 1.25 points.
                        double roleSide = point.method_1020(owner.method_19538()).method_1026(stanceRight);
                        double roleError = (slot & 1) == 1
                                ? Math.max(0.0, ROLE_SIDE_MARGIN - roleSide)
                                : Math.max(0.0, roleSide + ROLE_SIDE_MARGIN);
                        double forward = travel.method_1027() > 1.0e-5
                                ? point.method_1020(root).method_1026(travel) : 0.0;
                        // During active traversal, points more than one block behind the root
                        // along the travel direction are never used.
                        if (state.traversalPhase == TraversalPhase.ACTIVE && forward < -1.0) continue;
                        // Worked score: 1 block from the desired point costs 1.45, a root distance
                        // of 4 costs 16 times 0.025 = 0.4, and 2 blocks forward adds 0.56, for
                        // -1.29. Distance to the desired point dominates.
                        double score = -point.method_1025(desired) * 1.45
                                - root.method_1025(point) * 0.025
                                - roleError * 5.0;
                        if (travel.method_1027() > 1.0e-5) score += forward * 0.28;
                        boolean overlapsAnotherLimb = false;
                        for (int otherIndex = 0; otherIndex < SUPPORT_COUNT; otherIndex++) {
                            if (otherIndex == slot) continue;
                            Anchor other = state.slots[otherIndex].anchor;
                            if (other == null) continue;
                            double spacing = point.method_1022(other.point);
                            if (other.blockPos.equals(blockPos) || spacing < MINIMUM_ANCHOR_SEPARATION) {
                                overlapsAnotherLimb = true;
                                break;
                            }
                        }
                        if (overlapsAnotherLimb) continue;
                        // The strict comparison keeps the first of equal scores, which depends on
                        // the y, x, z loop order and the face order.
                        if (best == null || score > best.score()) best = new AnchorCandidate(anchor, score);
                    }
                }
            }
        }
        return best == null ? null : best.anchor();
    }

    /**
     * An anchor is physical when its block is loaded, passes the shape and fluid tests, lies
     * within 0.96 of the range from root, and the ray from root either reports a result other than
     * field_1332 or stops on the anchor block itself.
     */
    private static boolean anchorPhysical(class_3218 world, class_1309 owner, Anchor anchor, class_243 root) {
        if (anchor == null || !world.method_22340(anchor.blockPos)) return false;
        if (world.method_8320(anchor.blockPos).method_26220(world, anchor.blockPos).method_1110()) return false;
        if (!world.method_8316(anchor.blockPos).method_15769()) return false;
        double hardRange = supportRange() * 0.96;
        if (root.method_1025(anchor.point) > hardRange * hardRange) return false;
        class_3965 hit = world.method_17742(new class_3959(root, anchor.point, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, owner));
        return hit.method_17783() != class_239.class_240.field_1332
                || hit.method_17777().equals(anchor.blockPos);
    }

    private static boolean shouldStep(class_1309 owner, Slot slot, class_243 root, class_243 intent) {
        // 4.41 is 2.1 squared: a limb wants a step once the owner is more than 2.1 blocks,
        // measured in 3D, from where it stood when the limb planted.
        if (slot.plantedOwnerPos == null || slot.plantedOwnerPos.method_1025(owner.method_19538()) > 4.41) {
            return true;
        }
        class_243 horizontal = new class_243(intent.field_1352, 0.0, intent.field_1350);
        return horizontal.method_1027() > 1.0e-5
                && slot.anchor.point.method_1020(root).method_1026(horizontal.method_1029()) < -REARWARD_STEP_DISTANCE;
    }

    /**
     * A limb is stale when its horizontal reach exceeds 0.76 of the range (6.08 for a range of 8)
     * whatever the motion, or when the owner is travelling, has moved more than 2.1 blocks since
     * planting and the anchor trails by more than 2.6 blocks.
     */
    private static boolean hardStale(class_1309 owner, Slot slot, class_243 root, class_243 anchor, class_243 intent) {
        class_243 horizontal = new class_243(intent.field_1352, 0.0, intent.field_1350);
        double hard = supportRange() * HARD_REACH_FACTOR;
        if (horizontalDistanceSquared(root, anchor) > hard * hard) return true;
        return horizontal.method_1027() > 1.0e-5
                && movedHorizontallySincePlant(owner, slot)
                && anchor.method_1020(root).method_1026(horizontal.method_1029()) < -REARWARD_RELEASE_DISTANCE;
    }

    /**
     * Unlike hardStale, this releases nothing unless the owner has horizontal intent and has moved
     * since planting.
     */
    private static boolean shouldReleaseForTravel(class_1309 owner, Slot slot, class_243 root, class_243 anchor, class_243 intent) {
        class_243 horizontal = new class_243(intent.field_1352, 0.0, intent.field_1350);
        if (horizontal.method_1027() <= 1.0e-5 || !movedHorizontallySincePlant(owner, slot)) return false;
        double hard = supportRange() * HARD_REACH_FACTOR;
        return horizontalDistanceSquared(root, anchor) > hard * hard
                || anchor.method_1020(root).method_1026(horizontal.method_1029()) < -REARWARD_RELEASE_DISTANCE;
    }

    /**
     * Measures horizontal distance only, so climbing straight up never counts as moving on.
     */
    private static boolean movedHorizontallySincePlant(class_1309 owner, Slot slot) {
        return slot.plantedOwnerPos != null
                && horizontalDistanceSquared(owner.method_19538(), slot.plantedOwnerPos) > 4.41;
    }

    private static double horizontalDistanceSquared(class_243 first, class_243 second) {
        double x = first.field_1352 - second.field_1352;
        double z = first.field_1350 - second.field_1350;
        return x * x + z * z;
    }

    private static void beginSwing(Slot slot, class_243 start, Anchor destination) {
        slot.anchor = destination;
        slot.phase = LimbPhase.SWINGING;
        slot.stepStart = start;
        slot.stepProgress = 0.0;
        // Lift grows with step length, bounded to a sensible arc.
        slot.stepLift = Math.min(1.1, Math.max(0.52, start.method_1022(destination.point) * 0.10));
    }

    private static void advanceSwing(class_3218 world, class_1309 owner, Slot slot, ButcherTentacleEntity tentacle) {
        // A swing with no anchor falls back to searching instead of moving.
        if (slot.anchor == null) {
            beginSearch(slot);
            return;
        }
        slot.stepProgress = Math.min(1.0, slot.stepProgress + STEP_PROGRESS);
        // With no recorded start, the curve begins at the tentacle's current position.
        class_243 start = slot.stepStart == null ? tentacle.method_19538() : slot.stepStart;
        class_243 tip = steppingTip(start, slot.anchor.point, slot.stepProgress, slot.stepLift);
        // On completion the tip snaps onto the anchor and the owner position is recorded for the
        // stride checks in shouldStep and pairNeedsStep.
        if (slot.stepProgress >= 1.0) {
            slot.phase = LimbPhase.PLANTED;
            slot.stepStart = null;
            slot.plantedOwnerPos = owner.method_19538();
            tip = slot.anchor.point;
            playPlantSound(world, slot.anchor, tentacle.getSupportSlot());
        }
        tentacle.updateSupport(tip, slot.phase == LimbPhase.PLANTED
                ? ButcherTentacleMode.SUPPORT_ANCHORED : ButcherTentacleMode.SUPPORT_SEEKING);
    }

    private static void playPlantSound(class_3218 world, Anchor anchor, int slot) {
        // No sound plays for an unloaded block or one for which method_26215 is true.
        if (anchor == null || !world.method_22340(anchor.blockPos)) return;
        class_2680 state = world.method_8320(anchor.blockPos);
        if (state.method_26215()) return;
        class_2498 group = state.method_26231();
        // Volume is 0.32 of the block sound group's volume, clamped to 0.12 to 0.72, so a group
        // volume of 1.0 gives 0.32; the pitch is scaled per slot so the four plants sound apart.
        float volume = class_3532.method_15363(group.method_10597() * 0.32f, 0.12f, 0.72f);
        float pitchVariation = switch (Math.floorMod(slot, 4)) {
            case 0 -> 0.92f;
            case 1 -> 1.0f;
            case 2 -> 0.96f;
            default -> 1.04f;
        };
        world.method_43128(null, anchor.point.field_1352, anchor.point.field_1351, anchor.point.field_1350, group.method_10594(), class_3419.field_15248,
                volume, class_3532.method_15363(group.method_10599() * pitchVariation, 0.5f, 2.0f));
    }

    private static void beginSearch(Slot slot) {
        resetLimb(slot, LimbPhase.SEARCHING);
    }

    /**
     * Clears anchor and step data only; the search throttle, regrow timer, mirror and proxies are
     * left as they are.
     */
    private static void resetLimb(Slot slot, LimbPhase phase) {
        slot.anchor = null;
        slot.phase = phase;
        slot.stepStart = null;
        slot.plantedOwnerPos = null;
        slot.stepProgress = 0.0;
        slot.stepLift = 0.0;
    }

    /**
     * Planted and poised limbs both count as settled; only swinging or searching limbs hold the
     * pair open.
     */
    private static boolean pairSettled(SupportState state, int pair) {
        for (int slot = 0; slot < SUPPORT_COUNT; slot++) {
            if (!isPairSlot(pair, slot)) continue;
            LimbPhase phase = state.slots[slot].phase;
            if (phase == LimbPhase.SWINGING || phase == LimbPhase.SEARCHING) return false;
        }
        return true;
    }

    /**
     * A pair needs a step when any of its limbs is unplanted or has its owner more than 2.1 blocks
     * from where it planted.
     */
    private static boolean pairNeedsStep(SupportState state, int pair, class_243 ownerPosition) {
        for (int slot = 0; slot < SUPPORT_COUNT; slot++) {
            if (!isPairSlot(pair, slot)) continue;
            Slot limb = state.slots[slot];
            if (limb.phase != LimbPhase.PLANTED || limb.plantedOwnerPos == null
                    || limb.plantedOwnerPos.method_1025(ownerPosition) > 4.41) {
                return true;
            }
        }
        return false;
    }

    // Pair 0 holds slots 0 and 3, pair 1 holds slots 1 and 2.
    private static boolean isPairSlot(int pair, int slot) {
        return pair == 0 ? slot == 0 || slot == 3 : slot == 1 || slot == 2;
    }

    /**
     * Checks a position the owner may move to: limb roots are recomputed there with the current
     * body yaw, and two anchors within reach are enough. A range of 8 with factor 0.945 gives a
     * reach of 7.56.
     */
    private static boolean supportedAt(class_1309 owner, SupportState state, class_243 ownerPosition, double reachFactor,
                                       boolean includeCommittedSteps) {
        double reach = supportRange() * reachFactor;
        double reachSquared = reach * reach;
        int supported = 0;
        for (int index = 0; index < SUPPORT_COUNT; index++) {
            Slot slot = state.slots[index];
            boolean loadBearing = slot.phase == LimbPhase.PLANTED;
            boolean committedStep = includeCommittedSteps && slot.phase == LimbPhase.SWINGING;
            if (!loadBearing && !committedStep) continue;
            if (slot.anchor == null) continue;
            class_243 root = ButcherTentacleGeometry.root(owner, index, owner.field_6283, ownerPosition);
            if (root.method_1025(slot.anchor.point) <= reachSquared && ++supported >= 2) return true;
        }
        return false;
    }

    /**
     * Blocked axes are zeroed and allowed ones keep their intent, so horizontal x and z always
     * move together.
     */
    private static class_243 permittedIntent(class_243 intent, boolean horizontalAllowed, boolean verticalAllowed) {
        return new class_243(horizontalAllowed ? intent.field_1352 : 0.0,
                verticalAllowed ? intent.field_1351 : 0.0,
                horizontalAllowed ? intent.field_1350 : 0.0);
    }

    private static void applyControlledMovement(class_1309 owner, class_243 velocity) {
        // Replaces the owner's velocity outright rather than adding to it.
        owner.method_18799(velocity);
        // Mark the velocity for syncing and reset the fall distance.
        owner.field_6037 = true;
        owner.field_6017 = 0.0f;
    }

    /**
     * Clearing the player's flying flag keeps syncVanillaFlightState from turning traversal back
     * on next tick. Gravity is left for callers to restore.
     */
    private static void disableTraversal(class_1309 owner, SupportState state) {
        state.traversing = false;
        state.traversalPhase = TraversalPhase.OFF;
        state.pairInProgress = false;
        if (owner instanceof class_3222 player && player.method_31549().field_7479) {
            player.method_31549().field_7479 = false;
            player.method_7355();
        }
    }

    private static void broadcastTraversalState(class_3222 player, SupportState state,
                                                boolean horizontalAllowed, boolean verticalAllowed) {
        // Packets are sent only when a value differs from the last broadcast, or on the first
        // broadcast for this state.
        if (state.broadcastInitialized && state.broadcastTraversing == state.traversing
                && state.broadcastHorizontalAllowed == horizontalAllowed && state.broadcastVerticalAllowed == verticalAllowed) return;
        state.broadcastInitialized = true;
        state.broadcastTraversing = state.traversing;
        state.broadcastHorizontalAllowed = horizontalAllowed;
        state.broadcastVerticalAllowed = verticalAllowed;
        ButcherNetworking.sendSupportState(player, state.deployed, state.traversing, horizontalAllowed, verticalAllowed);
    }

    // Pulls a target beyond range back onto the sphere around root, keeping its direction.
    private static class_243 clampToRange(class_243 root, class_243 target, double range) {
        class_243 delta = target.method_1020(root);
        return delta.method_1027() <= range * range ? target : root.method_1019(delta.method_1029().method_1021(range));
    }

    private static class_243 steppingTip(class_243 start, class_243 end, double progress, double lift) {
        progress = class_3532.method_15350(progress, 0.0, 1.0);
        // Smoothstep horizontal travel.
        double travel = progress * progress * (3.0 - 2.0 * progress);
        // Arc that rises from the start and settles onto the destination.
        double clearance = Math.pow(Math.sin(Math.PI * progress), 0.75) * lift;
        return start.method_35590(end, travel).method_1031(0.0, clearance, 0.0);
    }

    private static double supportRange() {
        // Read from the current config on every call, so range changes take effect on the next
        // tick.
        return ButcherConfig.current().tentacleRange;
    }

    private static void applySupportGravity(class_1309 owner, SupportState state) {
        // Repeated calls keep the value captured the first time, so the owner's real setting is
        // not overwritten by this class's own change.
        if (!state.supportGravityApplied) {
            state.previousNoGravity = owner.method_5740();
            state.supportGravityApplied = true;
        }
        // The previous value is captured once so restoreGravity can put it back.
        owner.method_5875(true);
    }

    private static void ensureFlightPermission(class_3222 player, SupportState state) {
        // Creative and spectator players keep their own flight; only other players borrow permission,
        // with the prior abilities captured for restoring later.
        if (player.method_31549().field_7477 || player.method_7325()) return;
        if (!state.supportFlightApplied) {
            state.previousAllowFlying = player.method_31549().field_7478;
            state.previousFlying = player.method_31549().field_7479;
            state.previousFlySpeed = player.method_31549().method_7252();
            state.supportFlightApplied = true;
        }
        boolean changed = false;
        if (!player.method_31549().field_7478) {
            player.method_31549().field_7478 = true;
            changed = true;
        }
        if (Math.abs(player.method_31549().method_7252() - CONTROLLED_FLY_SPEED) > FLY_SPEED_EPSILON) {
            // Zero fly speed leaves movement to the server-controlled velocity.
            player.method_31549().method_7248(CONTROLLED_FLY_SPEED);
            changed = true;
        }
        // Abilities are sent to the client only when something actually changed.
        if (changed) player.method_7355();
    }

    /**
     * The fly speed is always restored, but the allow and flying flags are restored only for
     * players without their own flight, and flying is kept only if flight was also allowed before.
     */
    private static void restoreFlightPermission(class_3222 player, SupportState state) {
        if (!state.supportFlightApplied) return;
        boolean changed = false;
        if (Math.abs(player.method_31549().method_7252() - state.previousFlySpeed) > FLY_SPEED_EPSILON) {
            player.method_31549().method_7248(state.previousFlySpeed);
            changed = true;
        }
        if (!player.method_31549().field_7477 && !player.method_7325() && !hasTrueFlight(player)) {
            player.method_31549().field_7478 = state.previousAllowFlying;
            player.method_31549().field_7479 = state.previousFlying && state.previousAllowFlying;
            changed = true;
        }
        if (changed) player.method_7355();
        state.supportFlightApplied = false;
    }

    private static boolean hasIndependentFlight(class_3222 player) {
        return player.method_31549().field_7477 || player.method_7325() || hasTrueFlight(player);
    }

    private static void repairCreativeFlySpeed(class_3222 player) {
        if (!player.method_31549().field_7477 && !player.method_7325()) return;
        // A zero fly speed in creative or spectator mode is reset to the default.
        if (Math.abs(player.method_31549().method_7252()) > FLY_SPEED_EPSILON) return;
        player.method_31549().method_7248(0.05f);
        player.method_7355();
    }

    private static void restoreSupportControl(class_1309 owner, SupportState state) {
        // Players get their flight back first, then gravity is restored for any owner.
        if (owner instanceof class_3222 player) restoreFlightPermission(player, state);
        restoreGravity(owner, state);
    }

    private static void restoreGravity(class_1309 owner, SupportState state) {
        if (!state.supportGravityApplied) return;
        owner.method_5875(state.previousNoGravity);
        state.supportGravityApplied = false;
    }

    /**
     * A survival player with no traversal and no outstanding borrowed flight has the allow and
     * flying flags cleared, and a zero fly speed is reset to the default.
     */
    private static void repairLeakedFlightAbility(class_3222 player) {
        SupportState state = STATES.get(player.method_5667());
        if (state != null && (state.traversing || state.supportFlightApplied)) return;
        if (player.method_31549().field_7477 || player.method_7325() || hasTrueFlight(player)) return;
        if (!player.method_31549().field_7478 && !player.method_31549().field_7479) return;

        player.method_31549().field_7478 = false;
        player.method_31549().field_7479 = false;
        if (Math.abs(player.method_31549().method_7252()) < FLY_SPEED_EPSILON) {
            player.method_31549().method_7248(0.05f);
        }
        player.method_7355();
    }

    private static void spawnSupport(class_3218 world, class_1309 owner, SupportState state, int index) {
        // Returns without touching the slot when entity creation yields null.
        ButcherTentacleEntity limb = ModEntities.BUTCHER_TENTACLE.method_5883(world);
        if (limb == null) return;
        class_243 root = ButcherTentacleGeometry.root(owner, index, owner.field_6283, owner.method_19538());
        limb.initializeSupport(owner, index, root);
        world.method_8649(limb);
        Slot slot = state.slots[index];
        // Any earlier mirror is released so the new limb starts free.
        releaseAttackMirror(world, slot);
        slot.limbUuid = limb.method_5667();
        // Start poised and allow an initial footing search right away.
        resetLimb(slot, LimbPhase.POISED);
        // A zero search tick allows a search right away, and a zero regrowAt means no regrow timer
        // is pending until the next loss.
        slot.nextSearchTick = 0L;
        slot.regrowAt = 0L;
        ButcherManager.trackTentacle(owner, limb);
        ensureProxies(world, limb, slot);
    }

    private static void ensureProxies(class_3218 world, ButcherTentacleEntity limb, Slot slot) {
        // Only missing or dead proxies are recreated, each placed at the limb's position and
        // linked to its section index.
        for (int section = 0; section < BODY_HITBOX_COUNT; section++) {
            UUID id = slot.proxyUuids[section];
            class_1297 existing = id == null ? null : world.method_14190(id);
            if (existing instanceof ButcherTentacleHitboxEntity && existing.method_5805()) continue;
            ButcherTentacleHitboxEntity proxy = ModEntities.BUTCHER_TENTACLE_HITBOX.method_5883(world);
            if (proxy == null) continue;
            proxy.initialize(limb, section);
            proxy.method_5808(limb.method_23317(), limb.method_23318(), limb.method_23321(), 0.0f, 0.0f);
            world.method_8649(proxy);
            slot.proxyUuids[section] = proxy.method_5667();
        }
    }

    private static void discardProxies(class_1309 owner, Slot slot) {
        // Looks entities up in the owner's current world and does nothing outside a server world;
        // all six ids are cleared either way.
        if (!(owner.method_37908() instanceof class_3218 world)) return;
        for (int index = 0; index < slot.proxyUuids.length; index++) {
            UUID id = slot.proxyUuids[index];
            if (id != null) {
                class_1297 entity = world.method_14190(id);
                if (entity != null) entity.method_31472();
            }
            slot.proxyUuids[index] = null;
        }
    }

    private static ButcherTentacleEntity resolveLimb(class_3218 world, Slot slot) {
        class_1297 entity = slot.limbUuid == null ? null : world.method_14190(slot.limbUuid);
        // Returns the limb only while it is alive, so callers treat a dead limb as absent.
        return entity instanceof ButcherTentacleEntity tentacle && tentacle.method_5805() ? tentacle : null;
    }

    // Returns the live mirrored attack, or releases the mirror when it is gone or no longer an attack.
    private static ButcherTentacleEntity resolveMirroredAttack(class_3218 world, Slot slot) {
        class_1297 entity = slot.mirroredAttackUuid == null ? null : world.method_14190(slot.mirroredAttackUuid);
        if (entity instanceof ButcherTentacleEntity attack && attack.method_5805() && !attack.isSupportTentacle()) {
            return attack;
        }
        releaseAttackMirror(world, slot);
        return null;
    }

    private static void clearStaleAttackMirrors(class_3218 world, SupportState state) {
        for (Slot slot : state.slots) resolveMirroredAttack(world, slot);
    }

    private static void releaseAttackMirrors(class_3218 world, SupportState state) {
        for (Slot slot : state.slots) releaseAttackMirror(world, slot);
    }

    /**
     * With a null world only the id is cleared, as happens in onSupportDestroyed outside a server
     * world.
     */
    private static void releaseAttackMirror(class_3218 world, Slot slot) {
        if (slot.mirroredAttackUuid != null && world != null) {
            class_1297 entity = world.method_14190(slot.mirroredAttackUuid);
            if (entity instanceof ButcherTentacleEntity attack) attack.setMirroredBySupport(false);
        }
        slot.mirroredAttackUuid = null;
    }

    /**
     * The sway period is 2π / 0.08, about 79 ticks, and the 1.57 offset per slot puts neighbouring
     * limbs a quarter cycle apart.
     */
    private static class_243 poisedTip(class_1309 owner, int slot, long time) {
        double yaw = Math.toRadians(owner.method_36454());
        class_243 forward = new class_243(-Math.sin(yaw), 0.0, Math.cos(yaw));
        class_243 right = new class_243(forward.field_1350, 0.0, -forward.field_1352);
        double side = (slot & 1) == 1 ? 1.0 : -1.0;
        double forwardReach = slot < 2 ? 0.72 : 0.34;
        double wave = Math.sin(time * 0.08 + slot * 1.57);
        return ButcherTentacleGeometry.root(owner, slot, owner.field_6283, owner.method_19538())
                .method_1019(right.method_1021(side * (1.35 + wave * 0.16)))
                .method_1019(forward.method_1021(forwardReach))
                .method_1031(0.0, (slot < 2 ? 0.85 : -0.18) + wave * 0.22, 0.0);
    }

    /**
     * Moves at most maxStep along the line to the target: a target 1 block away with maxStep 0.42
     * is reached over three calls.
     */
    private static class_243 approach(class_243 current, class_243 target, double maxStep) {
        class_243 delta = target.method_1020(current);
        double length = delta.method_1033();
        return length <= maxStep || length < 1.0e-6 ? target : current.method_1019(delta.method_1021(maxStep / length));
    }

    private static boolean canOwnSupports(class_1309 owner) {
        // The owner must be alive, hold the Butcher power, not hold the Love Sausage power and not
        // be suppressed.
        return owner != null && owner.method_5805()
                && PowerAbilityAccess.has(owner, ModPowers.BUTCHER)
                && !PowerAbilityAccess.has(owner, ModPowers.LOVE_SAUSAGE)
                && !PassiveAccess.isSuppressed(owner);
    }

    private static boolean hasTrueFlight(class_1309 owner) {
        return PassiveAccess.hasRuntime(owner, PassiveRegistry.FLIGHT)
                || PassiveAccess.hasRuntime(owner, PassiveRegistry.STORM_FLIGHT);
    }

    /**
     * POISED is idle beside the body, SEARCHING wants a foothold, SWINGING is moving to an anchor,
     * and PLANTED bears weight.
     */
    private enum LimbPhase { POISED, SEARCHING, SWINGING, PLANTED }
    /**
     * OFF is not traversing, ACQUIRING is waiting for two planted limbs, and ACTIVE is moving on
     * planted limbs.
     */
    private enum TraversalPhase { OFF, ACQUIRING, ACTIVE }
    /**
     * point is the target just outside face of blockPos; findFoothold stores the result of
     * method_10062 as blockPos.
     */
    private record Anchor(class_2338 blockPos, class_2350 face, class_243 point) {}
    private record AnchorCandidate(Anchor anchor, double score) {}

    /**
     * Per-limb bookkeeping: entity ids, the current anchor, swing progress and timers.
     */
    private static final class Slot {
        private UUID limbUuid;
        private final UUID[] proxyUuids = new UUID[BODY_HITBOX_COUNT];
        private Anchor anchor;
        private LimbPhase phase = LimbPhase.POISED;
        /**
         * Tip position when the swing began; null when no swing is in progress.
         */
        private class_243 stepStart;
        /**
         * Owner position at the moment of planting, used for the 2.1-block stride checks; null
         * when not planted.
         */
        private class_243 plantedOwnerPos;
        private double stepProgress;
        private double stepLift;
        /**
         * World tick before which this limb may not search again.
         */
        private long nextSearchTick;
        private UUID mirroredAttackUuid;
        /**
         * Tick at which a lost limb regrows; zero means no timer is pending.
         */
        private long regrowAt;
    }

    /**
     * All per-owner state for the limbs, movement input, traversal phase, gait pair and the values
     * captured before gravity and flight were changed.
     */
    private static final class SupportState {
        private final Slot[] slots = {new Slot(), new Slot(), new Slot(), new Slot()};
        private boolean deployed;
        private int deployTicks;
        private boolean traversing;
        private TraversalPhase traversalPhase = TraversalPhase.OFF;
        /**
         * True while an airborne, falling owner that is not traversing is being held by planted
         * limbs.
         */
        private boolean catching;
        /**
         * Applied flags plus the previous values they guard, so restoreGravity and
         * restoreFlightPermission can put back what was there before.
         */
        private boolean supportGravityApplied;
        private boolean previousNoGravity;
        private boolean supportFlightApplied;
        private boolean previousAllowFlying;
        private boolean previousFlying;
        private float previousFlySpeed;
        private boolean jump;
        private boolean sneak;
        private boolean sprint;
        private float forward;
        private float sideways;
        // Sentinel rather than 0 so a tick at world time 0 is not skipped.
        private long lastOwnerTick = Long.MIN_VALUE;
        /**
         * Ticks a mob has spent without a live target.
         */
        private int idleTicks;
        /**
         * Consecutive ticks a mob has had a usable ground path to its target.
         */
        private int groundedPathTicks;
        /**
         * Grace counter for ACQUIRING: traversal ends when it reaches zero without two planted
         * limbs.
         */
        private int supportTicks;
        private int nextAttackSlot;
        /**
         * Pair that steps next, always 0 or 1; flipped whenever a pair finishes.
         */
        private int gaitPair;
        private boolean pairInProgress;
        private long pairDeadline;
        private long nextPairTick;
        /**
         * Velocity intent for mobs, set by tickMob and read by tickOwner in place of player input.
         */
        private class_243 mobDesired = class_243.field_1353;
        /**
         * Last values sent by broadcastTraversalState, used to suppress repeated packets.
         */
        private boolean broadcastInitialized;
        private boolean broadcastTraversing;
        private boolean broadcastHorizontalAllowed;
        private boolean broadcastVerticalAllowed;

        /**
         * A limb counts as planted only while it also holds an anchor.
         */
        private int plantedCount() {
            int count = 0;
            for (Slot slot : slots) if (slot.phase == LimbPhase.PLANTED && slot.anchor != null) count++;
            return count;
        }

        /**
         * Counts slots holding a limb id, without checking whether that entity is still alive.
         */
        private int liveLimbCount() {
            int count = 0;
            for (Slot slot : slots) if (slot.limbUuid != null) count++;
            return count;
        }

        private boolean isGaitSlot(int slot) {
            return ButcherSupportManager.isPairSlot(gaitPair, slot);
        }

    }
}
