/*
 * Runs the blood tendril ability for players and for non-player casters. Per-owner runtime state
 * lives in STATES, and the UUIDs of spawned tendrils live in OWNED_TENDRILS; both are keyed by the
 * owner's UUID. For players, setAbilityInput records press and release, and tick advances the
 * hold. A first press summons a tendril pair, a short tap lashes with one tendril, a long hold
 * latches both tendrils onto the aimed entity and steers it, and a later hold on a latched target
 * charges a rip. Non-player casters use canStart, start, tick(PowerCaster) and release, which run
 * one LASH or LATCH_RIP action against the locked target. Costs come from nearby surface blood
 * first and then from the reserve. Connection, world-change and grant or revoke hooks release any
 * held target and retract or discard the tendrils.
 */
package lorvalin.compoundv.blood;

import lorvalin.compoundv.butcher.ButcherManager;
import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.PhysicalBloodEffects;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.entity.ModEntities;
import lorvalin.compoundv.power.ForgivingTargeting;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.TentacleRipRules;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobVSystemManager;
import lorvalin.compoundv.strength.GrabPositionNetworking;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class BloodManipulationManager {
    /**
     * Full reserve value. It is written on grant, on revoke, on a copy while dead, at the start of
     * a temporary copy, and on each tick while infinite energy is on.
     */
    public static final double MAX_BLOOD = 200.0D;

    /**
     * The two actions a non-player caster can request. LASH sends one tendril at the locked
     * target. LATCH_RIP latches both tendrils and rips once the required charge time is reached.
     */
    public enum MobCast {LASH, LATCH_RIP}

    /**
     * Result of tick(PowerCaster). ACTIVE means the action is still running. FINISHED covers a
     * completed action or an immune target. ABORTED means the caster lost the power, a tendril
     * vanished, setup failed or the target was lost.
     */
    public enum MobPowerTick {ACTIVE, FINISHED, ABORTED}

    /**
     * Shared by players and non-player casters. setAbilityInput or start creates an entry on first
     * use, and the teardown paths remove it. Removal goes through remove(key, value) where a newer
     * entry could have replaced the one being cleaned up.
     */
    private static final Map<UUID, BloodState> STATES = new ConcurrentHashMap<>();
    /**
     * Kept apart from BloodState so forceBreakOwnedTendrils can still find an owner's tendrils
     * after the state entry is gone. pruneOwned drops ids that no longer resolve to a tendril or
     * that fail the method_31481 check.
     */
    private static final Map<UUID, Set<UUID>> OWNED_TENDRILS = new ConcurrentHashMap<>();

    private BloodManipulationManager() {
    }

    /**
     * Joining only pushes the reserve to the client. Disconnecting and changing worlds both tear
     * the state down completely.
     */
    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sync(handler.field_14140));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // The state is removed before cleanup, so a later tick cannot see a half-torn-down
            // entry. The held target is released first so its saved flag is restored. Then both
            // tendrils are discarded outright rather than retracted.
            BloodState state = STATES.remove(handler.field_14140.method_5667());
            if (state != null) {
                releaseLatchedTarget(handler.field_14140, state, handler.field_14140.method_51469());
                discardEntities(handler.field_14140.method_51469(), state);
            }
            // Tracking is dropped even when there was no state, because tendril ids can outlive
            // the state entry.
            OWNED_TENDRILS.remove(handler.field_14140.method_5667());
        });
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
            BloodState state = STATES.remove(player.method_5667());
            if (state != null) {
                // Lookups use origin, the world the player left, because the tendril and target
                // UUIDs were recorded there.
                releaseLatchedTarget(player, state, origin);
                discardEntities(origin, state);
            }
            OWNED_TENDRILS.remove(player.method_5667());
            // Tells the client the pair is gone and sends the reserve again after the move.
            BloodManipulationNetworking.sendTendrilState(player, false);
            sync(player);
        });
    }

    /**
     * Clears any running tendrils, then fills the reserve and syncs it.
     */
    public static void onGranted(class_3222 player) {
        cancel(player);
        PowerManager.getData(player).setBloodReserve(MAX_BLOOD);
        sync(player);
    }

    /**
     * When alive is false the reserve is refilled to MAX_BLOOD. When alive is true the stored
     * value is written back unchanged, which only pushes it to the client through setReserve.
     */
    public static void onCopied(class_3222 player, boolean alive) {
        cancel(player);
        if (!alive) {
            setReserve(player, MAX_BLOOD);
        } else {
            setReserve(player, PowerManager.getData(player).getBloodReserve());
        }
    }

    /**
     * Writes MAX_BLOOD straight into the data without syncing the client.
     */
    public static void onRevoked(class_3222 player) {
        cancel(player);
        PowerManager.getData(player).setBloodReserve(MAX_BLOOD);
    }

    /**
     * Cancels the explosion and shard abilities as well as the tendrils, so the copy starts with
     * nothing running and a full reserve.
     */
    public static void onTemporaryCopyStarted(class_3222 player) {
        BloodExplosionManager.cancel(player);
        BloodShardManager.cancel(player);
        cancel(player);
        setReserve(player, MAX_BLOOD);
    }

    /**
     * Tears down the same three abilities and leaves the stored reserve at zero without syncing.
     */
    public static void onTemporaryCopyEnded(class_3222 player) {
        BloodExplosionManager.cancel(player);
        BloodShardManager.cancel(player);
        cancel(player);
        PowerManager.getData(player).setBloodReserve(0.0D);
    }

    /**
     * Per-tick driver for a player. It validates use and the pair, handles hold-to-latch and rip
     * charging while the key is down, and steers a latched target whether or not the key is held.
     */
    public static void tick(class_3222 player) {
        BloodState state = STATES.get(player.method_5667());
        // Losing the ability, being silenced or failing method_5805 retracts the pair and forgets
        // the state.
        if (!canUse(player)) {
            if (state != null) {
                retractAndClear(player, state);
                STATES.remove(player.method_5667());
            }
            return;
        }
        // The exact comparison refills after any spend, so in this mode the reserve reads
        // MAX_BLOOD again one tick after a cost is paid.
        if (GeneralConfig.infiniteEnergy() && PowerManager.getData(player).getBloodReserve() != MAX_BLOOD) {
            setReserve(player, MAX_BLOOD);
        }
        // No state means there are no tendrils and no input to process. Only setAbilityInput
        // creates player state.
        if (state == null) {
            return;
        }

        BloodTendrilEntity left = tendril(player.method_51469(), state.leftTendril);
        BloodTendrilEntity right = tendril(player.method_51469(), state.rightTendril);
        // Both UUIDs unset is the normal no-pair case. If either UUID is set but either entity
        // fails to resolve, the pair is broken, so both sides retract rather than running
        // one-sided.
        if ((state.leftTendril != null || state.rightTendril != null) && (left == null || right == null)) {
            retractAndClear(player, state);
            return;
        }

        if (state.inputDown) {
            state.heldTicks++;
            // ripArmedForPress is true only when the press began with a target already latched. A
            // hold that latches a fresh target therefore cannot start ripping it during the same
            // press.
            if (state.ripArmedForPress && state.latchedTarget != null) {
                class_1297 entity = player.method_51469().method_14190(state.latchedTarget);
                if (entity instanceof class_1309 living && bothLatched(left, right, living)) {
                    // Consuming the press stops the release handler from lashing or tap-ripping
                    // and blocks a new latch this press.
                    state.pressConsumed = true;
                    tickRipCharge(player, living, state);
                }
            }
            // Latching needs the hold at or past holdThresholdTicks, nothing latched and both
            // tendrils idle. heldTicks becomes 1 on the first tick after the press. With a
            // threshold of 6, aiming is first tried on the sixth held tick and retried each tick
            // until something is found.
            if (!state.pressConsumed && state.heldTicks >= BloodManipulationConfig.current().holdThresholdTicks && state.latchedTarget == null && pairIdle(left, right)) {
                // 0.55 is the aim radius given to ForgivingTargeting, which is narrower than the
                // 0.7 used by lash.
                class_1309 target = aimedEntity(player, BloodManipulationConfig.current().tendrilRange, 0.55D);
                if (target != null) {
                    UUID targetUuid = target.method_5667();
                    // The callback lets GrabOwnershipManager make this manager drop the target
                    // later. If the claim fails, nothing is latched and the hold retries on the
                    // next tick.
                    if (!GrabOwnershipManager.claim(player, target, BloodManipulationManager.class, () -> forceReleaseTarget(player, targetUuid))) {
                        return;
                    }
                    state.latchedTarget = target.method_5667();
                    // Saved so releaseLatchedTarget can pass it back to method_5875. This undoes
                    // the method_5875(true) that steerTarget applies on every latched tick.
                    state.targetHadNoGravity = target.method_5740();
                    left.beginSeeking(target);
                    right.beginSeeking(target);
                    player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), class_3417.field_38078, class_3419.field_15248, 0.8F, 0.72F);
                }
            }
        }

        if (state.latchedTarget != null) {
            class_1297 entity = player.method_51469().method_14190(state.latchedTarget);
            // A latched UUID that no longer resolves to a class_1309, or whose entity fails
            // method_5805, ends the whole pair.
            if (!(entity instanceof class_1309 living) || !living.method_5805()) {
                retractAndClear(player, state);
                return;
            }
            // Steering starts only once both tendrils report being latched. While they are still
            // seeking, the target is not moved here.
            if (bothLatched(left, right, living)) {
                steerTarget(player, living);
            }
        }
    }

    /**
     * Only edges matter. A call repeating the current inputDown value is ignored, so key-repeat
     * events do nothing.
     */
    public static void setAbilityInput(class_3222 player, boolean pressed) {
        if (!canUse(player)) return;
        // The piercing lock blocks presses only. A release still passes, so a press taken before
        // the lock can finish normally.
        if (pressed && BloodPiercingManager.isInputLocked(player)) return;
        // A press while shards or an explosion is active cancels that ability instead of touching
        // the tendrils, and no state is created.
        if (pressed && BloodShardManager.isActive(player)) {
            BloodShardManager.cancel(player);
            return;
        }
        if (pressed && BloodExplosionManager.isActive(player)) {
            BloodExplosionManager.cancelActive(player);
            return;
        }
        BloodState state = STATES.computeIfAbsent(player.method_5667(), ignored -> new BloodState());
        if (pressed == state.inputDown) return;
        if (pressed) {
            state.inputDown = true;
            state.heldTicks = 0;
            state.pressConsumed = false;
            // Reconciling first adopts tendrils already in the world that the state lost track of,
            // so a press does not summon a duplicate pair.
            reconcilePlayerPair(player, state);
            state.ripArmedForPress = state.latchedTarget != null;
            // With no pair, this press is spent on summoning. Being consumed, it will neither lash
            // on release nor latch while held.
            if (!hasPair(player, state)) {
                state.pressConsumed = true;
                summonPair(player, state);
            }
            return;
        }
        if (!state.inputDown) return;
        state.inputDown = false;
        // A release is a tap only if the press was not consumed and was held under
        // holdThresholdTicks. On a fully latched target, a tap rips only when the press was armed
        // and TentacleRipRules asks for zero charge; otherwise it does nothing. Without a latched
        // pair, a tap lashes.
        if (!state.pressConsumed && state.heldTicks < BloodManipulationConfig.current().holdThresholdTicks) {
            BloodTendrilEntity left = tendril(player.method_51469(), state.leftTendril);
            BloodTendrilEntity right = tendril(player.method_51469(), state.rightTendril);
            class_1297 entity = state.latchedTarget == null ? null : player.method_51469().method_14190(state.latchedTarget);
            if (entity instanceof class_1309 living && bothLatched(left, right, living)) {
                if (state.ripArmedForPress && TentacleRipRules.requiredChargeTicks(living) == 0) {
                    rip(player, living, state);
                }
            } else {
                lash(player, state, left, right);
            }
        }
        // Any unfinished rip charge is dropped on release, so charging must be held continuously
        // within one press.
        cancelRipCharge(player, state);
        state.heldTicks = 0;
        state.pressConsumed = false;
        state.ripArmedForPress = false;
    }

    public static void cancel(class_3222 player) {
        dissolveForAbilitySwitch(player);
    }

    /**
     * Also true while the key is held before any tendril exists, for example during the press that
     * summons them.
     */
    public static boolean hasActiveTendrils(class_3222 player) {
        BloodState state = STATES.get(player.method_5667());
        return state != null && (state.leftTendril != null || state.rightTendril != null || state.inputDown);
    }

    /**
     * Direction runs from player to target. When the two nearly coincide (squared length under
     * 1e-5), the look vector is used instead so normalizing never divides by zero.
     */
    public static void onLashHit(class_3222 player, class_1309 target) {
        if (!canUse(player) || target == player || !target.method_5805()) return;
        BloodManipulationConfig config = BloodManipulationConfig.current();
        class_243 direction = target.method_19538().method_1020(player.method_19538());
        if (direction.method_1027() < 1.0E-5D) direction = player.method_5828(1.0F);
        direction = direction.method_1029();
        target.field_6008 = 0;
        target.method_5643(ModDamageTypes.source(player.method_51469(), ModDamageTypes.BLOOD_TENDRIL, player), (float) config.lashDamage);
        // Only the x and z of the unit direction are used, scaled by 0.75, with a fixed 0.16 for
        // y. A target straight along +X gets (0.75, 0.16, 0). One directly overhead gets (0, 0.16,
        // 0).
        target.method_5762(direction.field_1352 * 0.75D, 0.16D, direction.field_1350 * 0.75D);
        target.field_6037 = true;
        player.method_51469().method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(), class_3417.field_14706, class_3419.field_15248, 0.9F, 0.65F);
    }

    /**
     * Non-player version of the lash hit. It also re-checks that the caster holds the power and
     * passes method_5805. The world is cast to class_3218, which throws ClassCastException for any
     * other world type.
     */
    public static void onLashHit(class_1309 caster, class_1309 target) {
        if (caster == null || target == null || caster == target || !caster.method_5805() || !target.method_5805() || !PowerAbilityAccess.has(caster, ModPowers.BLOOD_MANIPULATION)) {
            return;
        }
        BloodManipulationConfig config = BloodManipulationConfig.current();
        class_243 direction = target.method_19538().method_1020(caster.method_19538());
        if (direction.method_1027() < 1.0E-5D) direction = caster.method_5828(1.0F);
        class_3218 level = (class_3218) caster.method_37908();
        direction = direction.method_1029();
        target.field_6008 = 0;
        target.method_5643(ModDamageTypes.source(level, ModDamageTypes.BLOOD_TENDRIL, caster), (float) config.lashDamage);
        target.method_5762(direction.field_1352 * 0.75D, 0.16D, direction.field_1350 * 0.75D);
        target.field_6037 = true;
        level.method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(), class_3417.field_14706, class_3419.field_15248, 0.9F, 0.65F);
    }

    /**
     * Plays the latch sound at the target's position, but only when the target passes method_5805.
     */
    public static void onLatched(class_3222 player, class_1309 target) {
        if (target.method_5805()) {
            player.method_51469().method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(), class_3417.field_14860, class_3419.field_15248, 1.2F, 0.72F);
        }
    }

    public static void onLatched(class_1309 caster, class_1309 target) {
        if (caster == null || target == null || !target.method_5805()) return;
        ((class_3218) caster.method_37908()).method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(), class_3417.field_14860, class_3419.field_15248, 1.2F, 0.72F);
    }

    /**
     * Hard teardown used by cancel. Unlike retractAndClear, tendrils are force-broken instead of
     * retracted, and any owned tendril found by the area sweep is broken too.
     */
    public static void dissolveForAbilitySwitch(class_3222 player) {
        if (player == null) return;
        BloodState state = STATES.remove(player.method_5667());
        if (state != null) {
            releaseLatchedTarget(player, state, player.method_51469());
        }
        // Runs even without a state, because OWNED_TENDRILS or the sweep may still turn up
        // tendrils for this player.
        forceBreakOwnedTendrils(player, player.method_51469(), state);
        if (state != null) {
            state.clearRuntime();
        }
        BloodManipulationNetworking.sendTendrilState(player, false);
    }

    /**
     * Non-player version. It releases no latched target and skips the world work when the caster
     * is not in a class_3218.
     */
    public static void dissolveForAbilitySwitch(class_1309 caster) {
        if (caster == null) return;
        BloodState state = STATES.remove(caster.method_5667());
        if (caster.method_37908() instanceof class_3218 level) {
            forceBreakOwnedTendrils(caster, level, state);
        }
        if (state != null) {
            state.clearRuntime();
        }
    }

    /**
     * Candidates come from both OWNED_TENDRILS and the state's two UUIDs, so a tendril known to
     * either source is broken. The set removes duplicates. Each candidate is broken only if it
     * still reports this caster as owner.
     */
    private static void forceBreakOwnedTendrils(class_1309 caster, class_3218 level, BloodState state) {
        Set<UUID> candidates = new HashSet<>();
        // The tracking entry is removed here, so tracking for this caster starts empty afterwards.
        Set<UUID> tracked = OWNED_TENDRILS.remove(caster.method_5667());
        if (tracked != null) {
            candidates.addAll(tracked);
        }
        if (state != null) {
            if (state.leftTendril != null) candidates.add(state.leftTendril);
            if (state.rightTendril != null) candidates.add(state.rightTendril);
        }
        for (UUID uuid : candidates) {
            BloodTendrilEntity tendril = tendril(level, uuid);
            if (tendril != null && tendril.isOwnedBy(caster)) {
                tendril.forceBreak();
            }
        }
        // The sweep radius is at least 64 and grows to four times tendrilRange. With tendrilRange
        // 20, the caster's box is grown by 80 in each direction to catch tendrils not tracked
        // anywhere.
        double scanRange = Math.max(64.0D, BloodManipulationConfig.current().tendrilRange * 4.0D);
        for (BloodTendrilEntity orphan : level.method_8390(
                BloodTendrilEntity.class,
                caster.method_5829().method_1014(scanRange),
                tendril -> tendril.isOwnedBy(caster)
        )) {
            orphan.forceBreak();
        }
    }

    /**
     * Retracts only when the lost UUID matches the current latch. A late notice about an earlier
     * target is ignored.
     */
    public static void onTargetLost(class_3222 player, UUID target) {
        BloodState state = STATES.get(player.method_5667());
        if (state != null && target != null && target.equals(state.latchedTarget)) {
            retractAndClear(player, state);
        }
    }

    public static void onTargetLost(class_1309 caster, UUID target) {
        // Players go through the player path so their rip charge, grab ownership and client
        // tendril state are cleaned up too.
        if (caster instanceof class_3222 player) { onTargetLost(player, target); return; }
        BloodState state = STATES.get(caster.method_5667());
        if (state != null && target != null && target.equals(state.latchedTarget)) {
            retractAndClearGeneric(caster, state);
        }
    }

    public static void onNearbyDamage(class_1309 victim, class_1282 source, double appliedDamage) {
        BloodSpillManager.onDamage(victim, source, appliedDamage);
    }

    /**
     * Affordability check that spends nothing. It refuses when the caster lacks the power, has no
     * locked target, targets itself, is barred from latching by ButcherManager, already has an
     * action running, or has a pair that is still busy.
     */
    public static boolean canStart(PowerCaster caster, MobCast cast) {
        if (caster == null || cast == null || !genericCanUse(caster)) return false;
        class_1309 target = caster.lockedTarget();
        if (target == null || target == caster.entity() || ButcherManager.cannotLatch(caster.entity(), target)) {
            return false;
        }
        pruneOwned(caster.entity());
        BloodState state = STATES.get(caster.uuid());
        if (state != null && state.genericActive) {
            return false;
        }
        boolean hasPair = hasGenericPair(caster.entity(), state);
        if (hasPair && !genericPairIdle(caster.entity(), state)) {
            return false;
        }
        // Summoning is charged only when no pair exists, and LATCH_RIP adds ripCost. With
        // summonCost 20 and ripCost 30, a LATCH_RIP needs 50 without a pair and 30 with one,
        // before V-system scaling. start itself charges only the summon; ripGeneric pays the rip
        // later.
        double required = hasPair ? 0.0D : BloodManipulationConfig.current().summonCost;
        if (cast == MobCast.LATCH_RIP) {
            required += BloodManipulationConfig.current().ripCost;
        }
        class_243 origin = bloodReserveOrigin(caster.entity());
        // Reserve plus surface blood within 15 of the reserve origin must cover the adjusted cost.
        // The 1e-6 slack lets an exact balance pass despite rounding.
        return GeneralConfig.infiniteEnergy()
                || bloodAmount(caster) + BloodSpillManager.availableSurfaceBlood(caster.entity(), origin, 15.0D) + 1.0E-6D >= adjustedMobCost(caster, required);
    }

    public static boolean start(PowerCaster caster, MobCast cast) {
        if (!canStart(caster, cast)) return false;
        class_1309 owner = caster.entity();
        // The state is marked generic and active before any spending, so each failure path below
        // has to undo it.
        BloodState state = STATES.computeIfAbsent(owner.method_5667(), ignored -> new BloodState());
        state.generic = true;
        state.genericActive = true;
        state.mobCast = cast;
        state.latchedTarget = caster.lockedTarget().method_5667();
        state.mobActionTicks = 0;
        state.mobHoldTicks = 0;

        // Without a pair, the summon is paid and spawned here and the action enters setup mode.
        // beginMobOffense then runs from tick once both tendrils are idle.
        if (!hasGenericPair(owner, state)) {
            double cost = BloodManipulationConfig.current().summonCost;
            boolean charged = tryConsumeBloodSurfaceFirst(caster, cost, bloodReserveOrigin(owner));
            if (charged && spawnPairGeneric(owner, state)) {
                // Holds the adjusted summon cost. dissolvePair shares this value between the
                // tendrils it dissolves.
                state.tendrilBloodValue = adjustedBloodCost(caster, cost);
                state.mobSetupPending = true;
                return true;
            }
            // On failure, a state that never got a tendril is removed outright, and a half-spawned
            // pair is retracted. If the summon was charged, the adjusted cost is refunded to the
            // reserve, even when surface blood paid part of it.
            if (state.leftTendril == null && state.rightTendril == null) {
                STATES.remove(owner.method_5667(), state);
            } else {
                retractAndClearGeneric(owner, state);
            }
            if (charged) refundBlood(caster, adjustedBloodCost(caster, cost));
            return false;
        }

        class_1309 target = caster.lockedTarget();
        BloodTendrilEntity left = tendril((class_3218) owner.method_37908(), state.leftTendril);
        BloodTendrilEntity right = tendril((class_3218) owner.method_37908(), state.rightTendril);
        // With an existing pair the offense starts at once. If the target is gone or the pair is
        // not idle, the action is ended and start reports failure.
        if (beginMobOffense(state, target, left, right)) {
            return true;
        }
        finishGenericAction(state);
        return false;
    }

    /**
     * Returns false without changing state unless the target passes method_5805 and both tendrils
     * exist and are idle. LATCH_RIP sends both tendrils seeking. LASH picks a side by leftNext,
     * flips it for next time, and records the chosen side in mobUsedLeft so tick can watch that
     * tendril.
     */
    private static boolean beginMobOffense(BloodState state, class_1309 target, BloodTendrilEntity left, BloodTendrilEntity right) {
        if (state == null || target == null || !target.method_5805() || left == null || right == null || !pairIdle(left, right)) {
            return false;
        }
        state.mobSetupPending = false;
        state.latchedTarget = target.method_5667();
        state.mobActionTicks = 0;
        state.mobHoldTicks = 0;
        if (state.mobCast == MobCast.LATCH_RIP) {
            left.beginSeeking(target);
            right.beginSeeking(target);
        } else {
            BloodTendrilEntity chosen = state.leftNext ? left : right;
            state.mobUsedLeft = state.leftNext;
            state.leftNext = !state.leftNext;
            chosen.beginLash(target.method_5829().method_1005(), target);
        }
        return true;
    }

    /**
     * One step of a non-player action. It validates the caster and pair, finishes setup, then
     * checks lash completion or advances the rip hold.
     */
    public static MobPowerTick tick(PowerCaster caster) {
        if (caster == null) return MobPowerTick.ABORTED;
        class_1309 owner = caster.entity();
        if (!genericCanUse(caster)) {
            BloodState stale = STATES.get(owner.method_5667());
            if (stale != null) retractAndClearGeneric(owner, stale);
            return MobPowerTick.ABORTED;
        }
        pruneOwned(owner);
        BloodState state = STATES.get(owner.method_5667());
        // A missing or inactive state means the last action already ended, which is reported as
        // FINISHED rather than ABORTED.
        if (state == null || !state.genericActive) return MobPowerTick.FINISHED;
        class_3218 level = (class_3218) owner.method_37908();
        BloodTendrilEntity left = tendril(level, state.leftTendril);
        BloodTendrilEntity right = tendril(level, state.rightTendril);
        // Both tendrils are required. Losing either one retracts the pair and removes the state.
        if (left == null || right == null) {
            retractAndClearGeneric(owner, state);
            return MobPowerTick.ABORTED;
        }
        // During setup the target follows the caster's current lock each tick. The action stays
        // ACTIVE until both tendrils report IDLE, and then the offense starts.
        if (state.mobSetupPending) {
            class_1309 setupTarget = caster.lockedTarget();
            if (setupTarget != null && setupTarget.method_5805()) {
                state.latchedTarget = setupTarget.method_5667();
            }
            if (!pairIdle(left, right)) {
                return MobPowerTick.ACTIVE;
            }
            if (!beginMobOffense(state, setupTarget, left, right)) {
                finishGenericAction(state);
                return MobPowerTick.ABORTED;
            }
        }
        state.mobActionTicks++;
        class_1309 target = resolveLiving(owner, state.latchedTarget);
        if (target == null || !target.method_5805()) {
            left.returnToIdle();
            right.returnToIdle();
            finishGenericAction(state);
            return MobPowerTick.ABORTED;
        }

        // The used tendril is not checked until mobActionTicks exceeds pointTicks. With pointTicks
        // 10, the first check is on tick 11, and that tendril being IDLE ends the action.
        if (state.mobCast == MobCast.LASH && state.mobActionTicks > BloodManipulationConfig.current().pointTicks) {
            BloodTendrilEntity used = state.mobUsedLeft ? left : right;
            if (used.getTendrilMode() == BloodTendrilMode.IDLE) {
                finishGenericAction(state);
                return MobPowerTick.FINISHED;
            }
        } else if (state.mobCast == MobCast.LATCH_RIP) {
            // mobHoldTicks counts consecutive ticks with both tendrils latched, and any gap resets
            // it. A negative requirement means the target cannot be ripped, so the action ends
            // without a rip. A requirement of 0 rips on the first latched tick. A requirement of
            // 40 rips on the 40th consecutive latched tick.
            if (bothLatched(left, right, target)) {
                state.mobHoldTicks++;
                int requiredTicks = TentacleRipRules.requiredChargeTicks(target);
                if (requiredTicks < 0) {
                    left.returnToIdle();
                    right.returnToIdle();
                    finishGenericAction(state);
                    return MobPowerTick.FINISHED;
                }
                if (state.mobHoldTicks >= requiredTicks) {
                    ripGeneric(caster, target);
                    left.returnToIdle();
                    right.returnToIdle();
                    finishGenericAction(state);
                    return MobPowerTick.FINISHED;
                }
            } else {
                state.mobHoldTicks = 0;
            }
        }
        return state.genericActive ? MobPowerTick.ACTIVE : MobPowerTick.FINISHED;
    }

    /**
     * Releasing a LATCH_RIP rips only when both tendrils are still latched and mobHoldTicks
     * already meets a non-negative requirement. The action is ended in every case, and the
     * tendrils are not sent back to idle here.
     */
    public static void release(PowerCaster caster) {
        if (caster == null) return;
        class_1309 owner = caster.entity();
        BloodState state = STATES.get(owner.method_5667());
        if (state != null && state.genericActive && state.mobCast == MobCast.LATCH_RIP) {
            class_1309 target = resolveLiving(owner, state.latchedTarget);
            class_3218 level = owner.method_37908() instanceof class_3218 serverLevel ? serverLevel : null;
            BloodTendrilEntity left = level == null ? null : tendril(level, state.leftTendril);
            BloodTendrilEntity right = level == null ? null : tendril(level, state.rightTendril);
            if (target != null && bothLatched(left, right, target)) {
                int requiredTicks = TentacleRipRules.requiredChargeTicks(target);
                if (requiredTicks >= 0 && state.mobHoldTicks >= requiredTicks) {
                    ripGeneric(caster, target);
                }
            }
        }
        if (state != null) finishGenericAction(state);
    }

    /**
     * Unlike release, this returns both tendrils to idle. The pair stays spawned and its UUIDs
     * stay in the state, so the next start can reuse it without paying summonCost.
     */
    public static void cancel(PowerCaster caster) {
        if (caster == null) return;
        BloodState state = STATES.get(caster.uuid());
        if (state != null && state.generic) {
            if (caster.entity().method_37908() instanceof class_3218 level) {
                BloodTendrilEntity left = tendril(level, state.leftTendril);
                BloodTendrilEntity right = tendril(level, state.rightTendril);
                if (left != null) left.returnToIdle();
                if (right != null) right.returnToIdle();
            }
            finishGenericAction(state);
        }
    }

    /**
     * Prunes tracking as a side effect, then reports whether an action is running.
     */
    public static boolean isActive(PowerCaster caster) {
        if (caster == null) return false;
        pruneOwned(caster.entity());
        BloodState state = STATES.get(caster.uuid());
        return state != null && state.genericActive;
    }

    public static boolean isMobSettingUp(PowerCaster caster) {
        if (caster == null) return false;
        BloodState state = STATES.get(caster.uuid());
        return state != null && state.genericActive && state.mobSetupPending;
    }

    public static boolean isFinished(PowerCaster caster) {
        return caster == null || !isActive(caster);
    }

    /**
     * Unlike cancel, this retracts the pair and removes the state, so the next start has to summon
     * again.
     */
    public static void depower(PowerCaster caster) {
        if (caster == null) return;
        BloodState state = STATES.get(caster.uuid());
        if (state != null) retractAndClearGeneric(caster.entity(), state);
    }

    /**
     * Rejects NaN, infinite and negative costs. Players pay through payBloodCost, which may trade
     * health for blood. Other casters pay the adjusted cost from their resource store.
     */
    public static boolean tryConsumeBlood(PowerCaster caster, double cost) {
        if (caster == null || !Double.isFinite(cost) || cost < 0.0D) return false;
        if (caster.entity() instanceof class_3222 player) {
            return payBloodCost(player, cost);
        }
        return caster.resources().tryConsume(ModPowers.BLOOD_MANIPULATION.getId(), adjustedMobCost(caster, cost));
    }

    /**
     * Non-player path: the reserve share is charged before any surface blood is taken. A failing
     * reserve charge therefore leaves the surface untouched.
     */
    public static boolean tryConsumeBloodSurfaceFirst(PowerCaster caster, double cost, class_243 origin) {
        if (caster == null || !Double.isFinite(cost) || cost < 0.0D) return false;
        if (caster.entity() instanceof class_3222 player) {
            return payBloodCostSurfaceFirst(player, cost, origin == null ? player.method_5829().method_1005() : origin);
        }
        double adjusted = adjustedMobCost(caster, cost);
        // A cost that scales to nothing, or infinite energy, succeeds without touching the reserve
        // or the surface.
        if (adjusted <= 1.0e-6D) return true;
        if (GeneralConfig.infiniteEnergy()) return true;
        class_243 collectionOrigin = origin == null ? bloodReserveOrigin(caster.entity()) : origin;
        double surface = BloodSpillManager.availableSurfaceBlood(caster.entity(), collectionOrigin, 15.0D);
        if (bloodAmount(caster) + surface + 1.0e-6D < adjusted) return false;
        // Surface blood covers as much as it can and the reserve is charged up front for the rest.
        // With cost 30 and 12 available on the surface, 18 is charged from the reserve first.
        double requestedSurface = Math.min(adjusted, surface);
        double reserveRequired = Math.max(0.0D, adjusted - requestedSurface);
        if (reserveRequired > 1.0e-6D && !caster.resources().tryConsume(ModPowers.BLOOD_MANIPULATION.getId(), reserveRequired)) {
            return false;
        }
        // The surface may return less than requested. If it returns 10 of the 12, remaining is 20,
        // so an extra 2 is charged. If that extra charge fails, the up-front 18 is refunded and
        // the call fails.
        double fromSurface = BloodSpillManager.consumeSurfaceBlood(caster.entity(), collectionOrigin, requestedSurface);
        double remaining = Math.max(0.0D, adjusted - fromSurface);
        if (remaining > reserveRequired + 1.0e-6D) {
            double extraReserve = remaining - reserveRequired;
            if (!caster.resources().tryConsume(ModPowers.BLOOD_MANIPULATION.getId(), extraReserve)) {
                if (reserveRequired > 1.0e-6D) refundBlood(caster, reserveRequired);
                return false;
            }
            reserveRequired += extraReserve;
        }
        // Whatever part of the up-front reserve charge the surface ended up covering is put back
        // into the reserve.
        double unusedReserve = reserveRequired - remaining;
        if (unusedReserve > 1.0e-6D) refundBlood(caster, unusedReserve);
        return true;
    }

    public static double bloodAmount(PowerCaster caster) {
        if (caster == null) return 0.0D;
        if (caster.entity() instanceof class_3222 player) {
            return PowerManager.getData(player).getBloodReserve();
        }
        return caster.resources().get(ModPowers.BLOOD_MANIPULATION.getId());
    }

    public static double adjustedBloodCost(PowerCaster caster, double amount) {
        return adjustedMobCost(caster, amount);
    }

    /**
     * Ignores non-finite, zero and negative amounts. Players get it through setReserve, which also
     * syncs. Other casters have it added to their resource entry.
     */
    public static void refundBlood(PowerCaster caster, double amount) {
        if (caster == null || !Double.isFinite(amount) || amount <= 0.0D) return;
        if (caster.entity() instanceof class_3222 player) {
            setReserve(player, PowerManager.getData(player).getBloodReserve() + amount);
        } else {
            var key = ModPowers.BLOOD_MANIPULATION.getId();
            caster.resources().set(key, caster.resources().get(key) + amount);
        }
    }

    /**
     * Players and class_1308 mobs each get their own V-system scaling. Any other caster pays the
     * raw amount.
     */
    private static double adjustedMobCost(PowerCaster caster, double amount) {
        if (caster.entity() instanceof class_3222 player) return VSystemManager.adjustResourceCost(player, amount);
        if (caster.entity() instanceof class_1308 mob) return MobVSystemManager.adjustResourceCost(mob, amount);
        return amount;
    }

    private static boolean genericCanUse(PowerCaster caster) {
        return caster.alive() && caster.has(ModPowers.BLOOD_MANIPULATION);
    }

    /**
     * If either create call returns null, the one that was created is discarded, so a half pair
     * never enters the world. Both tendrils are tracked under the owner.
     */
    private static boolean spawnPairGeneric(class_1309 owner, BloodState state) {
        if (!(owner.method_37908() instanceof class_3218 level)) return false;
        BloodTendrilEntity left = ModEntities.BLOOD_TENDRIL.method_5883(level);
        BloodTendrilEntity right = ModEntities.BLOOD_TENDRIL.method_5883(level);
        if (left == null || right == null) {
            if (left != null) left.method_31472();
            if (right != null) right.method_31472();
            return false;
        }
        left.initialize(owner, true);
        right.initialize(owner, false);
        level.method_8649(left);
        level.method_8649(right);
        state.leftTendril = left.method_5667();
        state.rightTendril = right.method_5667();
        OWNED_TENDRILS.computeIfAbsent(owner.method_5667(), ignored -> ConcurrentHashMap.newKeySet()).add(left.method_5667());
        // Safe to use get here because the computeIfAbsent on the previous line has just made sure
        // the set exists.
        OWNED_TENDRILS.get(owner.method_5667()).add(right.method_5667());
        level.method_43128(null, owner.method_23317(), owner.method_23318(), owner.method_23321(), class_3417.field_14949, class_3419.field_15248, 1.0F, 0.68F);
        return true;
    }

    /**
     * Starts a retract on any resolvable tendril and removes the state, but only if it is still
     * the instance mapped for this owner.
     */
    private static void retractAndClearGeneric(class_1309 owner, BloodState state) {
        if (owner.method_37908() instanceof class_3218 level) {
            BloodTendrilEntity left = tendril(level, state.leftTendril);
            BloodTendrilEntity right = tendril(level, state.rightTendril);
            if (left != null) left.beginRetracting();
            if (right != null) right.beginRetracting();
        }
        state.clearRuntime();
        state.genericActive = false;
        state.mobSetupPending = false;
        STATES.remove(owner.method_5667(), state);
    }

    /**
     * Ends the action but keeps the tendril UUIDs, so the next start can reuse the pair.
     */
    private static void finishGenericAction(BloodState state) {
        if (state == null) return;
        state.genericActive = false;
        state.latchedTarget = null;
        state.mobActionTicks = 0;
        state.mobHoldTicks = 0;
    }

    private static boolean hasGenericPair(class_1309 owner, BloodState state) {
        if (owner == null || state == null || !(owner.method_37908() instanceof class_3218 level)) return false;
        return tendril(level, state.leftTendril) != null && tendril(level, state.rightTendril) != null;
    }

    private static boolean genericPairIdle(class_1309 owner, BloodState state) {
        if (owner == null || state == null || !(owner.method_37908() instanceof class_3218 level)) return false;
        return pairIdle(tendril(level, state.leftTendril), tendril(level, state.rightTendril));
    }

    /**
     * Charges ripCost with the target's center as the surface origin, so blood around the victim
     * is drawn first. If the charge fails, nothing happens. Whether the target still passes
     * method_5805 after the hit decides between the rupture effect and the gore burst.
     */
    private static boolean ripGeneric(PowerCaster caster, class_1309 target) {
        class_1309 owner = caster.entity();
        if (target == null || !target.method_5805()) return false;
        BloodManipulationConfig config = BloodManipulationConfig.current();
        if (!tryConsumeBloodSurfaceFirst(caster, config.ripCost, target.method_5829().method_1005())) return false;
        class_3218 level = (class_3218) owner.method_37908();
        target.field_6008 = 0;
        target.method_5643(ModDamageTypes.source(level, ModDamageTypes.BLOOD_RIP, owner), (float) config.ripDamage);
        class_243 center = target.method_5829().method_1005();
        if (target.method_5805()) PhysicalBloodEffects.targetRupture(level, target);
        else PhysicalBloodEffects.goreBurst(level, target, false);
        level.method_14199(class_2398.field_11209, center.field_1352, center.field_1351, center.field_1350, 12, 0.35D, 0.35D, 0.35D, 0.1D);
        level.method_43128(null, center.field_1352, center.field_1351, center.field_1350, class_3417.field_15152, class_3419.field_15248, 0.7F, 1.45F);
        ScreenShakeNetworking.broadcast(level, center, 32.0D, 0.8F, 10, null);
        return true;
    }

    /**
     * If payment succeeds but spawning fails, the adjusted cost is added back to the reserve, even
     * if surface blood paid for it. Under infinite energy nothing is added back.
     */
    private static void summonPair(class_3222 player, BloodState state) {
        double cost = BloodManipulationConfig.current().summonCost;
        if (!payBloodCostSurfaceFirst(player, cost, player.method_5829().method_1005())) return;
        if (!spawnPairWithoutCost(player, state)) {
            if (!GeneralConfig.infiniteEnergy()) {
                setReserve(player, PowerManager.getData(player).getBloodReserve() + VSystemManager.adjustResourceCost(player, cost));
            }
            return;
        }
        // Stored in scaled form, the same as the non-player path, for dissolvePair to share out.
        state.tendrilBloodValue = VSystemManager.adjustResourceCost(player, cost);
    }

    /**
     * An existing pair found by reconcilePlayerPair is reused instead of spawning a new one. The
     * client is told the result either way.
     */
    private static boolean spawnPairWithoutCost(class_3222 player, BloodState state) {
        if (reconcilePlayerPair(player, state)) {
            BloodManipulationNetworking.sendTendrilState(player, true);
            return true;
        }
        BloodTendrilEntity left = ModEntities.BLOOD_TENDRIL.method_5883(player.method_51469());
        BloodTendrilEntity right = ModEntities.BLOOD_TENDRIL.method_5883(player.method_51469());
        if (left == null || right == null) {
            BloodManipulationNetworking.sendTendrilState(player, false);
            return false;
        }
        left.initialize(player, true);
        right.initialize(player, false);
        player.method_51469().method_8649(left);
        player.method_51469().method_8649(right);
        state.leftTendril = left.method_5667();
        state.rightTendril = right.method_5667();
        trackTendril(player, left);
        trackTendril(player, right);
        // The first lash from a new pair always uses the left tendril.
        state.leftNext = true;
        state.latchedTarget = null;
        BloodManipulationNetworking.sendTendrilState(player, true);
        player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), class_3417.field_14949, class_3419.field_15248, 1.0F, 0.68F);
        return true;
    }

    /**
     * Infinite energy refills the reserve instead of charging. Otherwise, when short, one
     * sacrifice is attempted and the reserve is read again. For example, reserve 5, cost 20 and
     * sacrificeBlood 25 gives 30 after the sacrifice and 10 after paying.
     */
    static boolean payBloodCost(class_3222 player, double cost) {
        cost = VSystemManager.adjustResourceCost(player, cost);
        if (GeneralConfig.infiniteEnergy()) {
            setReserve(player, MAX_BLOOD);
            return true;
        }
        PlayerPowerData data = PowerManager.getData(player);
        if (data.getBloodReserve() + 1.0e-6D < cost) performSacrifice(player);
        if (data.getBloodReserve() + 1.0e-6D < cost) {
            player.method_7353(class_2561.method_43469("message.compoundv.not_enough_blood",
                    Math.round(data.getBloodReserve()), Math.round(cost)), true);
            return false;
        }
        setReserve(player, data.getBloodReserve() - cost);
        return true;
    }

    /**
     * Surface blood within 15 of origin counts alongside the reserve, and only the part the
     * surface did not supply comes from the reserve. A sacrifice can raise only the reserve;
     * surfaceBlood is not re-read. With cost 20 and 12 on the surface, 12 comes from the surface
     * and 8 from the reserve if the full 12 is returned.
     */
    static boolean payBloodCostSurfaceFirst(class_3222 player, double cost, class_243 origin) {
        cost = VSystemManager.adjustResourceCost(player, cost);
        if (cost <= 1.0e-6D) return true;
        if (GeneralConfig.infiniteEnergy()) {
            setReserve(player, MAX_BLOOD);
            return true;
        }
        PlayerPowerData data = PowerManager.getData(player);
        double surfaceBlood = BloodSpillManager.availableSurfaceBlood(player, origin, 15.0D);
        if (data.getBloodReserve() + surfaceBlood + 1.0e-6D < cost) {
            performSacrifice(player);
        }
        if (data.getBloodReserve() + surfaceBlood + 1.0e-6D < cost) {
            player.method_7353(class_2561.method_43469("message.compoundv.not_enough_blood",
                    Math.round(data.getBloodReserve() + surfaceBlood), Math.round(cost)), true);
            return false;
        }
        double fromSurface = BloodSpillManager.consumeSurfaceBlood(player, origin, Math.min(cost, surfaceBlood));
        double fromReserve = Math.max(0.0D, cost - fromSurface);
        if (fromReserve > 1.0e-6D) setReserve(player, data.getBloodReserve() - fromReserve);
        return true;
    }

    /**
     * Does nothing unless doSelfDamage is set. It refuses if the hit would leave under 1 health:
     * at 4.5 health with sacrificeHealth 4, 0.5 is under 1, so it is refused. At 10 health the
     * result is 6.
     */
    private static void performSacrifice(class_3222 player) {
        BloodManipulationConfig config = BloodManipulationConfig.current();
        if (!config.doSelfDamage) return;
        float healthCost = (float) config.sacrificeHealth;
        if (player.method_6032() - healthCost < 1.0F) {
            player.method_7353(class_2561.method_43471("message.compoundv.not_enough_health"), true);
            return;
        }
        float before = player.method_6032();
        player.field_6008 = 0;
        player.method_5643(ModDamageTypes.source(player.method_51469(), ModDamageTypes.BLOOD_SACRIFICE), healthCost);
        // Health is then set through method_6033 to max(1, before - healthCost). The price is
        // therefore fixed by the config, whatever the damage call actually removed.
        float expected = Math.max(1.0F, before - healthCost);
        player.method_6033(expected);
        PowerManager.getData(player).addBloodReserve(config.sacrificeBlood);
        sync(player);
        class_243 hand = handPosition(player, true);
        player.method_51469().method_14199(class_2398.field_11209, hand.field_1352, hand.field_1351, hand.field_1350, 8, 0.18D, 0.12D, 0.18D, 0.08D);
        player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), class_3417.field_15115, class_3419.field_15248, 0.9F, 0.72F);
        player.method_7353(class_2561.method_43469("message.compoundv.blood_sacrifice",
                Math.round(config.sacrificeBlood)), true);
    }

    /**
     * Needs both tendrils idle and the world time at or past nextTapTick. It aims at an entity
     * within a 0.7 radius, or else at the block-limited end of the look ray. With tapCooldownTicks
     * 5 at time 100, the next lash is allowed at 105.
     */
    private static void lash(class_3222 player, BloodState state, BloodTendrilEntity left, BloodTendrilEntity right) {
        if (!pairIdle(left, right) || player.method_51469().method_8510() < state.nextTapTick) return;
        BloodTendrilEntity chosen = state.leftNext ? left : right;
        class_1309 aimedTarget = aimedEntity(player, BloodManipulationConfig.current().tendrilRange, 0.7D);
        class_243 targetPoint = aimedTarget == null ? aimEnd(player) : aimedTarget.method_5829().method_1005();
        chosen.beginLash(targetPoint, aimedTarget);
        state.leftNext = !state.leftNext;
        state.nextTapTick = player.method_51469().method_8510() + BloodManipulationConfig.current().tapCooldownTicks;
    }

    /**
     * The damage lands before burstAndReplaceTendrils. That call releases the target, discards the
     * old pair and spawns a fresh pair at no cost, so the player keeps tendrils after a rip. The
     * caster gets a direct shake, and everyone within 32 of the center gets the broadcast one.
     */
    private static void rip(class_3222 player, class_1309 target, BloodState state) {
        BloodManipulationConfig config = BloodManipulationConfig.current();
        class_243 center = target.method_5829().method_1005();
        if (!payBloodCostSurfaceFirst(player, config.ripCost, center)) return;
        target.field_6008 = 0;
        target.method_5643(ModDamageTypes.source(player.method_51469(), ModDamageTypes.BLOOD_RIP, player), (float) config.ripDamage);
        burstAndReplaceTendrils(player, target, center, state);
        player.method_51469().method_43128(null, center.field_1352, center.field_1351, center.field_1350,
                class_3417.field_15152, class_3419.field_15248, 0.7F, 1.45F);
        ScreenShakeNetworking.send(player, 0.8F, 10);
        ScreenShakeNetworking.broadcast(player.method_51469(), center, 32.0D, 0.8F, 10, null);
    }

    /**
     * Charge advances one tick per call, capped at requiredTicks. With requiredTicks 40, tick 20
     * gives progress 0.5, a sound pitch of 0.72 + 0.5 × 1.15 = 1.295, and a victim shake of 0.06 +
     * 0.5 × 0.42 = 0.27.
     */
    private static void tickRipCharge(class_3222 player, class_1309 target, BloodState state) {
        int requiredTicks = TentacleRipRules.requiredChargeTicks(target);
        // An immune target sends the chat notice once per press, because ripBlockedNoticeSent is
        // cleared only by clearRipCharge.
        if (requiredTicks < 0) {
            if (!state.ripBlockedNoticeSent) {
                player.method_7353(class_2561.method_43471("message.compoundv.butcher.rip_immune"), true);
                state.ripBlockedNoticeSent = true;
            }
            BloodManipulationNetworking.sendTendrilRipState(player, false, 0.0F);
            return;
        }
        // A zero requirement rips on the first held tick. The client is sent full progress and
        // then cleared.
        if (requiredTicks == 0) {
            BloodManipulationNetworking.sendTendrilRipState(player, true, 1.0F);
            rip(player, target, state);
            clearRipCharge(state);
            BloodManipulationNetworking.sendTendrilRipState(player, false, 0.0F);
            return;
        }
        state.ripChargeTicks = Math.min(requiredTicks, state.ripChargeTicks + 1);
        float progress = (float) state.ripChargeTicks / (float) requiredTicks;
        BloodManipulationNetworking.sendTendrilRipState(player, true, progress);
        // The sound plays on the first charge tick and every eighth tick after it. Victims that
        // are players feel a shake every fifth tick.
        if (state.ripChargeTicks == 1 || state.ripChargeTicks % 8 == 0) {
            class_243 center = target.method_5829().method_1005();
            player.method_51469().method_43128(null, center.field_1352, center.field_1351, center.field_1350,
                    class_3417.field_14860, class_3419.field_15248, 1.15F, 0.72F + progress * 1.15F);
        }
        if (state.ripChargeTicks % 5 == 0 && target instanceof class_3222 victim) {
            ScreenShakeNetworking.send(victim, 0.06F + progress * 0.42F, 6);
        }
        // After the rip, burstAndReplaceTendrils has cleared latchedTarget, so the next tick of
        // the same hold cannot charge again.
        if (state.ripChargeTicks >= requiredTicks) {
            rip(player, target, state);
            clearRipCharge(state);
            BloodManipulationNetworking.sendTendrilRipState(player, false, 0.0F);
        }
    }

    /**
     * The client is notified only when there was a charge or notice to clear.
     */
    private static void cancelRipCharge(class_3222 player, BloodState state) {
        if (state.ripChargeTicks > 0 || state.ripBlockedNoticeSent) {
            BloodManipulationNetworking.sendTendrilRipState(player, false, 0.0F);
        }
        clearRipCharge(state);
    }

    private static void clearRipCharge(BloodState state) {
        state.ripChargeTicks = 0;
        state.ripBlockedNoticeSent = false;
    }

    /**
     * Each old tendril is shattered from its hand position to its tip, untracked and discarded.
     * The state's tendril and target fields are cleared before the new pair is spawned, so
     * reconcile does not pick up the old UUIDs.
     */
    private static void burstAndReplaceTendrils(class_3222 player, class_1309 target, class_243 targetCenter, BloodState state) {
        class_3218 level = player.method_51469();
        releaseLatchedTarget(player, state, level);
        BloodTendrilEntity left = tendril(level, state.leftTendril);
        BloodTendrilEntity right = tendril(level, state.rightTendril);
        if (left != null) {
            spawnTendrilBloodBurst(level, handPosition(player, true), left.method_19538());
            untrackTendril(player, left.method_5667());
            left.method_31472();
        }
        if (right != null) {
            spawnTendrilBloodBurst(level, handPosition(player, false), right.method_19538());
            untrackTendril(player, right.method_5667());
            right.method_31472();
        }
        // Particle spread follows the target's width with a floor of 0.4. A width of 0.6 gives
        // 0.4, and a width of 2 gives 1.3.
        double spread = Math.max(0.4D, target.method_17681() * 0.65D);
        PhysicalBloodEffects.targetRupture(level, target);
        level.method_14199(class_2398.field_11209, targetCenter.field_1352, targetCenter.field_1351, targetCenter.field_1350,
                14, spread * 0.65D, Math.max(0.3D, target.method_17682() * 0.28D), spread * 0.65D, 0.14D);
        state.leftTendril = null;
        state.rightTendril = null;
        state.latchedTarget = null;
        state.leftNext = true;
        spawnPairWithoutCost(player, state);
    }

    private static void spawnTendrilBloodBurst(class_3218 level, class_243 origin, class_243 tip) {
        PhysicalBloodEffects.tendrilShatter(level, origin, tip);
    }

    /**
     * The hold breaks beyond 1.2 times tendrilRange, compared in squared form as 1.44 times range
     * squared. With range 10, the limit is 12 blocks.
     */
    private static void steerTarget(class_3222 player, class_1309 target) {
        BloodManipulationConfig config = BloodManipulationConfig.current();
        if (player.method_5858(target) > config.tendrilRange * config.tendrilRange * 1.44D) {
            BloodState state = STATES.get(player.method_5667());
            if (state != null) retractAndClear(player, state);
            return;
        }
        // The held point lies along the look ray from the eye, at heldDistance, or at the first
        // block hit on the way.
        class_243 center = blockLimitedEnd(player, player.method_33571(), player.method_5828(1.0F).method_1029(), config.heldDistance);
        // Entity positions are foot anchors, so drop half the height to center the body on the held point.
        class_243 desired = center.method_1031(0.0D, -target.method_17682() * 0.5D, 0.0D);
        desired = clampHeldPosition(player, target, desired);

        // Player targets are placed directly through method_5859, but only when they are more than
        // 0.01 blocks off (squared 1e-4). Their velocity is zeroed, so the server position stays
        // authoritative.
        target.method_5875(true);
        if (target instanceof class_3222 targetPlayer) {
            if (targetPlayer.method_19538().method_1025(desired) > 1.0E-4D) {
                targetPlayer.method_5859(desired.field_1352, desired.field_1351, desired.field_1350);
            }
            targetPlayer.method_18799(class_243.field_1353);
            targetPlayer.field_6037 = true;
            targetPlayer.field_6017 = 0.0F;
            GrabPositionNetworking.broadcastAuthoritativeHeldPosition(player, target, desired);
            return;
        }
        // Other targets get velocity toward the held point, scaled by heldCorrection and capped at
        // 1.35 per tick. An offset of 3 with heldCorrection 0.5 gives 1.5, which is clamped to
        // 1.35.
        class_243 velocity = desired.method_1020(target.method_19538()).method_1021(config.heldCorrection);
        double maximum = 1.35D;
        if (velocity.method_1027() > maximum * maximum) {
            velocity = velocity.method_1029().method_1021(maximum);
        }
        target.method_18799(velocity);
        target.field_6037 = true;
        target.field_6017 = 0.0F;
        GrabPositionNetworking.broadcastAuthoritativeHeldPosition(player, target, desired);
    }

    /**
     * Casts a block ray from the player's eye to the target's body center at the desired spot. If
     * it hits a block, the center is pulled back along the ray by max(0.7, target width) and
     * turned back into a foot position. A zero-length ray keeps the target where it is.
     */
    private static class_243 clampHeldPosition(class_3222 player, class_1309 target, class_243 desired) {
        class_243 eye = player.method_33571();
        class_243 end = desired.method_1031(0.0D, target.method_17682() * 0.5D, 0.0D);
        class_3965 hit = player.method_51469().method_17742(new class_3959(eye, end, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, player));
        if (hit.method_17783() != class_239.class_240.field_1332) return desired;

        class_243 direction = end.method_1020(eye);
        if (direction.method_1027() < 1.0E-6D) return target.method_19538();
        class_243 safeCenter = hit.method_17784().method_1020(direction.method_1029()
                .method_1021(Math.max(0.7D, target.method_17681())));
        return safeCenter.method_1031(0.0D, -target.method_17682() * 0.5D, 0.0D);
    }

    /**
     * Tendrils and anything ButcherManager bars from latching are never picked as targets.
     */
    private static class_1309 aimedEntity(class_3222 player, double range, double radius) {
        return ForgivingTargeting.findLookTarget(player, range, radius, entity ->
                !(entity instanceof BloodTendrilEntity) && !ButcherManager.cannotLatch(player, entity));
    }

    private static class_243 aimEnd(class_3222 player) {
        return blockLimitedEnd(player, player.method_33571(), player.method_5828(1.0F).method_1029(), BloodManipulationConfig.current().tendrilRange);
    }

    /**
     * Returns the first block hit along the ray, or the full-range end when nothing is hit.
     */
    private static class_243 blockLimitedEnd(class_3222 player, class_243 start, class_243 direction, double range) {
        class_243 end = start.method_1019(direction.method_1021(range));
        class_3965 hit = player.method_51469().method_17742(new class_3959(start, end, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, player));
        return hit.method_17783() == class_239.class_240.field_1332 ? hit.method_17784() : end;
    }

    public static class_243 handPosition(class_3222 player, boolean leftHand) {
        return handPosition((class_1309) player, leftHand);
    }

    /**
     * A null owner gives the zero vector. Otherwise BloodPiercingManager supplies the origin.
     */
    public static class_243 bloodReserveOrigin(class_1309 owner) {
        return owner == null ? class_243.field_1353 : BloodPiercingManager.orbOrigin(owner);
    }

    /**
     * The hand sits 0.46 of the body height up, 0.14 forward and 0.38 to the side. The side vector
     * is the forward vector rotated in the horizontal plane. Facing +Z with height 1.8, the left
     * hand is at position + (0.38, 0.828, 0.14).
     */
    public static class_243 handPosition(class_1309 player, boolean leftHand) {
        class_243 forward = horizontalForward(player.method_5828(1.0F));
        class_243 right = new class_243(-forward.field_1350, 0.0D, forward.field_1352);
        double side = leftHand ? -0.38D : 0.38D;
        return player.method_19538().method_1031(0.0D, player.method_17682() * 0.46D, 0.0D)
                .method_1019(forward.method_1021(0.14D)).method_1019(right.method_1021(side));
    }

    public static class_243 idleTip(class_3222 player, boolean leftHand, double time) {
        return idleTip((class_1309) player, leftHand, time);
    }

    /**
     * The two tips sway in opposite phase (offset by π), with amplitude 0.08. Each tip sits about
     * 0.55 forward, about 1.02 out to its side and about 0.88 above its hand.
     */
    public static class_243 idleTip(class_1309 player, boolean leftHand, double time) {
        class_243 forward = horizontalForward(player.method_5828(1.0F));
        class_243 right = new class_243(-forward.field_1350, 0.0D, forward.field_1352);
        double side = leftHand ? -1.0D : 1.0D;
        double sway = Math.sin(time + (leftHand ? 0.0D : Math.PI)) * 0.08D;
        return handPosition(player, leftHand)
                .method_1019(forward.method_1021(0.55D + sway * 0.15D))
                .method_1019(right.method_1021(side * (1.02D + sway)))
                .method_1031(0.0D, 0.88D + Math.cos(time * 0.7D + side) * 0.07D, 0.0D);
    }

    /**
     * The left tendril anchors at 78% of the target's height and the right at 28%, never below
     * 0.12. Height 1.8 gives 1.404 and 0.504.
     */
    public static class_243 targetAnchor(class_1309 target, boolean leftHand) {
        double y = leftHand ? target.method_17682() * 0.78D : target.method_17682() * 0.28D;
        return target.method_19538().method_1031(0.0D, Math.max(0.12D, y), 0.0D);
    }

    /**
     * Looking straight up or down leaves no horizontal part, so +Z is used to keep the hand
     * offsets defined.
     */
    private static class_243 horizontalForward(class_243 look) {
        class_243 horizontal = new class_243(look.field_1352, 0.0D, look.field_1350);
        return horizontal.method_1027() < 1.0E-6D ? new class_243(0.0D, 0.0D, 1.0D) : horizontal.method_1029();
    }

    private static boolean pairIdle(BloodTendrilEntity left, BloodTendrilEntity right) {
        return left != null && right != null && left.getTendrilMode() == BloodTendrilMode.IDLE
                && right.getTendrilMode() == BloodTendrilMode.IDLE;
    }

    private static boolean bothLatched(BloodTendrilEntity left, BloodTendrilEntity right, class_1309 target) {
        return left != null && right != null && left.isLatchedTo(target) && right.isLatchedTo(target);
    }

    private static boolean hasPair(class_3222 player, BloodState state) {
        return tendril(player.method_51469(), state.leftTendril) != null && tendril(player.method_51469(), state.rightTendril) != null;
    }

    /**
     * Null UUIDs and entities of another type both give null, so callers need only one check.
     */
    private static BloodTendrilEntity tendril(class_3218 level, UUID uuid) {
        if (uuid == null) return null;
        class_1297 entity = level.method_14190(uuid);
        return entity instanceof BloodTendrilEntity tendril ? tendril : null;
    }

    /**
     * The rip charge and target are released before the retract, so the target gets its saved flag
     * back. The state is then removed only if still mapped, and the client is told the pair is
     * gone.
     */
    private static void retractAndClear(class_3222 player, BloodState state) {
        cancelRipCharge(player, state);
        releaseLatchedTarget(player, state, player.method_51469());
        BloodTendrilEntity left = tendril(player.method_51469(), state.leftTendril);
        BloodTendrilEntity right = tendril(player.method_51469(), state.rightTendril);
        if (left != null) left.beginRetracting();
        if (right != null) right.beginRetracting();
        state.clearRuntime();
        STATES.remove(player.method_5667(), state);
        BloodManipulationNetworking.sendTendrilState(player, false);
    }

    /**
     * Sweeps max(32, 2 × tendrilRange) around the player for owned tendrils that are not
     * retracting. The first tendril found for each side is kept and any extra is discarded. If
     * only one side is found, it is retracted too and the state ends with no pair. Returns true
     * only when both sides are present.
     */
    private static boolean reconcilePlayerPair(class_3222 player, BloodState state) {
        if (player == null || state == null) return false;
        class_3218 level = player.method_51469();
        BloodTendrilEntity left = usableTendril(level, state.leftTendril);
        BloodTendrilEntity right = usableTendril(level, state.rightTendril);
        double scanRange = Math.max(32.0D, BloodManipulationConfig.current().tendrilRange * 2.0D);
        for (BloodTendrilEntity candidate : level.method_8390(
                BloodTendrilEntity.class,
                player.method_5829().method_1014(scanRange),
                tendril -> tendril.isOwnedBy(player)
        )) {
            if (candidate.getTendrilMode() == BloodTendrilMode.RETRACTING) continue;
            if (candidate.isLeftHand()) {
                if (left == null) left = candidate;
                else if (left != candidate) candidate.method_31472();
            } else {
                if (right == null) right = candidate;
                else if (right != candidate) candidate.method_31472();
            }
        }
        if ((left == null) != (right == null)) {
            if (left != null) left.beginRetracting();
            if (right != null) right.beginRetracting();
            left = null;
            right = null;
        }
        state.leftTendril = left == null ? null : left.method_5667();
        state.rightTendril = right == null ? null : right.method_5667();
        if (left != null) trackTendril(player, left);
        if (right != null) trackTendril(player, right);
        return left != null && right != null;
    }

    /**
     * Retracting tendrils count as absent, so a pair on its way out is replaced rather than
     * reused.
     */
    private static BloodTendrilEntity usableTendril(class_3218 level, UUID uuid) {
        BloodTendrilEntity tendril = tendril(level, uuid);
        return tendril == null || tendril.getTendrilMode() == BloodTendrilMode.RETRACTING ? null : tendril;
    }

    private static void trackTendril(class_1309 owner, BloodTendrilEntity tendril) {
        OWNED_TENDRILS.computeIfAbsent(owner.method_5667(), ignored -> ConcurrentHashMap.newKeySet()).add(tendril.method_5667());
    }

    /**
     * The owner's entry is removed once its set is empty, using remove(key, value) so a set that
     * was just replaced is left in place.
     */
    private static void untrackTendril(class_1309 owner, UUID tendrilUuid) {
        Set<UUID> owned = OWNED_TENDRILS.get(owner.method_5667());
        if (owned == null || tendrilUuid == null) return;
        owned.remove(tendrilUuid);
        if (owned.isEmpty()) OWNED_TENDRILS.remove(owner.method_5667(), owned);
    }

    /**
     * Shares tendrilBloodValue evenly between the tendrils still present. A value of 20 gives 10
     * each for two tendrils and 20 for one. Negative values count as zero.
     */
    private static void dissolvePair(class_1309 owner, BloodState state) {
        if (!(owner.method_37908() instanceof class_3218 level)) return;
        BloodTendrilEntity left = tendril(level, state.leftTendril);
        BloodTendrilEntity right = tendril(level, state.rightTendril);
        int existing = (left == null ? 0 : 1) + (right == null ? 0 : 1);
        double perTendril = existing == 0 ? 0.0D : Math.max(0.0D, state.tendrilBloodValue) / existing;
        if (left != null) dissolveTendril(level, owner, left, perTendril);
        if (right != null) dissolveTendril(level, owner, right, perTendril);
        Set<UUID> owned = OWNED_TENDRILS.get(owner.method_5667());
        if (owned != null) {
            if (state.leftTendril != null) owned.remove(state.leftTendril);
            if (state.rightTendril != null) owned.remove(state.rightTendril);
            if (owned.isEmpty()) OWNED_TENDRILS.remove(owner.method_5667(), owned);
        }
    }

    /**
     * Samples 24 points from the hand to the tip along the tendril's current shape and spills the
     * blood value along them before discarding the tendril.
     */
    private static void dissolveTendril(class_3218 level, class_1309 owner, BloodTendrilEntity tendril, double bloodValue) {
        class_243 root = handPosition(owner, tendril.isLeftHand());
        List<class_243> path = BloodTendrilPath.sample(root, tendril.method_19538(), tendril.getTendrilMode(),
                tendril.isLeftHand(), tendril.getExtension(), tendril.field_6012, tendril.method_5628(), 24);
        BloodSpillManager.spawnTendrilDissolve(level, path, bloodValue);
        tendril.method_31472();
    }

    /**
     * Ids are filtered only when the owner is in a class_3218. In every case, an empty set is
     * removed from the map.
     */
    private static void pruneOwned(class_1309 owner) {
        Set<UUID> ids = OWNED_TENDRILS.get(owner.method_5667());
        if (ids == null) return;
        if (owner.method_37908() instanceof class_3218 level) {
            ids.removeIf(uuid -> {
                class_1297 entity = level.method_14190(uuid);
                return !(entity instanceof BloodTendrilEntity tendril) || tendril.method_31481();
            });
        }
        if (ids.isEmpty()) OWNED_TENDRILS.remove(owner.method_5667(), ids);
    }

    private static boolean hasOwnedTendrils(class_1309 owner) {
        pruneOwned(owner);
        Set<UUID> ids = OWNED_TENDRILS.get(owner.method_5667());
        return ids != null && !ids.isEmpty();
    }

    private static class_1309 resolveLiving(class_1309 owner, UUID uuid) {
        if (uuid == null || !(owner.method_37908() instanceof class_3218 level)) return null;
        class_1297 entity = level.method_14190(uuid);
        return entity instanceof class_1309 living ? living : null;
    }

    /**
     * Callback given to GrabOwnershipManager. It acts only if the player is still latched to that
     * exact UUID.
     */
    private static void forceReleaseTarget(class_3222 player, UUID targetUuid) {
        BloodState state = STATES.get(player.method_5667());
        if (state != null && targetUuid.equals(state.latchedTarget)) {
            retractAndClear(player, state);
        }
    }

    /**
     * Gives up the grab claim first, then restores the saved method_5875 flag on the target and
     * zeroes its velocity.
     */
    private static void releaseLatchedTarget(class_3222 player, BloodState state, class_3218 level) {
        UUID targetUuid = state.latchedTarget;
        if (targetUuid == null) return;
        GrabOwnershipManager.release(player, targetUuid);
        class_1297 entity = level.method_14190(targetUuid);
        if (entity instanceof class_1309 target) {
            target.method_5875(state.targetHadNoGravity);
            target.method_18799(class_243.field_1353);
            target.field_6037 = true;
            target.field_6017 = 0.0F;
        }
        state.targetHadNoGravity = false;
    }

    /**
     * Discards the tendrils immediately with no retract, for paths where the owner is leaving the
     * world.
     */
    private static void discardEntities(class_3218 level, BloodState state) {
        BloodTendrilEntity left = tendril(level, state.leftTendril);
        BloodTendrilEntity right = tendril(level, state.rightTendril);
        if (left != null) left.method_31472();
        if (right != null) right.method_31472();
    }

    /**
     * Player-side gate checked on every tick and every input.
     */
    private static boolean canUse(class_3222 player) {
        return player.method_5805() && !PowerSilenceManager.isSilenced(player)
                && PowerAbilityAccess.has(player, ModPowers.BLOOD_MANIPULATION);
    }

    private static void setReserve(class_3222 player, double reserve) {
        PowerManager.getData(player).setBloodReserve(reserve);
        sync(player);
    }

    /**
     * Sends the reserve only to players who currently hold the power.
     */
    public static void sync(class_3222 player) {
        if (PowerAbilityAccess.has(player, ModPowers.BLOOD_MANIPULATION)) {
            BloodManipulationNetworking.sendReserve(player, PowerManager.getData(player).getBloodReserve());
        }
    }

    /**
     * The first group of fields drives the player key flow, and the second drives non-player
     * actions. One instance per owner in STATES.
     */
    private static final class BloodState {
        private UUID leftTendril;
        private UUID rightTendril;
        private UUID latchedTarget;
        private boolean targetHadNoGravity;
        private boolean inputDown;
        private boolean pressConsumed;
        /**
         * Chooses which tendril the next lash uses, and is flipped after each lash.
         */
        private boolean leftNext = true;
        private int heldTicks;
        private int ripChargeTicks;
        private boolean ripArmedForPress;
        private boolean ripBlockedNoticeSent;
        /**
         * World time at which the next tap lash is allowed.
         */
        private long nextTapTick;

        /**
         * Marks the state as created by a non-player action, so cancel(PowerCaster) acts on it.
         */
        private boolean generic;
        private boolean genericActive;
        private MobCast mobCast;
        private int mobActionTicks;
        private int mobHoldTicks;
        private boolean mobUsedLeft;
        private boolean mobSetupPending;
        /**
         * Blood cost paid for the current pair, already scaled, which dissolvePair spills back
         * when the pair dissolves.
         */
        private double tendrilBloodValue;

        /**
         * Resets the player runtime fields only. nextTapTick, the generic flags, the mob counters
         * and tendrilBloodValue are left for the callers to reset.
         */
        private void clearRuntime() {
            leftTendril = null;
            rightTendril = null;
            latchedTarget = null;
            targetHadNoGravity = false;
            inputDown = false;
            pressConsumed = false;
            heldTicks = 0;
            ripChargeTicks = 0;
            ripArmedForPress = false;
            ripBlockedNoticeSent = false;
            leftNext = true;
        }
    }
}
