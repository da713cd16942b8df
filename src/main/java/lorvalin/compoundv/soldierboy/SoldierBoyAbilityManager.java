/*
 * Runs a per-entity state machine for three physical abilities: grabbing and holding a living
 * target, a ground pound that sends an expanding ring along the ground, and a clap that sends a
 * directional wave. Server players drive it through press and releaseKey, and the END_SERVER_TICK
 * handler advances their sessions. Mobs drive it through canStart, start and tick(PowerCaster),
 * which their own caller must invoke each tick. Both kinds share the static SESSIONS map keyed by
 * entity UUID. A session moves from IDLE through a windup state into a wave state, or into
 * GRAB_HELD, and finish returns it to IDLE. Each transition is broadcast through
 * SoldierBoyAbilityNetworking, and an entry is dropped once it is idle and no key is awaiting
 * release.
 */
package lorvalin.compoundv.soldierboy;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobResourceAccess;
import lorvalin.compoundv.power.mob.MobVSystemManager;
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
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * All state lives in the static SESSIONS map, so every entry point is static and the private
 * constructor keeps the class from being instantiated.
 */
public final class SoldierBoyAbilityManager {
    /**
     * A new ability starts only from IDLE. The code sets GRAB_HELD only for players, and
     * CANCELLING lasts until the next tickSession call, which finishes it.
     */
    public enum State { IDLE, GRAB_HELD, GROUND_WINDUP, GROUND_WAVE, CLAP_WINDUP, CLAP_WAVE, CANCELLING }
    /**
     * start turns GROUND_POUND into GROUND_WINDUP on slot 3 and CLAP into CLAP_WINDUP on slot 4,
     * matching the player key slots used in press.
     */
    public enum MobCast { GROUND_POUND, CLAP }

    /**
     * Players and mobs share this map. An entry stays while its state is not IDLE or while a slot
     * is still waiting for its key release.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * blocksAction reads this. With clapWindupTicks at 10, the wave blocks actions for its first
     * 20 ticks, so windup plus wave covers 30 ticks; a windup of 30 or more leaves the wave
     * unblocked.
     */
    private static final int CLAP_ANIMATION_TICKS = 30;

    private SoldierBoyAbilityManager() {}

    /**
     * Must be called once at startup. It hooks the per-tick driver, drops sessions on disconnect
     * without a broadcast, and resets state when a player object is copied, as on respawn.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(SoldierBoyAbilityManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.field_14140, false));
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer, false);
            // The new player object gets the same empty IDLE broadcast that finish and cancel
            // send, so viewers stop showing any ability on it.
            SoldierBoyAbilityNetworking.broadcastState(newPlayer, State.IDLE, -1, class_243.field_1353);
        });
    }

    /**
     * A mob may start only if it is alive, has SOLDIER_BOY or BOMBSIGHT, SoldierBoyManager is not
     * active for it, and it has no session or an idle one. GROUND_POUND also needs method_24828 or
     * method_5799 to be true, while CLAP has no such condition.
     */
    public static boolean canStart(PowerCaster caster, MobCast cast) {
        if (caster == null || cast == null || !caster.alive()
                || physicalPower(caster) == null || SoldierBoyManager.isActive(caster)) return false;
        Session session = SESSIONS.get(caster.entity().method_5667());
        return (session == null || session.state == State.IDLE) && (cast != MobCast.GROUND_POUND
                || caster.entity().method_24828() || caster.entity().method_5799());
    }

    /**
     * The resource is charged before any state change, so a failed tryConsume leaves the mob
     * untouched. The cast of the entity to class_1308 is a precondition: any other entity type
     * throws ClassCastException.
     */
    public static boolean start(PowerCaster caster, MobCast cast) {
        if (!canStart(caster, cast)) return false;
        SoldierBoyConfig config = SoldierBoyConfig.current();
        double rawCost = cast == MobCast.GROUND_POUND
                ? config.groundPoundEnergyCost : config.clapEnergyCost;
        class_1308 mob = (class_1308) caster.entity();
        // The raw config cost passes through MobVSystemManager before consumption, so the mob may
        // pay a different amount than a player does.
        double cost = MobVSystemManager.adjustResourceCost(mob, rawCost);
        Power resourcePower = physicalPower(caster);
        if (resourcePower == null || !MobResourceAccess.tryConsume(mob, resourcePower, cost)) return false;
        Session session = session(caster.entity());
        // This flag lets tick(PowerCaster) and isActive tell mob sessions from player sessions.
        // finish sets it back to false.
        session.mobSession = true;
        beginWindup(caster.entity(), session,
                cast == MobCast.GROUND_POUND ? State.GROUND_WINDUP : State.CLAP_WINDUP,
                cast == MobCast.GROUND_POUND ? 3 : 4);
        // beginWindup always sets a windup state, so this path returns true once the cost has been
        // paid.
        return session.state != State.IDLE;
    }

