/*
 * Runs a per-entity state machine for three abilities: holding a grabbed living target, a ground
 * pound that sends out a ring of damage and lifted blocks, and a clap that sends an expanding
 * disc-shaped wave. Sessions sit in one map keyed by entity UUID. Player key handlers (press,
 * releaseKey, consumeAbilityOnePress) and mob calls (start, tick, stop) move a session into a
 * windup or grab state. The server end-tick handler advances player sessions, while mob sessions
 * advance only through tick(PowerCaster). A wave grows by a configured speed each tick and hits
 * each entity once. finish then returns the session to IDLE, and removeIfEmpty drops the entry
 * once no key slot is waiting for release; every state change is broadcast through
 * HomelanderNetworking.
 */
package lorvalin.compoundv.homelander;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.heatvision.HeatVisionAccess;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.sound.VanillaAbilitySoundscape;
import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.strength.ClapWaveMechanics;
import lorvalin.compoundv.strength.CopiedStrengthAbilityMechanics;
import lorvalin.compoundv.strength.GrabbedBlockManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1540;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/** Server authority for Homelander's eye-grab, ground pound, and sonic clap. */
public final class HomelanderAbilityManager {
    /**
     * Holds player and mob sessions together, keyed by UUID. An entry leaves the map when it is
     * IDLE with no slot awaiting release, or when clear removes it outright.
     */
    private static final Map<UUID, AbilitySession> SESSIONS = new HashMap<>();
    /**
     * Anchor sent with IDLE and CANCELLING broadcasts, where no real anchor exists.
     */
    private static final class_243 ZERO_ANCHOR = class_243.field_1353;
    /**
     * Full length of the clap animation in ticks; blocksAction subtracts the configured clap
     * windup from it to get how long the wave phase still blocks actions.
     */
    private static final int CLAP_ANIMATION_TICKS = 30;

    private HomelanderAbilityManager() {
    }

    /**
     * Abilities a mob may request. Grab has no entry here because tickSession finishes any
     * GRAB_HELD session whose owner is not a player.
     */
    public enum MobCast {
        GROUND_POUND,
        CLAP
    }

    /**
     * Call once at startup; each extra call would register extra handlers and tick every session
     * extra times. Disconnect clears without a broadcast. On player copy, the old player's session
     * is dropped and the new player is announced IDLE so clients drop any stale pose.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(HomelanderAbilityManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.field_14140, false));
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer, false);
            HomelanderNetworking.broadcastState(newPlayer, HomelanderAbilityState.IDLE, -1, ZERO_ANCHOR);
        });
    }

    /** Returns whether a mob caster can start the given ability. */
    public static boolean canStart(PowerCaster caster, MobCast cast) {
        // A caster that is dead, lacks LASER_EYES or is firing lasers can never start; a caster
        // with no map entry counts as idle.
        if (caster == null || cast == null || !caster.alive()
                || !caster.has(ModPowers.LASER_EYES) || LaserVisionManager.isActive(caster)) {
            return false;
        }
        AbilitySession session = SESSIONS.get(caster.uuid());
        // Ground pound additionally needs one of the two entity-state checks below; player presses
        // check only the first. A caster with no map entry counts as idle.
        return (session == null || session.state == HomelanderAbilityState.IDLE)
                && (cast != MobCast.GROUND_POUND || caster.entity().method_24828() || caster.entity().method_5799());
    }

    /** Starts a Homelander ability for a mob caster after paying its energy cost. */
    public static boolean start(PowerCaster caster, MobCast cast) {
        if (!canStart(caster, cast)) return false;
        // Mobs pay the raw configured cost, whereas press passes it through
        // VSystemManager.adjustResourceCost. canStart runs before session() is called, so a
        // refused or unpaid cast leaves no map entry.
        double pressCost = LaserConfig.current().homelanderShockwaveEnergyCost;
        if (!LaserVisionManager.tryConsumeAbilityEnergy(caster, pressCost)) {
            return false;
        }
        // mobSession is what lets tick(PowerCaster) and isActive see this entry; the server loop
        // looks up online players only, so a mob session advances nowhere else.
        AbilitySession session = session(caster.entity());
        session.mobSession = true;
        beginWindup(caster.entity(), session,
                cast == MobCast.GROUND_POUND ? HomelanderAbilityState.GROUND_WINDUP : HomelanderAbilityState.CLAP_WINDUP,
                cast == MobCast.GROUND_POUND ? 3 : 4);
        return session.state != HomelanderAbilityState.IDLE;
    }

    /** Advances one mob-owned ability session through the Homelander state machine. */
    public static boolean tick(PowerCaster caster) {
        // The owning mob must call this once per tick and stop ticking once it returns false. When
        // the caster loses the power, cancel then finish broadcast CANCELLING and then IDLE, and
        // the entry is removed.
        if (caster == null) return false;
        AbilitySession session = SESSIONS.get(caster.uuid());
        if (session == null || !session.mobSession) return false;
        if (!canUse(caster.entity())) {
            cancel(caster.entity(), session);
            finish(caster.entity(), session);
            return false;
        }
        tickSession(caster.entity(), session);
        return session.state != HomelanderAbilityState.IDLE;
    }

    /**
     * Reports only mob sessions; a player's active session reads false here.
     */
    public static boolean isActive(PowerCaster caster) {
        AbilitySession session = caster == null ? null : SESSIONS.get(caster.uuid());
        return session != null && session.mobSession && session.state != HomelanderAbilityState.IDLE;
    }