    /**
     * Advances only sessions marked mobSession, since player sessions are advanced by the server
     * tick. If the mob can no longer use the power, the session is aborted, which broadcasts
     * CANCELLING and then IDLE. The return value says whether an ability is still running.
     */
    public static boolean tick(PowerCaster caster) {
        if (caster == null) return false;
        Session session = SESSIONS.get(caster.uuid());
        if (session == null || !session.mobSession) return false;
        if (!canUse(caster.entity())) { stop(caster, true); return false; }
        tickSession(caster.entity(), session);
        return session.state != State.IDLE;
    }

    public static boolean isActive(PowerCaster caster) {
        Session session = caster == null ? null : SESSIONS.get(caster.uuid());
        return session != null && session.mobSession && session.state != State.IDLE;
    }

    /**
     * With aborted set, cancel runs first: it releases a player's grab and broadcasts CANCELLING.
     * finish then resets the session and removes it unless a key is still awaited.
     */
    public static void stop(PowerCaster caster, boolean aborted) {
        if (caster == null) return;
        Session session = SESSIONS.get(caster.uuid());
        if (session == null) return;
        if (aborted) cancel(caster.entity(), session);
        finish(caster.entity(), session);
    }

    /**
     * Handles presses in priority order: GrabbedBlockManager first, then held-key suppression,
     * then dropping a grab, then cancelling a running ability, then SoldierBoyManager's cancel of
     * another ability, and finally starting the ability for slots 2 to 4. Slots outside 1 to 4 are
     * ignored.
     */
    public static void press(class_3222 player, int slot) {
        if (slot < 1 || slot > 4 || !canUse(player)) return;
        // When GrabbedBlockManager reports that it handled the press, this manager creates no
        // session.
        if (GrabbedBlockManager.handleAbilityPress(player, slot, 2)) return;
        // The session is created here on first use and records the world key of the player's
        // current world, which the server tick later compares against.
        Session session = session(player);
        // A slot goes into awaitingRelease whenever a press is consumed without starting
        // something, so holding the key down cannot retrigger until releaseKey removes it.
        if (session.awaitingRelease.contains(slot)) return;
        // Pressing the grab slot again while holding drops the target in place rather than
        // throwing it, and that slot must be released before it works again.
        if (slot == 2 && session.state == State.GRAB_HELD) {
            releaseGrab(player, session, false);
            session.awaitingRelease.add(slot);
            finish(player, session);
            return;
        }
        // Pressing the running ability's slot does nothing. Any other slot cancels the ability
        // without starting the new one, and that key must be released and pressed again.
        if (session.state != State.IDLE) {
            if (session.activeSlot == slot) return;
            cancel(player, session);
            session.awaitingRelease.add(slot);
            return;
        }
        // Slot 1 never starts anything here. The call only tidies an idle entry created by
        // session().
        if (slot == 1) { removeIfEmpty(player.method_5667(), session); return; }
        // If SoldierBoyManager cancels something else for this press, the press is used up and no
        // ability of this manager starts.
        if (SoldierBoyManager.cancelForOtherAbility(player)) {
            session.awaitingRelease.add(slot);
            removeIfEmpty(player.method_5667(), session);
            return;
        }
        switch (slot) {
            case 2 -> beginGrab(player, session);
            case 3 -> {
                // For players, the ground pound needs method_24828 to be true. Mobs in canStart
                // may also pass on method_5799.
                if (!player.method_24828()) {
                    session.awaitingRelease.add(slot);
                    removeIfEmpty(player.method_5667(), session);
                    return;
                }
                // Energy is spent before the windup. If spending fails, the press is consumed, so
                // the player must release the key before trying again.
                if (!SoldierBoyManager.spendAbilityEnergy(player,
                        SoldierBoyConfig.current().groundPoundEnergyCost)) {
                    session.awaitingRelease.add(slot);
                    removeIfEmpty(player.method_5667(), session);
                    return;
                }
                // The slot passed here becomes activeSlot, which the same-slot check above
                // compares against.
                beginWindup(player, session, State.GROUND_WINDUP, 3);
            }
            case 4 -> {
                if (!SoldierBoyManager.spendAbilityEnergy(player,
                        SoldierBoyConfig.current().clapEnergyCost)) {
                    session.awaitingRelease.add(slot);
                    removeIfEmpty(player.method_5667(), session);
                    return;
                }
                beginWindup(player, session, State.CLAP_WINDUP, 4);
            }
            default -> {}
        }
    }