    /**
     * Ignores mobSession, so it also ends player sessions. An aborted stop passes through cancel,
     * which drops any grab target and broadcasts CANCELLING before the final IDLE.
     */
    public static void stop(PowerCaster caster, boolean aborted) {
        if (caster == null) return;
        AbilitySession session = SESSIONS.get(caster.uuid());
        if (session == null) return;
        if (aborted) cancel(caster.entity(), session);
        finish(caster.entity(), session);
    }

    /** Starts one ability for a concrete key press. */
    public static void press(class_3222 player, int slot) {
        // Only slots 2 to 4 act. The grab on slot 2 needs only canUse, while slots 3 and 4 also
        // require LASER_EYES.
        if (slot < 2 || slot > 4 || !canUse(player)) return;
        if (slot > 2 && !PowerAbilityAccess.has(player, ModPowers.LASER_EYES)) return;
        // GrabbedBlockManager gets the press first; if it consumes it, no session is created or
        // touched.
        if (GrabbedBlockManager.handleAbilityPress(player, slot, 2)) return;
        AbilitySession session = session(player);
        // A slot that already triggered something stays ignored until releaseKey, so a held key
        // cannot retrigger on repeated presses.
        if (session.awaitingRelease.contains(slot)) return;
        // Pressing grab again while holding drops the target in place with zeroed velocity;
        // throwGrabbed is the separate throw path.
        if (slot == 2 && session.state == HomelanderAbilityState.GRAB_HELD) {
            releaseGrab(player, session, false);
            session.awaitingRelease.add(slot);
            finish(player, session);
            return;
        }
        // While another ability runs, pressing its own slot does nothing. A different slot only
        // cancels into CANCELLING, which the next tick finishes, and the new ability needs a fresh
        // press after release.
        if (session.state != HomelanderAbilityState.IDLE) {
            if (session.activeSlot == slot) return;
            cancel(player, session);
            session.awaitingRelease.add(slot);
            return;
        }
        // A press while laser vision is active stops the laser instead of starting an ability.
        if (LaserVisionManager.isActive(player)) {
            LaserVisionManager.stop(player);
            session.awaitingRelease.add(slot);
            return;
        }

        switch (slot) {
            case 2 -> beginGrab(player, session);
            case 3 -> {
                // Ground pound needs the player on the ground. The failed slot is marked awaiting
                // release, so removeIfEmpty keeps the entry until that key comes up.
                if (!player.method_24828()) {
                    session.awaitingRelease.add(slot);
                    removeIfEmpty(player.method_5667(), session);
                    return;
                }
                // Energy is checked before anything is spent, so a player who cannot afford the
                // press sees the message and nothing starts.
                double pressCost = VSystemManager.adjustResourceCost(player,
                        LaserConfig.current().homelanderShockwaveEnergyCost);
                if (LaserVisionManager.getEnergy(player) < pressCost) {
                    player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
                    session.awaitingRelease.add(slot);
                    removeIfEmpty(player.method_5667(), session);
                    return;
                }
                LaserVisionManager.consumeAbilityEnergyClamped(player, pressCost);
                beginWindup(player, session, HomelanderAbilityState.GROUND_WINDUP, 3);
            }
            // Unlike ground pound, the clap has no ground requirement.
            case 4 -> {
                double pressCost = VSystemManager.adjustResourceCost(player,
                        LaserConfig.current().homelanderShockwaveEnergyCost);
                if (LaserVisionManager.getEnergy(player) < pressCost) {
                    player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
                    session.awaitingRelease.add(slot);
                    removeIfEmpty(player.method_5667(), session);
                    return;
                }
                LaserVisionManager.consumeAbilityEnergyClamped(player, pressCost);
                beginWindup(player, session, HomelanderAbilityState.CLAP_WINDUP, 4);
            }
            default -> {
            }
        }
    }

    /** Uses an ability-one press to cancel an active ability; returns whether the press was handled. */
    public static boolean consumeAbilityOnePress(class_3222 player) {
        AbilitySession session = SESSIONS.get(player.method_5667());
        if (session == null) {
            return false;
        }
        if (session.awaitingRelease.contains(1)) {
            return true;
        }
        if (session.state != HomelanderAbilityState.IDLE) {
            cancel(player, session);
            session.awaitingRelease.add(1);
            return true;
        }
        return false;
    }

    /**
     * Removing the slot can leave an IDLE session with nothing pending, which is then dropped from
     * the map.
     */
    public static void releaseKey(class_3222 player, int slot) {
        AbilitySession session = SESSIONS.get(player.method_5667());
        if (session == null) return;
        session.awaitingRelease.remove(slot);
        removeIfEmpty(player.method_5667(), session);
    }

    /**
     * Returns true whenever a grab was held, even if the target can no longer be resolved; in that
     * case the session just finishes. The target is resolved before ownership is released.
     */
    public static boolean throwGrabbed(class_3222 player) {
        AbilitySession session = SESSIONS.get(player.method_5667());
        if (session == null || session.state != HomelanderAbilityState.GRAB_HELD) return false;
        class_1309 target = resolveTarget(player, session);
        GrabOwnershipManager.release(player, session.targetUuid);
        if (target == null) {
            finish(player, session);
            return true;
        }
        // Gravity is restored before the throw, and the throw also receives the target's original
        // no-gravity flag.
        restoreGrabbedTarget(target, session);
        VanillaAbilitySoundscape.grabThrow(player.method_51469(), target.method_5829().method_1005());
        CopiedStrengthAbilityMechanics.throwTarget(player, target, session.targetHadNoGravity);
        session.targetUuid = null;
        session.targetId = -1;
        session.heldTarget = null;
        finish(player, session);
        return true;
    }

    /**
     * A player with no entry reads as IDLE.
     */
    public static HomelanderAbilityState getState(class_3222 player) {
        AbilitySession session = SESSIONS.get(player.method_5667());
        return session == null ? HomelanderAbilityState.IDLE : session.state;
    }

    public static boolean isGrabbedBy(class_3222 holder, class_1309 target) {
        AbilitySession session = SESSIONS.get(holder.method_5667());
        return session != null && session.state == HomelanderAbilityState.GRAB_HELD
                && session.targetUuid != null && session.targetUuid.equals(target.method_5667());
    }

    /**
     * Blocks actions for the whole ground pound, the clap windup and the start of the clap wave.
     * With clapWindupTicks 12, the wave blocks for 30 - 12 = 18 ticks; a windup of 30 or more
     * gives 0, so the wave blocks nothing.
     */
    public static boolean blocksAction(class_3222 player) {
        AbilitySession session = SESSIONS.get(player.method_5667());
        return session != null && (session.state == HomelanderAbilityState.GROUND_WINDUP
                || session.state == HomelanderAbilityState.GROUND_WAVE
                || session.state == HomelanderAbilityState.CLAP_WINDUP
                || (session.state == HomelanderAbilityState.CLAP_WAVE
                && session.stateTicks < Math.max(0, CLAP_ANIMATION_TICKS
                - LaserConfig.current().clapWindupTicks)));
    }

    /**
     * Only ground pound states freeze movement; lockCaster also pins the caster on every one of
     * those ticks.
     */
    public static boolean blocksMovement(class_3222 player) {
        AbilitySession session = SESSIONS.get(player.method_5667());
        return session != null && (session.state == HomelanderAbilityState.GROUND_WINDUP
                || session.state == HomelanderAbilityState.GROUND_WAVE);
    }

    /**
     * The entry is removed before releaseGrab, so a nested clear for the same player during
     * release finds nothing and returns at once.
     */
    public static void clear(class_3222 player, boolean broadcast) {
        AbilitySession session = SESSIONS.remove(player.method_5667());
        if (session == null) return;
        releaseGrab(player, session, false);
        if (broadcast) {
            HomelanderNetworking.broadcastState(player, HomelanderAbilityState.IDLE, -1, ZERO_ANCHOR);
        }
    }