    /**
     * Lets other handlers ask whether this manager absorbs a press. Unlike press, it does not
     * compare activeSlot, so any slot, the active one included, cancels a running ability. It
     * never creates a session.
     */
    public static boolean consumeExistingAbilityPress(class_3222 player, int slot) {
        Session session = SESSIONS.get(player.method_5667());
        if (session == null) return false;
        if (session.awaitingRelease.contains(slot)) return true;
        if (session.state != State.IDLE) {
            cancel(player, session);
            session.awaitingRelease.add(slot);
            return true;
        }
        return false;
    }

    /**
     * Clearing the awaited flag is the only way a suppressed slot becomes usable again. The entry
     * is then dropped if it is idle.
     */
    public static void releaseKey(class_3222 player, int slot) {
        Session session = SESSIONS.get(player.method_5667());
        if (session == null) return;
        session.awaitingRelease.remove(slot);
        removeIfEmpty(player.method_5667(), session);
    }

    /**
     * Works only while a target is held. The target is resolved before the claim is released, the
     * throw passes the gravity flag stored at grab time, and the target fields are cleared even
     * when the target could not be resolved.
     */
    public static boolean throwGrabbed(class_3222 player) {
        Session session = SESSIONS.get(player.method_5667());
        if (session == null || session.state != State.GRAB_HELD) return false;
        class_1309 target = resolveTarget(player, session);
        GrabOwnershipManager.release(player, session.targetUuid);
        if (target != null) {
            VanillaAbilitySoundscape.grabThrow(player.method_51469(), target.method_5829().method_1005());
            CopiedStrengthAbilityMechanics.throwTarget(player, target, session.targetHadNoGravity);
        }
        session.targetUuid = null;
        session.targetId = -1;
        session.heldTarget = null;
        finish(player, session);
        return true;
    }

    /**
     * Compares only the stored UUID with the target's, without resolving the entity, so it answers
     * true even on ticks when the entity cannot be found.
     */
    public static boolean isGrabbedBy(class_3222 holder, class_1309 target) {
        Session session = SESSIONS.get(holder.method_5667());
        return session != null && session.state == State.GRAB_HELD && session.targetUuid != null
                && session.targetUuid.equals(target.method_5667());
    }

    /**
     * Because && binds tighter than ||, the tick limit applies only to CLAP_WAVE. Both ground
     * states and CLAP_WINDUP block for their whole length. With clapWindupTicks at 12, the wave
     * blocks while stateTicks is below 18.
     */
    public static boolean blocksAction(class_3222 player) {
        Session session = SESSIONS.get(player.method_5667());
        // During the clap wave, actions stay blocked until the clap animation has played out.
        return session != null && (session.state == State.GROUND_WINDUP
                || session.state == State.GROUND_WAVE
                || session.state == State.CLAP_WINDUP
                || session.state == State.CLAP_WAVE
                && session.stateTicks < Math.max(0, CLAP_ANIMATION_TICKS - LaserConfig.current().clapWindupTicks));
    }

    /**
     * Only the ground pound blocks movement, which matches the states in which lockCaster pins the
     * caster to lockedPosition.
     */
    public static boolean blocksMovement(class_3222 player) {
        Session session = SESSIONS.get(player.method_5667());
        return session != null && (session.state == State.GROUND_WINDUP || session.state == State.GROUND_WAVE);
    }

    /**
     * The entry is removed before the grab is released, so any pending awaitingRelease keys are
     * discarded too. It also serves as the callback passed to GrabOwnershipManager.claim for when
     * ownership is lost elsewhere.
     */
    public static void clear(class_3222 player, boolean broadcast) {
        Session session = SESSIONS.remove(player.method_5667());
        if (session == null) return;
        releaseGrab(player, session, false);
        if (broadcast) {
            SoldierBoyAbilityNetworking.broadcastState(player, State.IDLE, -1, class_243.field_1353);
        }
    }