    /**
     * Each tick, a player's session is dropped with a broadcast if the power is no longer usable
     * or the player is in a different world from the one the session was created in. States
     * advance only on ticks SandevistanManager allows, so timers count those ticks rather than
     * server ticks.
     */
    private static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            AbilitySession session = SESSIONS.get(player.method_5667());
            if (session == null) continue;
            if (!canUse(player) || !session.worldKey.equals(player.method_51469().method_27983())) {
                clear(player, true);
                continue;
            }
            if (SandevistanManager.shouldAdvance(player)) {
                tickSession(player, session);
            }
        }
    }

    /**
     * Routes one tick by state. CANCELLING lasts exactly one tick before finish, and an IDLE entry
     * is only checked for removal.
     */
    private static void tickSession(class_1309 owner, AbilitySession session) {
        switch (session.state) {
            case GRAB_HELD -> {
                if (owner instanceof class_3222 player) {
                    tickGrab(player, session);
                } else {
                    finish(owner, session);
                }
            }
            case GROUND_WINDUP -> tickGroundWindup(owner, session);
            case GROUND_WAVE -> tickGroundWave(owner, session);
            case CLAP_WINDUP -> tickClapWindup(owner, session);
            case CLAP_WAVE -> tickClapWave(owner, session);
            case CANCELLING -> finish(owner, session);
            default -> removeIfEmpty(owner.method_5667(), session);
        }
    }

    /** Grabs the living entity the player is looking at. */
    private static void beginGrab(class_3222 player, AbilitySession session) {
        // A miss leaves the session IDLE with no slot pending, so the next server tick removes it
        // through tickSession's default branch.
        class_1309 target = raycastTarget(player, LaserConfig.current().grabRange);
        beginGrabTarget(player, session, target);
    }

    /** Grabs a target touched in flight if no other ability is active. */
    public static boolean tryFlightContactGrab(class_3222 player, class_1309 target) {
        if (player == null || target == null || !canUse(player) || !validGrabTarget(player, target)) {
            return false;
        }
        AbilitySession session = session(player);
        if (session.state != HomelanderAbilityState.IDLE) {
            return false;
        }
        return beginGrabTarget(player, session, target);
    }

    /** Claims the target and enters the held-grab state. */
    private static boolean beginGrabTarget(class_3222 player, AbilitySession session, class_1309 target) {
        // A failed validity check or claim leaves the session untouched. The claim is given a
        // callback that clears this player's session with a broadcast.
        if (target == null || !validGrabTarget(player, target)) {
            return false;
        }
        if (!GrabOwnershipManager.claim(
                player, target, HomelanderAbilityManager.class, () -> clear(player, true))) {
            return false;
        }
        session.state = HomelanderAbilityState.GRAB_HELD;
        session.activeSlot = 2;
        session.targetUuid = target.method_5667();
        session.targetId = target.method_5628();
        session.heldTarget = target;
        // The gravity flag is saved here because tickGrab forces no-gravity every tick, and
        // restoreGrabbedTarget puts this value back on release.
        session.targetHadNoGravity = target.method_5740();
        session.stateTicks = 0;
        class_243 anchor = grabAnchor(player, target);
        session.lastAnchor = anchor;
        VanillaAbilitySoundscape.grabAcquire(player.method_51469(),
                anchor,
                target.method_5829().method_1005());
        HomelanderNetworking.broadcastState(player, session.state, target.method_5628(), anchor);
        return true;
    }

    /**
     * Runs each tick while holding. The grab ends if the target cannot be resolved, is in another
     * world or fails validation; otherwise the target is pinned below the anchor.
     */
    private static void tickGrab(class_3222 player, AbilitySession session) {
        class_1309 target = resolveTarget(player, session);
        if (target == null || target.method_37908() != player.method_37908()
                || !validGrabTarget(player, target)) {
            releaseGrab(player, session, false);
            finish(player, session);
            return;
        }
        LaserConfig config = LaserConfig.current();
        class_243 throat = grabAnchor(player, target);
        double fraction = config.grabThroatHeightFraction;
        // A player whose eye height is under one block above the feet uses a fixed 0.5 fraction
        // instead of the configured one.
        if (player.method_23320() - player.method_23318() < 1.0) {
            fraction = 0.5;
        }
        // The target hangs this far below the anchor; a 1.8-tall target with fraction 0.5 drops
        // 0.9.
        double dropDist = target.method_17682() * fraction;
        class_243 desired = throat.method_1023(0.0, dropDist, 0.0);
        // Check block collisions for the target's full box at the desired spot.
        class_238 targetBox = target.method_18377(target.method_18376()).method_30757(desired);
        double maxY = desired.field_1351;
        for (class_265 shape : player.method_51469().method_20812(target, targetBox)) {
            if (shape.method_1110()) {
                continue;
            }
            double shapeMax = shape.method_1105(class_2350.class_2351.field_11052);
            // Only step up onto ledges at most 1.25 blocks above the desired spot.
            if (shapeMax > maxY && shapeMax <= desired.field_1351 + 1.25) {
                maxY = shapeMax;
            }
        }
        if (maxY > desired.field_1351) {
            desired = new class_243(desired.field_1352, maxY, desired.field_1350);
            // The anchor moves up by the same amount, so the gap between anchor and target stays
            // dropDist.
            throat = desired.method_1031(0.0, dropDist, 0.0);
        }
        // Gravity is turned off and fall distance reset each tick, so a held target neither falls
        // nor builds up fall damage.
        target.method_5875(true);
        target.field_6017 = 0.0F;
        GrabOwnershipManager.moveHeldTarget(player, target, desired);
        target.method_18799(class_243.field_1353);
        // Only non-players are turned to face the holder; players keep their own rotation.
        if (!(target instanceof class_3222)) {
            faceCaster(target, player);
        }
        target.field_6037 = true;
        CopiedStrengthAbilityMechanics.syncHeldPosition(player, target, desired);
        session.lastAnchor = throat;

        // A hold sound plays every 20 ticks, skipping tick 0.
        if (session.stateTicks > 0 && session.stateTicks % 20 == 0) {
            VanillaAbilitySoundscape.grabHoldPulse(player.method_51469(),
                    target.method_5829().method_1005());
        }
        // stateTicks is read before it increments, so state is broadcast on ticks 0, 2, 4 and so
        // on, halving the network traffic.
        if ((session.stateTicks++ & 1) == 0) {
            HomelanderNetworking.broadcastState(player, session.state, target.method_5628(), throat);
        }
    }

    /** Starts the windup pose before the wave is released. */
    private static void beginWindup(class_1309 player, AbilitySession session,
                                    HomelanderAbilityState state, int slot) {
        session.state = state;
        session.activeSlot = slot;
        session.stateTicks = 0;
        // For ground pound, the lock position must be recorded before lockCaster uses it, and
        // groundLayerY must be set before captureCasterSupportBlocks reads it.
        if (state == HomelanderAbilityState.GROUND_WINDUP) {
            session.lockedPosition = player.method_19538();
        }
        if (state == HomelanderAbilityState.GROUND_WINDUP) {
            session.groundLayerY = findGroundLayerY(player);
            captureCasterSupportBlocks(player, session.groundLayerY, session.protectedGroundBlocks);
        }
        if (state == HomelanderAbilityState.GROUND_WINDUP) {
            lockCaster(player, session.lockedPosition);
        }
        if (state == HomelanderAbilityState.GROUND_WINDUP) {
            VanillaAbilitySoundscape.groundPoundWindup((class_3218) player.method_37908(), player.method_19538());
        } else if (state == HomelanderAbilityState.CLAP_WINDUP) {
            // The clap sound plays at 0.7 of the caster's height, roughly chest level.
            VanillaAbilitySoundscape.clapWindup((class_3218) player.method_37908(),
                    player.method_19538().method_1031(0.0, player.method_17682() * 0.7, 0.0));
        }
        HomelanderNetworking.broadcastState(player, state, -1, player.method_19538());
    }

    /**
     * The caster is re-pinned on every windup tick.
     */
    private static void tickGroundWindup(class_1309 player, AbilitySession session) {
        lockCaster(player, session.lockedPosition);
        int windupTicks = LaserConfig.current().groundPoundWindupTicks;
        session.stateTicks++;
        // The accent plays two ticks before release; with 10 windup ticks it plays on tick 8, and
        // with 1 or 2 ticks it plays on tick 1.
        if (session.stateTicks == Math.max(1, windupTicks - 2)) {
            VanillaAbilitySoundscape.groundPoundAccent((class_3218) player.method_37908(),
                    player.method_19538());
        }
        if (session.stateTicks < windupTicks) return;
        LaserConfig config = LaserConfig.current();
        session.state = HomelanderAbilityState.GROUND_WAVE;
        session.stateTicks = 0;
        session.previousDistance = 0.0;
        // The wave centres on the locked position, and previousDistance, hitEntities and
        // processedBlocks are reset so each pound hits everything afresh.
        session.origin = player.method_19538();
        session.hitEntities.clear();
        session.processedBlocks.clear();
        class_3218 world = (class_3218) player.method_37908();
        world.method_43128(null, session.origin.field_1352, session.origin.field_1351, session.origin.field_1350,
                class_3417.field_15152, class_3419.field_15248, 1.25F, 0.72F);
        if (player instanceof class_3222 serverPlayer) {
            ScreenShakeNetworking.send(serverPlayer, 0.9F, 10);
        }
        ScreenShakeNetworking.broadcast(world, session.origin, 32.0, 0.9F, 10, null);
        HomelanderNetworking.broadcastState(player, session.state, -1, session.origin);
        // Players broadcast through the world overload and mobs through the entity overload. One
        // random long goes out as the seed for the client wave.
        if (player instanceof class_3222) {
            HomelanderNetworking.broadcastGroundWave(world, session.origin, config.groundPoundRadius,
                    config.groundPoundSpeed, world.field_9229.method_43055());
        } else {
            HomelanderNetworking.broadcastGroundWave(player, session.origin, config.groundPoundRadius,
                    config.groundPoundSpeed, world.field_9229.method_43055());
        }
    }

    /**
     * Each tick the ring grows from previousDistance to nextDistance, capped at groundPoundRadius.
     * The search box pads the ring by 1.5 blocks horizontally and reaches 5 blocks above and below
     * the origin.
     */
    private static void tickGroundWave(class_1309 player, AbilitySession session) {
        lockCaster(player, session.lockedPosition);
        LaserConfig config = LaserConfig.current();
        double nextDistance = Math.min(config.groundPoundRadius,
                session.previousDistance + config.groundPoundSpeed);
        class_3218 world = (class_3218) player.method_37908();
        class_238 area = new class_238(session.origin, session.origin)
                .method_1009(nextDistance + 1.5, 5.0, nextDistance + 1.5);
        for (class_1309 target : world.method_8390(class_1309.class, area,
                living -> living.method_5805() && !living.method_7325() && living != player)) {
            if (session.hitEntities.contains(target.method_5667())) continue;
            double dx = target.method_23317() - session.origin.field_1352;
            double dz = target.method_23321() - session.origin.field_1350;
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Horizontal distance is widened by half the target's width on both sides. With prev
            // 3.0, next 4.5 and width 0.6, a target at 4.7 passes because 4.7 is at most 4.8. The
            // target must also be visible from 0.35 above the origin.
            if (distance > nextDistance + target.method_17681() * 0.5
                    || distance + target.method_17681() * 0.5 < session.previousDistance
                    || !exposed(world, session.origin.method_1031(0.0, 0.35, 0.0), target)) {
                continue;
            }
            session.hitEntities.add(target.method_5667());
            target.method_5643(ModDamageTypes.source(
                    world, ModDamageTypes.HOMELANDER_GROUND_POUND, player),
                    (float) config.groundPoundDamage);
            class_243 oldVelocity = target.method_18798();
            // Horizontal velocity is kept and vertical velocity is replaced by the configured
            // launch.
            target.method_18800(oldVelocity.field_1352, config.groundPoundEntityLaunch, oldVelocity.field_1350);
            target.field_6037 = true;
        }
        liftGroundBlocks(player, session.origin, session.groundLayerY, session.previousDistance, nextDistance,
                session.protectedGroundBlocks, session.processedBlocks,
                config.groundPoundBlockLift, config.groundPoundBlockBudgetPerTick);
        session.previousDistance = nextDistance;
        // The small tolerance lets the floating-point radius count as having reached
        // groundPoundRadius.
        if (nextDistance >= config.groundPoundRadius - 1.0E-4) {
            finish(player, session);
        }
    }

    /**
     * The clap windup uses the same accent timing as the ground pound but does not lock the
     * caster.
     */
    private static void tickClapWindup(class_1309 player, AbilitySession session) {
        int windupTicks = LaserConfig.current().clapWindupTicks;
        session.stateTicks++;
        if (session.stateTicks == Math.max(1, windupTicks - 2)) {
            VanillaAbilitySoundscape.clapAccent((class_3218) player.method_37908(),
                    player.method_19538().method_1031(0.0, player.method_17682() * 0.7, 0.0));
        }
        if (session.stateTicks < windupTicks) return;
        LaserConfig config = LaserConfig.current();
        session.state = HomelanderAbilityState.CLAP_WAVE;
        session.stateTicks = 0;
        session.previousDistance = 0.0;
        // With yaw 0 the forward vector is +Z, and with yaw 90 it is -X. The origin sits at 0.72
        // of the caster's height and 0.75 blocks ahead.
        double yaw = Math.toRadians(player.method_36454());
        class_243 forward = new class_243(-Math.sin(yaw), 0.0, Math.cos(yaw));
        session.origin = player.method_19538().method_1031(0.0, player.method_17682() * 0.72, 0.0)
                .method_1019(forward.method_1021(0.75));
        // Forward crossed with up gives a sideways unit normal; for forward +Z it is (-1, 0, 0).
        // The wave therefore spreads in the vertical plane that holds the look direction.
        session.direction = forward.method_1036(new class_243(0.0, 1.0, 0.0)).method_1029();
        // Knockback is aimed away from the caster's box centre, not from the wave origin.
        session.pushOrigin = player.method_5829().method_1005();
        session.hitEntities.clear();
        class_3218 world = (class_3218) player.method_37908();
        world.method_43128(null, session.origin.field_1352, session.origin.field_1351, session.origin.field_1350,
                class_3417.field_38830, class_3419.field_15248, 1.15F, 1.3F);
        if (player instanceof class_3222 serverPlayer) {
            ScreenShakeNetworking.send(serverPlayer, 0.75F, 8);
        }
        ScreenShakeNetworking.broadcast(world, session.origin, 32.0, 0.75F, 8, null);
        HomelanderNetworking.broadcastState(player, session.state, -1, session.origin);
        if (player instanceof class_3222) {
            HomelanderNetworking.broadcastClapWave(world, session.origin, session.direction,
                    config.clapRange, config.clapSpeed, config.clapRadius, world.field_9229.method_43055());
        } else {
            HomelanderNetworking.broadcastClapWave(player, session.origin, session.direction,
                    config.clapRange, config.clapSpeed, config.clapRadius, world.field_9229.method_43055());
        }
    }

    /**
     * The cubic search box is padded by radius and thickness, and the exact test is
     * intersectsExpandingClap plus a visibility check from the origin.
     */
    private static void tickClapWave(class_1309 player, AbilitySession session) {
        LaserConfig config = LaserConfig.current();
        double nextDistance = Math.min(config.clapRange, session.previousDistance + config.clapSpeed);
        class_238 area = new class_238(session.origin, session.origin)
                .method_1014(nextDistance + config.clapRadius + config.clapThickness);
        class_3218 world = (class_3218) player.method_37908();
        for (class_1309 target : world.method_8390(class_1309.class, area,
                living -> living.method_5805() && !living.method_7325() && living != player)) {
            if (session.hitEntities.contains(target.method_5667())
                    || !intersectsExpandingClap(target, session.origin, session.direction,
                    session.previousDistance, nextDistance, config.clapRadius, config.clapThickness)
                    || !exposed(world, session.origin, target)) {
                continue;
            }
            session.hitEntities.add(target.method_5667());
            double hitDistance = ClapWaveMechanics.radialDistance(session.origin, session.direction,
                    target.method_5829().method_1005());
            // Damage comes from ClapWaveMechanics, using base damage, the target's distance within
            // the plane and the range.
            target.method_5643(ModDamageTypes.source(world, ModDamageTypes.HOMELANDER_CLAP, player),
                    ClapWaveMechanics.damage(config.clapDamage, hitDistance, config.clapRange));
            class_243 away = target.method_5829().method_1005().method_1020(session.pushOrigin);
            // A target sitting almost exactly on pushOrigin is pushed straight up instead of along
            // an undefined direction.
            if (away.method_1027() < 1.0E-5) away = new class_243(0.0, 1.0, 0.0);
            // The whole unit vector is scaled by clapPushHorizontal, and clapPushVertical is then
            // added to Y; the result is added to existing velocity.
            away = away.method_1029().method_1021(config.clapPushHorizontal);
            target.method_5762(away.field_1352, away.field_1351 + config.clapPushVertical, away.field_1350);
            target.field_6037 = true;
        }
        session.previousDistance = nextDistance;
        session.stateTicks++;
        if (nextDistance >= config.clapRange - 1.0E-4) {
            finish(player, session);
        }
    }

    /**
     * Tests whether the target lies within the clap's plane slab and inside the
     * ring the wave swept between the previous and next distance.
     */
    public static boolean intersectsExpandingClap(class_1309 target, class_243 origin, class_243 planeNormal,
                                                   double previous, double next,
                                                   double horizontalRadius, double thickness) {
        class_243 center = target.method_5829().method_1005();
        class_243 offset = center.method_1020(origin);
        double planeDistance = Math.abs(offset.method_1026(planeNormal));
        double entityWidth = target.method_17681() * 0.5;
        if (planeDistance > horizontalRadius + entityWidth) return false;
        class_243 radial = offset.method_1020(planeNormal.method_1021(offset.method_1026(planeNormal)));
        double targetMargin = Math.max(target.method_17681(), target.method_17682() * 0.25) * 0.5;
        double radialDistance = radial.method_1033();
        return radialDistance <= next + targetMargin + thickness
                && radialDistance >= Math.max(0.0, previous - targetMargin - thickness);
    }

    /**
     * Lifts nothing when SafeModeManager refuses block changes. Columns whose centres lie in the
     * band widened 0.55 each side get their surface block at groundLayerY lifted, with
     * blockBudgetPerTick capping lifts per call; processedBlocks keeps each block to a single lift
     * per wave.
     */
    public static void liftGroundBlocks(class_1309 player, class_243 origin, int groundLayerY,
                                        double previousRadius, double nextRadius,
                                        Set<Long> protectedGroundBlocks, Set<Long> processedBlocks,
                                        double blockLift, int blockBudgetPerTick) {
        if (!SafeModeManager.canModifyBlocks(player)) return;
        class_3218 world = (class_3218) player.method_37908();
        // The scan square half-width is ceil(next + 0.75); next 4.5 gives 6, so 13 by 13 columns.
        int radius = class_3532.method_15384(nextRadius + 0.75);
        int centerX = class_3532.method_15357(origin.field_1352);
        int centerZ = class_3532.method_15357(origin.field_1350);
        int lifted = 0;
        for (int x = centerX - radius; x <= centerX + radius
                && lifted < blockBudgetPerTick; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius
                    && lifted < blockBudgetPerTick; z++) {
                double dx = x + 0.5 - origin.field_1352;
                double dz = z + 0.5 - origin.field_1350;
                double distance = Math.sqrt(dx * dx + dz * dz);
                if (distance > nextRadius + 0.55 || distance < Math.max(0.0, previousRadius - 0.55)) {
                    continue;
                }
                class_2338 surface = findSurfaceAtLayer(world, player, x, z, groundLayerY);
                if (surface == null || protectedGroundBlocks.contains(surface.method_10063()) || !processedBlocks.add(surface.method_10063())) {
                    continue;
                }
                class_2680 state = world.method_8320(surface);
                // The surface block is turned into a falling-block entity, which is then launched
                // straight up at blockLift.
                class_1540 falling = class_1540.method_40005(world, surface, state);
                // Lifted blocks deal no damage and never drop as items.
                falling.field_7193 = false;
                falling.method_6965(0.0F, 0);
                falling.method_18800(0.0, blockLift, 0.0);
                falling.field_6037 = true;
                lifted++;
            }
        }
    }

    /**
     * Only the block at the layer captured during windup is considered, so ground at other heights
     * is never lifted. It is refused if it is air or holds fluid, carries the tested tag, has a
     * block entity, is unbreakable (negative hardness), is blocked by safe mode, lies outside the
     * world border or has no collision shape.
     */
    private static class_2338 findSurfaceAtLayer(class_3218 world, class_1309 player,
                                               int x, int z, int layerY) {
        class_2338 pos = new class_2338(x, layerY, z);
        class_2680 state = world.method_8320(pos);
        class_265 collision = state.method_26220(world, pos);
        if (state.method_26215() || !state.method_26227().method_15769() || state.method_26164(class_3481.field_15503)
                || world.method_8321(pos) != null || state.method_26214(world, pos) < 0.0F
                || !SafeModeManager.canModifyBlocks(player)
                || !world.method_8621().method_11952(pos)
                || collision.method_1110()) {
            return null;
        }
        class_2338 abovePos = pos.method_10084();
        class_265 above = world.method_8320(abovePos).method_26220(world, abovePos);
        // The block above must have an empty collision shape, so only an exposed top surface
        // lifts.
        if (!above.method_1110()) return null;
        return pos.method_10062();
    }

    /** Protects the blocks under the caster's footprint from being lifted. */
    public static void captureCasterSupportBlocks(class_1309 player, int groundLayerY, Set<Long> protectedGroundBlocks) {
        protectedGroundBlocks.clear();
        class_238 footprint = player.method_5829();
        int minX = class_3532.method_15357(footprint.field_1323 + 1.0E-4);
        int maxX = class_3532.method_15357(footprint.field_1320 - 1.0E-4);
        int minZ = class_3532.method_15357(footprint.field_1321 + 1.0E-4);
        int maxZ = class_3532.method_15357(footprint.field_1324 - 1.0E-4);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                protectedGroundBlocks.add(new class_2338(x, groundLayerY, z).method_10063());
            }
        }
    }

    /** Casts a short ray down from the feet to find the block layer the caster stands on. */
    public static int findGroundLayerY(class_1309 player) {
        class_243 start = player.method_19538().method_1031(0.0, 0.2, 0.0);
        class_243 end = start.method_1031(0.0, -5.2, 0.0);
        class_3218 world = (class_3218) player.method_37908();
        class_3965 hit = world.method_17742(new class_3959(
                start, end, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, player));
        return hit.method_17783() == class_239.class_240.field_1332
                ? hit.method_17777().method_10264()
                : class_3532.method_15357(player.method_23318()) - 1;
    }

    /**
     * Only players are teleported back to the locked point; a mob just has its velocity zeroed.
     * Both have motion flags and fall distance cleared each call.
     */
    public static void lockCaster(class_1309 player, class_243 locked) {
        if (player instanceof class_3222 serverPlayer) {
            serverPlayer.method_5859(locked.field_1352, locked.field_1351, locked.field_1350);
        }
        player.method_18799(class_243.field_1353);
        player.field_6037 = true;
        player.method_5728(false);
        player.method_5660(false);
        player.method_6075();
        player.field_6017 = 0.0F;
    }

    private static class_1309 raycastTarget(class_3222 player, double range) {
        return CopiedStrengthAbilityMechanics.raycastTarget(player, range);
    }

    private static boolean validGrabTarget(class_3222 player, class_1309 target) {
        return CopiedStrengthAbilityMechanics.validTarget(player, target);
    }

    private static class_243 grabAnchor(class_3222 player, class_1309 target) {
        return CopiedStrengthAbilityMechanics.grabAnchor(player, target);
    }

    /**
     * 57.2957763671875 is degrees per radian. Yaw is atan2(dz, dx) in degrees minus 90, so a
     * caster due +X gives yaw -90, which faces +X under the forward formula used for the clap.
     * Body and head yaw are set to match.
     */
    public static void faceCaster(class_1309 target, class_1309 player) {
        class_243 delta = player.method_33571().method_1020(target.method_33571());
        float yaw = (float) (class_3532.method_15349(delta.field_1350, delta.field_1352) * 57.2957763671875) - 90.0F;
        float pitch = (float) -(class_3532.method_15349(delta.field_1351,
                Math.sqrt(delta.field_1352 * delta.field_1352 + delta.field_1350 * delta.field_1350)) * 57.2957763671875);
        target.method_36456(yaw);
        target.method_36457(pitch);
        target.method_5847(yaw);
        target.field_6283 = yaw;
    }

    /**
     * Casts from start to the target's box centre, ignoring fluids and the target itself. The path
     * counts as clear if nothing is hit or if the hit lies within 0.04 squared distance of the
     * end: a centre at distance 5 hit at 4.999 passes (24.99 + 0.04 ≥ 25), but a hit at 4.9 does
     * not.
     */
    public static boolean exposed(class_3218 world, class_243 start, class_1309 target) {
        class_243 end = target.method_5829().method_1005();
        class_3965 hit = world.method_17742(new class_3959(
                start, end, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, target));
        return hit.method_17783() == class_239.class_240.field_1333
                || start.method_1025(hit.method_17784()) + 0.04 >= start.method_1025(end);
    }

    /**
     * The cached entity is reused while its UUID matches and the claim is live. Otherwise the UUID
     * is looked up in the player's world and the cache is refreshed; the result is null when there
     * is no live claimed entity.
     */
    private static class_1309 resolveTarget(class_3222 player, AbilitySession session) {
        if (session.targetUuid == null) return null;
        if (session.heldTarget != null && session.targetUuid.equals(session.heldTarget.method_5667())
                && GrabOwnershipManager.isClaimTargetLive(player, session.heldTarget)) {
            return session.heldTarget;
        }
        class_1297 entity = player.method_51469().method_14190(session.targetUuid);
        if (entity instanceof class_1309 living && GrabOwnershipManager.isClaimTargetLive(player, living)) {
            session.heldTarget = living;
            return living;
        }
        return null;
    }

    /**
     * Every caller in this class passes preserveVelocity false, so a dropped target stops dead.
     */
    private static void releaseGrab(class_3222 player, AbilitySession session,
                                    boolean preserveVelocity) {
        GrabOwnershipManager.release(player, session.targetUuid);
        class_1309 target = resolveTarget(player, session);
        if (target != null) {
            VanillaAbilitySoundscape.grabDrop(player.method_51469(),
                    target.method_5829().method_1005());
            restoreGrabbedTarget(target, session);
            if (!preserveVelocity) {
                target.method_18799(class_243.field_1353);
                target.field_6037 = true;
            }
        }
        session.targetUuid = null;
        session.targetId = -1;
        session.heldTarget = null;
    }

    /**
     * Restores the target's own gravity flag and clears fall distance built up while held.
     */
    private static void restoreGrabbedTarget(class_1309 target, AbilitySession session) {
        target.method_5875(session.targetHadNoGravity);
        target.field_6017 = 0.0F;
    }

    /**
     * Mob sessions only forget their target fields. CANCELLING lasts until the next tickSession
     * call, which finishes it.
     */
    private static void cancel(class_1309 player, AbilitySession session) {
        if (player instanceof class_3222 serverPlayer) {
            releaseGrab(serverPlayer, session, false);
        } else {
            session.targetUuid = null;
            session.targetId = -1;
            session.heldTarget = null;
        }
        session.state = HomelanderAbilityState.CANCELLING;
        session.activeSlot = 0;
        HomelanderNetworking.broadcastState(player, session.state, -1, ZERO_ANCHOR);
    }

    /**
     * Per-wave sets are cleared, but origin, direction and the other vectors are kept until the
     * next start overwrites them.
     */
    private static void finish(class_1309 player, AbilitySession session) {
        session.state = HomelanderAbilityState.IDLE;
        session.activeSlot = 0;
        session.stateTicks = 0;
        session.hitEntities.clear();
        session.processedBlocks.clear();
        session.protectedGroundBlocks.clear();
        HomelanderNetworking.broadcastState(player, session.state, -1, ZERO_ANCHOR);
        removeIfEmpty(player.method_5667(), session);
    }

    /**
     * Mobs skip the silence check, which applies only to players.
     */
    private static boolean canUse(class_1309 player) {
        return player != null && player.method_5805()
                && HeatVisionAccess.hasLaserVision(player)
                && (!(player instanceof class_3222 serverPlayer)
                || !PowerSilenceManager.isSilenced(serverPlayer));
    }

    /**
     * The world key is captured only when the entry is created; the server tick clears a player's
     * session once that player is in a different world.
     */
    private static AbilitySession session(class_1309 player) {
        return SESSIONS.computeIfAbsent(player.method_5667(),
                ignored -> new AbilitySession(((class_3218) player.method_37908()).method_27983()));
    }

    /**
     * The two-argument remove only drops the entry if it still maps to this instance.
     */
    private static void removeIfEmpty(UUID playerUuid, AbilitySession session) {
        if (session.state == HomelanderAbilityState.IDLE && session.awaitingRelease.isEmpty()) {
            SESSIONS.remove(playerUuid, session);
        }
    }

    /**
     * awaitingRelease holds key slots that have acted and not yet come up. hitEntities and
     * processedBlocks record what the current wave has touched, with blocks as packed longs.
     * activeSlot 0 means no ability and targetId -1 means no target; direction holds the clap
     * plane normal; groundLayerY and lockedPosition are set only for ground pound.
     */
    private static final class AbilitySession {
        private HomelanderAbilityState state = HomelanderAbilityState.IDLE;
        private final Set<Integer> awaitingRelease = new HashSet<>();
        private final Set<UUID> hitEntities = new HashSet<>();
        private final Set<Long> processedBlocks = new HashSet<>();
        private final Set<Long> protectedGroundBlocks = new HashSet<>();
        private final class_5321<class_1937> worldKey;
        private int activeSlot;
        private int stateTicks;
        private UUID targetUuid;
        private class_1309 heldTarget;
        private int targetId = -1;
        private boolean targetHadNoGravity;
        private double previousDistance;
        private class_243 origin = class_243.field_1353;
        private class_243 direction = new class_243(0.0, 0.0, 1.0);
        private class_243 pushOrigin = class_243.field_1353;
        private class_243 lastAnchor = class_243.field_1353;
        private class_243 lockedPosition = class_243.field_1353;
        private int groundLayerY;
        private boolean mobSession;

        private AbilitySession(class_5321<class_1937> worldKey) {
            this.worldKey = worldKey;
        }
    }
}