    /**
     * Only online players are walked here; mob sessions rely on tick(PowerCaster). A session is
     * cleared with a broadcast when the player loses the power or is in a world other than the one
     * recorded at creation. On ticks where SandevistanManager.shouldAdvance is false, the session
     * stays frozen in place.
     */
    private static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            Session session = SESSIONS.get(player.method_5667());
            if (session == null) continue;
            if (!canUse(player) || !session.worldKey.equals(player.method_51469().method_27983())) {
                clear(player, true);
                continue;
            }
            if (!SandevistanManager.shouldAdvance(player)) continue;
            tickSession(player, session);
        }
    }

    /**
     * Dispatches one tick by state. A non-player in GRAB_HELD is finished at once because grab
     * handling needs a server player, and an IDLE session is only tidied.
     */
    private static void tickSession(class_1309 owner, Session session) {
        switch (session.state) {
            case GRAB_HELD -> {
                if (owner instanceof class_3222 player) tickGrab(player, session);
                else finish(owner, session);
            }
            case GROUND_WINDUP -> tickGroundWindup(owner, session);
            case GROUND_WAVE -> tickGroundWave(owner, session);
            case CLAP_WINDUP -> tickClapWindup(owner, session);
            case CLAP_WAVE -> tickClapWave(owner, session);
            case CANCELLING -> finish(owner, session);
            case IDLE -> removeIfEmpty(owner.method_5667(), session);
        }
    }

    /**
     * Raycasts for a target. On a miss it returns with the state still IDLE, and the overload
     * performs the ownership claim.
     */
    private static void beginGrab(class_3222 player, Session session) {
        class_1309 target = CopiedStrengthAbilityMechanics.raycastTarget(player);
        if (target == null) return;
        beginGrab(player, session, target, false);
    }

    /**
     * Used for grabbing by contact while flying. It claims ownership itself so it can fail before
     * touching the session, then tells the overload not to claim again. It returns true only when
     * the session actually ended up in GRAB_HELD.
     */
    public static boolean tryFlightContactGrab(class_3222 player, class_1309 target) {
        if (player == null || target == null
                || !canUse(player)
                || !CopiedStrengthAbilityMechanics.validTarget(player, target)) return false;
        Session session = session(player);
        if (session.state != State.IDLE) return false;
        // If another owner takes the target later, this callback clears the whole session and
        // broadcasts IDLE.
        if (!GrabOwnershipManager.claim(player, target, SoldierBoyAbilityManager.class,
                () -> clear(player, true))) return false;
        beginGrab(player, session, target, true);
        return session.state == State.GRAB_HELD;
    }

    /**
     * alreadyClaimed skips a second claim when the caller has already won ownership.
     */
    private static void beginGrab(class_3222 player, Session session,
                                  class_1309 target, boolean alreadyClaimed) {
        if (!alreadyClaimed && !GrabOwnershipManager.claim(player, target,
                SoldierBoyAbilityManager.class, () -> clear(player, true))) return;
        session.state = State.GRAB_HELD;
        session.activeSlot = 2;
        session.targetUuid = target.method_5667();
        session.targetId = target.method_5628();
        session.heldTarget = target;
        // The target's method_5740 value at grab time is stored so that restoreTarget or
        // throwTarget can give it back on release.
        session.targetHadNoGravity = target.method_5740();
        session.stateTicks = 0;
        session.lastAnchor = CopiedStrengthAbilityMechanics.grabAnchor(player, target);
        VanillaAbilitySoundscape.grabAcquire(player.method_51469(),
                session.lastAnchor, target.method_5829().method_1005());
        SoldierBoyAbilityNetworking.broadcastState(player, session.state, target.method_5628(),
                session.lastAnchor);
    }

    /**
     * Drops the grab when the target cannot be resolved, sits in a different world object, or
     * fails validTarget. Otherwise holdTarget moves the target each tick and returns the anchor
     * that is stored and broadcast.
     */
    private static void tickGrab(class_3222 player, Session session) {
        class_1309 target = resolveTarget(player, session);
        if (target == null || target.method_37908() != player.method_37908()
                || !CopiedStrengthAbilityMechanics.validTarget(player, target)) {
            releaseGrab(player, session, false);
            finish(player, session);
            return;
        }
        class_243 anchor = CopiedStrengthAbilityMechanics.holdTarget(player, target);
        session.lastAnchor = anchor;
        // The pulse skips count 0 and then plays every 20 ticks, at counts 20, 40 and so on.
        if (session.stateTicks > 0 && session.stateTicks % 20 == 0) {
            VanillaAbilitySoundscape.grabHoldPulse(player.method_51469(),
                    target.method_5829().method_1005());
        }
        // Sync the held state every other tick.
        if ((session.stateTicks++ & 1) == 0) {
            // stateTicks is post-incremented in the test, so the count rises every tick:
            // broadcasts go out at counts 0, 2, 4, while the pulse check above sees the count
            // before the increment.
            SoldierBoyAbilityNetworking.broadcastState(player, session.state,
                    target.method_5628(), anchor);
        }
    }

    /**
     * Takes any living entity despite the parameter name. For the ground pound it records the
     * locked position and ground layer and fills protectedGroundBlocks with the support blocks
     * that liftGroundBlocks later receives, before the first lock. The clap sound is placed at 0.7
     * of the entity's height.
     */
    private static void beginWindup(class_1309 player, Session session, State state, int slot) {
        session.state = state;
        session.activeSlot = slot;
        session.stateTicks = 0;
        if (state == State.GROUND_WINDUP) {
            session.lockedPosition = player.method_19538();
            session.groundLayerY = CopiedStrengthAbilityMechanics.findGroundLayerY(player);
            CopiedStrengthAbilityMechanics.captureSupportBlocks(
                    player, session.groundLayerY, session.protectedGroundBlocks);
            CopiedStrengthAbilityMechanics.lockCaster(player, session.lockedPosition);
        }
        if (state == State.GROUND_WINDUP) {
            VanillaAbilitySoundscape.groundPoundWindup((class_3218) player.method_37908(),
                    player.method_19538());
        } else {
            VanillaAbilitySoundscape.clapWindup((class_3218) player.method_37908(),
                    player.method_19538().method_1031(0.0, player.method_17682() * 0.7, 0.0));
        }
        SoldierBoyAbilityNetworking.broadcastState(player, state, -1, player.method_19538());
    }

    /**
     * stateTicks is incremented before the checks. With groundPoundWindupTicks at 10, the accent
     * plays at count 8 and the wave starts at count 10. Math.max keeps the accent at count 1 or
     * later for short windups, and a windup of 0 or less fires on the first call.
     */
    private static void tickGroundWindup(class_1309 player, Session session) {
        CopiedStrengthAbilityMechanics.lockCaster(player, session.lockedPosition);
        LaserConfig config = LaserConfig.current();
        int windupTicks = config.groundPoundWindupTicks;
        session.stateTicks++;
        if (session.stateTicks == Math.max(1, windupTicks - 2)) {
            VanillaAbilitySoundscape.groundPoundAccent((class_3218) player.method_37908(),
                    player.method_19538());
        }
        if (session.stateTicks < windupTicks) return;

        // Switching to the wave resets the band distance and clears both sets, so each entity is
        // hit at most once and each block is processed once per pound. The origin is the position
        // the caster is locked at.
        session.state = State.GROUND_WAVE;
        session.stateTicks = 0;
        session.previousDistance = 0;
        session.origin = player.method_19538();
        session.hitEntities.clear();
        session.processedBlocks.clear();
        class_3218 world = (class_3218) player.method_37908();
        world.method_43128(null, session.origin.field_1352, session.origin.field_1351,
                session.origin.field_1350, class_3417.field_15152,
                class_3419.field_15248, 1.25f, 0.72f);
        // A player caster gets a direct shake, and the broadcast then covers everyone within 32
        // blocks of the origin.
        if (player instanceof class_3222 shakenPlayer) {
            ScreenShakeNetworking.send(shakenPlayer, 0.9f, 10);
        }
        ScreenShakeNetworking.broadcast(world, session.origin, 32, 0.9f, 10, null);
        SoldierBoyAbilityNetworking.broadcastState(player, session.state, -1, session.origin);
        // Players use the world-wide broadcast overload and mobs use the entity one. Both receive
        // the same radius, speed and a fresh random long.
        if (player instanceof class_3222) {
            SoldierBoyAbilityNetworking.broadcastGroundWave(world, session.origin,
                    config.groundPoundRadius, config.groundPoundSpeed,
                    world.field_9229.method_43055());
        } else {
            SoldierBoyAbilityNetworking.broadcastGroundWave(player, session.origin,
                    config.groundPoundRadius, config.groundPoundSpeed,
                    world.field_9229.method_43055());
        }
    }

    /**
     * The ring's outer edge grows by groundPoundSpeed per tick, capped at groundPoundRadius. A
     * target is hit when its horizontal distance, widened by half its method_17681 width, overlaps
     * the band from previousDistance to next. With speed 2 and radius 8, the bands are 0 to 2, 2
     * to 4, 4 to 6 and 6 to 8, and the wave ends on the fourth tick.
     */
    private static void tickGroundWave(class_1309 player, Session session) {
        CopiedStrengthAbilityMechanics.lockCaster(player, session.lockedPosition);
        LaserConfig config = LaserConfig.current();
        double next = Math.min(config.groundPoundRadius,
                session.previousDistance + config.groundPoundSpeed);
        class_3218 world = (class_3218) player.method_37908();
        // The query box reaches next plus 1.5 horizontally and 5 vertically around the origin, so
        // the exact ring test below does the real filtering.
        class_238 area = new class_238(session.origin, session.origin)
                .method_1009(next + 1.5, 5.0, next + 1.5);
        for (class_1309 target : world.method_8390(class_1309.class, area,
                entity -> entity.method_5805() && !entity.method_7325() && entity != player)) {
            if (session.hitEntities.contains(target.method_5667())) continue;
            double dx = target.method_23317() - session.origin.field_1352;
            double dz = target.method_23321() - session.origin.field_1350;
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance > next + target.method_17681() * 0.5
                    || distance + target.method_17681() * 0.5 < session.previousDistance) continue;
            // The exposure check starts from 0.35 above the origin.
            if (!CopiedStrengthAbilityMechanics.exposed(world,
                    session.origin.method_1031(0.0, 0.35, 0.0), target)) continue;
            session.hitEntities.add(target.method_5667());
            target.method_5643(ModDamageTypes.source(world,
                            ModDamageTypes.HOMELANDER_GROUND_POUND, player),
                    (float) config.groundPoundDamage);
            class_243 velocity = target.method_18798();
            // Horizontal velocity is kept and the vertical component is replaced with
            // groundPoundEntityLaunch rather than added to it.
            target.method_18800(velocity.field_1352, config.groundPoundEntityLaunch,
                    velocity.field_1350);
            target.field_6037 = true;
        }
        // Blocks are lifted over the same band as the entity hits, skipping protectedGroundBlocks,
        // with processedBlocks carried between ticks.
        CopiedStrengthAbilityMechanics.liftGroundBlocks(player, session.origin,
                session.groundLayerY, session.previousDistance, next,
                session.protectedGroundBlocks, session.processedBlocks);
        session.previousDistance = next;
        // The 1.0e-4 tolerance stops rounding in the sum of speeds from adding an extra tick once
        // next reaches the radius.
        if (next >= config.groundPoundRadius - 1.0e-4) finish(player, session);
    }

    /**
     * Uses the same counting as the ground windup but never calls lockCaster, so the caster can
     * move during a clap windup.
     */
    private static void tickClapWindup(class_1309 player, Session session) {
        LaserConfig config = LaserConfig.current();
        int windupTicks = config.clapWindupTicks;
        session.stateTicks++;
        if (session.stateTicks == Math.max(1, windupTicks - 2)) {
            VanillaAbilitySoundscape.clapAccent((class_3218) player.method_37908(),
                    player.method_19538().method_1031(0.0, player.method_17682() * 0.7, 0.0));
        }
        if (session.stateTicks < windupTicks) return;

        session.state = State.CLAP_WAVE;
        session.stateTicks = 0;
        session.previousDistance = 0;
        // Forward, origin and direction are computed when the wave fires, not when the windup
        // starts, so turning during the windup changes where the clap goes.
        class_243 rawForward = CopiedStrengthAbilityMechanics.clapForward(player);
        session.origin = CopiedStrengthAbilityMechanics.clapOrigin(player, rawForward);
        session.direction = rawForward.method_1036(new class_243(0, 1, 0)).method_1029();
        // pushOrigin is taken from the caster rather than the wave origin, so knockback points
        // away from the caster's own position.
        session.pushOrigin = player.method_5829().method_1005();
        session.hitEntities.clear();
        class_3218 world = (class_3218) player.method_37908();
        world.method_43128(null, session.origin.field_1352, session.origin.field_1351,
                session.origin.field_1350, class_3417.field_38830, class_3419.field_15248, 1.15f, 1.3f);
        if (player instanceof class_3222 shakenPlayer) {
            ScreenShakeNetworking.send(shakenPlayer, 0.75f, 8);
        }
        ScreenShakeNetworking.broadcast(world, session.origin, 32, 0.75f, 8, null);
        SoldierBoyAbilityNetworking.broadcastState(player, session.state, -1, session.origin);
        if (player instanceof class_3222) {
            SoldierBoyAbilityNetworking.broadcastClapWave(world, session.origin,
                    session.direction, config.clapRange, config.clapSpeed,
                    config.clapRadius, world.field_9229.method_43055());
        } else {
            SoldierBoyAbilityNetworking.broadcastClapWave(player, session.origin,
                    session.direction, config.clapRange, config.clapSpeed,
                    config.clapRadius, world.field_9229.method_43055());
        }
    }

    /**
     * The front advances clapSpeed per tick up to clapRange; with a range of 12 and speed 3 the
     * wave lasts four ticks. A cube of next plus clapRadius plus clapThickness gathers candidates,
     * and intersectsExpandingClap decides the actual hits, with damage scaled by radial distance
     * through ClapWaveMechanics.damage.
     */
    private static void tickClapWave(class_1309 player, Session session) {
        LaserConfig config = LaserConfig.current();
        double next = Math.min(config.clapRange,
                session.previousDistance + config.clapSpeed);
        class_3218 world = (class_3218) player.method_37908();
        class_238 area = new class_238(session.origin, session.origin).method_1014(
                next + config.clapRadius + config.clapThickness);
        for (class_1309 target : world.method_8390(class_1309.class, area,
                entity -> entity.method_5805() && !entity.method_7325() && entity != player)) {
            if (session.hitEntities.contains(target.method_5667())) continue;
            if (!CopiedStrengthAbilityMechanics.intersectsExpandingClap(target,
                    session.origin, session.direction, session.previousDistance, next,
                    config.clapRadius, config.clapThickness)) continue;
            if (!CopiedStrengthAbilityMechanics.exposed(world, session.origin, target)) continue;
            session.hitEntities.add(target.method_5667());
            double distance = ClapWaveMechanics.radialDistance(session.origin,
                    session.direction, target.method_5829().method_1005());
            target.method_5643(ModDamageTypes.source(world, ModDamageTypes.HOMELANDER_CLAP, player),
                    ClapWaveMechanics.damage(config.clapDamage, distance, config.clapRange));
            class_243 away = target.method_5829().method_1005().method_1020(session.pushOrigin);
            // A target almost exactly at pushOrigin, with squared distance under 1.0e-5, is pushed
            // straight up so normalising never divides by zero.
            if (away.method_1027() < 1.0e-5) away = new class_243(0, 1, 0);
            // The whole away vector, vertical part included, is scaled by clapPushHorizontal, and
            // clapPushVertical is then added to its y.
            class_243 push = away.method_1029().method_1021(config.clapPushHorizontal);
            target.method_5762(push.field_1352, push.field_1351 + config.clapPushVertical, push.field_1350);
            target.field_6037 = true;
        }
        session.previousDistance = next;
        // stateTicks counts wave ticks here, and blocksAction compares it against the clap
        // animation length.
        session.stateTicks++;
        if (next >= config.clapRange - 1.0e-4) finish(player, session);
    }

    /**
     * Returns the cached entity while its UUID still matches and its claim is live. Otherwise it
     * looks the UUID up in the player's world and re-caches a live result, and it returns null
     * when neither works.
     */
    private static class_1309 resolveTarget(class_3222 player, Session session) {
        if (session.targetUuid == null) return null;
        if (session.heldTarget != null
                && session.targetUuid.equals(session.heldTarget.method_5667())
                && GrabOwnershipManager.isClaimTargetLive(player, session.heldTarget)) {
            return session.heldTarget;
        }
        class_1297 entity = player.method_51469().method_14190(session.targetUuid);
        if (entity instanceof class_1309 living
                && GrabOwnershipManager.isClaimTargetLive(player, living)) {
            session.heldTarget = living;
            return living;
        }
        return null;
    }

    /**
     * The claim is released before the target is resolved. If a target is found it gets the drop
     * sound and its stored gravity flag back. The target fields are cleared in every case.
     */
    private static void releaseGrab(class_3222 player, Session session,
                                    boolean preserveVelocity) {
        GrabOwnershipManager.release(player, session.targetUuid);
        class_1309 target = resolveTarget(player, session);
        if (target != null) {
            VanillaAbilitySoundscape.grabDrop(player.method_51469(),
                    target.method_5829().method_1005());
            CopiedStrengthAbilityMechanics.restoreTarget(target,
                    session.targetHadNoGravity, !preserveVelocity);
        }
        session.targetUuid = null;
        session.targetId = -1;
        session.heldTarget = null;
    }

    /**
     * Only players hold grabs, so a mob's target fields are simply cleared. The CANCELLING state
     * lasts until the next tickSession or a direct finish.
     */
    private static void cancel(class_1309 player, Session session) {
        if (player instanceof class_3222 serverPlayer) releaseGrab(serverPlayer, session, false);
        else {
            session.targetUuid = null;
            session.targetId = -1;
            session.heldTarget = null;
        }
        session.state = State.CANCELLING;
        session.activeSlot = 0;
        SoldierBoyAbilityNetworking.broadcastState(player, session.state, -1, class_243.field_1353);
    }

    /**
     * Resets everything except awaitingRelease, worldKey and the wave vectors, which the next wave
     * overwrites. The entry stays in the map while a key is still awaited.
     */
    private static void finish(class_1309 player, Session session) {
        session.state = State.IDLE;
        session.activeSlot = 0;
        session.mobSession = false;
        session.stateTicks = 0;
        session.hitEntities.clear();
        session.processedBlocks.clear();
        session.protectedGroundBlocks.clear();
        SoldierBoyAbilityNetworking.broadcastState(player, session.state, -1, class_243.field_1353);
        removeIfEmpty(player.method_5667(), session);
    }

    /**
     * Both powers count. The silence check applies only to server players, so mobs are never
     * treated as silenced.
     */
    private static boolean canUse(class_1309 player) {
        return player != null && player.method_5805()
                && (PowerAbilityAccess.has(player, ModPowers.SOLDIER_BOY)
                || PowerAbilityAccess.has(player, ModPowers.BOMBSIGHT))
                && (!(player instanceof class_3222 serverPlayer)
                || !PowerSilenceManager.isSilenced(serverPlayer));
    }

    /**
     * When a caster has both powers, SOLDIER_BOY is used as the resource power.
     */
    private static Power physicalPower(PowerCaster caster) {
        if (caster == null) return null;
        if (caster.has(ModPowers.SOLDIER_BOY)) return ModPowers.SOLDIER_BOY;
        return caster.has(ModPowers.BOMBSIGHT) ? ModPowers.BOMBSIGHT : null;
    }

    /**
     * The world key is captured only when the entry is created. A later world change is caught by
     * the server tick comparing against it.
     */
    private static Session session(class_1309 player) {
        return SESSIONS.computeIfAbsent(player.method_5667(),
                uuid -> new Session(((class_3218) player.method_37908()).method_27983()));
    }

    /**
     * The two-argument remove deletes only while this exact Session is mapped, so a stale object
     * cannot remove a newer entry for the same UUID.
     */
    private static void removeIfEmpty(UUID playerUuid, Session session) {
        if (session.state == State.IDLE && session.awaitingRelease.isEmpty()) {
            SESSIONS.remove(playerUuid, session);
        }
    }

    private static final class Session {
        private final class_5321<class_1937> worldKey;
        private State state = State.IDLE;
        /**
         * 0 when idle or cancelling, 2 while grabbing, 3 for the ground pound and 4 for the clap.
         */
        private int activeSlot;
        /**
         * Reset to 0 at every state change. Its meaning depends on the state: grab hold time,
         * windup progress or wave ticks.
         */
        private int stateTicks;
        /**
         * Holds slots whose press was consumed. They are ignored until releaseKey removes them.
         */
        private final Set<Integer> awaitingRelease = new HashSet<>();
        private UUID targetUuid;
        private class_1309 heldTarget;
        private int targetId = -1;
        private boolean targetHadNoGravity;
        private final Set<UUID> hitEntities = new HashSet<>();
        private final Set<Long> processedBlocks = new HashSet<>();
        private final Set<Long> protectedGroundBlocks = new HashSet<>();
        /**
         * Inner edge of the band processed on the next wave tick; it becomes next at the end of
         * each tick.
         */
        private double previousDistance;
        private class_243 origin = class_243.field_1353;
        /**
         * The (0,0,1) default is used only until the first clap wave computes a real direction.
         */
        private class_243 direction = new class_243(0, 0, 1);
        private class_243 pushOrigin = class_243.field_1353;
        private class_243 lastAnchor = class_243.field_1353;
        private class_243 lockedPosition = class_243.field_1353;
        private int groundLayerY;
        /**
         * Set only by start. It decides which tick driver advances the session.
         */
        private boolean mobSession;

        private Session(class_5321<class_1937> worldKey) {
            this.worldKey = worldKey;
        }
    }
}
