/*
 * Runs a per-player, server-side state machine for Stormfront's ability keys and its entity grab.
 * press() routes slots 2 to 4 to lightning hold, grab and weather through StormfrontManager, and
 * records keys that must be released before they act again. A grab starts by claiming the target
 * through GrabOwnershipManager. The END_SERVER_TICK handler then holds the target each advancing
 * tick until it is thrown, dropped, cancelled or lost. Sessions live in a static map keyed by
 * player UUID and are dropped once idle with no key awaiting release, and each state change is
 * sent to clients through StormfrontGrabNetworking.broadcastState.
 */
package lorvalin.compoundv.stormfront;

import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.sound.VanillaAbilitySoundscape;
import lorvalin.compoundv.speed.SandevistanManager;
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
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class StormfrontGrabManager {
    /**
     * IDLE has no grab and GRAB_HELD holds a target. CANCELLING lasts until the next advancing
     * tick turns it back to IDLE. Clients receive the ordinal, so the order of the constants
     * matters.
     */
    public enum State { IDLE, GRAB_HELD, CANCELLING }

    /**
     * Keyed by player UUID, so a new player object with the same UUID would find the old session;
     * COPY_FROM clears it before that can happen.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private StormfrontGrabManager() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(StormfrontGrabManager::tick);
        // On disconnect nothing is broadcast; only the session, the lightning hold and any claim
        // are released.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                clear(handler.field_14140, false));
        // On player copy, the old object's session and grab are released. The new object then
        // announces IDLE with no target, so clients drop any grab they were showing.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer, false);
            StormfrontGrabNetworking.broadcastState(
                    newPlayer,
                    State.IDLE,
                    -1,
                    class_243.field_1353);
        });
    }

    public static void press(class_3222 player, int slot) {
        // Out-of-range slots return before anything else. Slot 1 still reaches GrabbedBlockManager
        // and then only the final branch, which discards the session it may just have created.
        if (slot < 1 || slot > 4 || !canUse(player)) return;
        if (GrabbedBlockManager.handleAbilityPress(player, slot, 3)) return;
        Session session = session(player);
        // A key that has already acted is ignored until releaseKey removes it, so holding it down
        // does not repeat the action.
        if (session.awaitingRelease.contains(slot)) return;
        // Any press during a grab or cancel cancels it, and that key must then be released before
        // it acts again.
        if (session.state != State.IDLE) {
            cancel(player, session);
            session.awaitingRelease.add(slot);
            return;
        }
        if (slot == 2) {
            // Lightning is held while the key is down and ends when it is released.
            if (StormfrontManager.beginLightningHold(player)) {
                session.awaitingRelease.add(slot);
                removeIfEmpty(player.method_5667(), session);
            }
        } else if (slot == 3) {
            // If the grab key interrupted another Stormfront ability, the press is spent on that
            // interruption and no grab starts.
            if (StormfrontManager.cancelForOtherAbility(player)) {
                session.awaitingRelease.add(slot);
                removeIfEmpty(player.method_5667(), session);
                return;
            }
            begin(player, session);
        } else if (slot == 4) {
            // Weather always activates after interrupting other abilities, and its key is marked
            // so that holding it does not retrigger.
            StormfrontManager.cancelForOtherAbility(player);
            StormfrontManager.activateWeatherManipulation(player);
            session.awaitingRelease.add(slot);
            removeIfEmpty(player.method_5667(), session);
        } else {
            removeIfEmpty(player.method_5667(), session);
        }
    }

    /**
     * Swallows a press for a slot still awaiting release, or cancels an active grab.
     */
    public static boolean consumeExistingAbilityPress(class_3222 player, int slot) {
        // Looks up the session without creating one, so a player with no session never gets one
        // here.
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

    public static void releaseKey(class_3222 player, int slot) {
        // The lightning hold for slot 2 ends even when no session exists.
        if (slot == 2) StormfrontManager.endLightningHold(player);
        Session session = SESSIONS.get(player.method_5667());
        if (session != null) {
            session.awaitingRelease.remove(slot);
            removeIfEmpty(player.method_5667(), session);
        }
    }

    public static boolean throwGrabbed(class_3222 player) {
        Session session = SESSIONS.get(player.method_5667());
        // Only a GRAB_HELD session throws. The claim is released even when the target can no
        // longer be resolved, and the target fields are cleared before finish() so the session can
        // be dropped.
        if (session == null || session.state != State.GRAB_HELD) return false;
        class_1309 target = resolve(player, session);
        GrabOwnershipManager.release(player, session.targetUuid);
        if (target != null) {
            VanillaAbilitySoundscape.grabThrow(player.method_51469(), target.method_5829().method_1005());
            CopiedStrengthAbilityMechanics.throwTarget(player, target, session.targetHadNoGravity);
        }
        session.targetUuid = null;
        session.targetId = -1;
        session.target = null;
        finish(player, session);
        return true;
    }

    public static boolean isGrabbedBy(class_3222 holder, class_1309 target) {
        Session session = SESSIONS.get(holder.method_5667());
        return session != null && session.state == State.GRAB_HELD && session.targetUuid != null
                && session.targetUuid.equals(target.method_5667());
    }

    /**
     * With no session, only the lightning hold is ended and nothing is broadcast.
     */
    public static void clear(class_3222 player, boolean broadcast) {
        StormfrontManager.endLightningHold(player);
        Session session = SESSIONS.remove(player.method_5667());
        if (session == null) return;
        release(player, session);
        if (broadcast) StormfrontGrabNetworking.broadcastState(player, State.IDLE, -1, class_243.field_1353);
    }

    private static void tick(MinecraftServer server) {
        // Iterates online players rather than the map, so sessions of players missing from the
        // list are handled by the disconnect handler instead.
        for (class_3222 player : server.method_3760().method_14571()) {
            Session session = SESSIONS.get(player.method_5667());
            if (session == null) continue;
            // A session is cleared, with IDLE broadcast, when the player fails canUse or is no
            // longer in the world the session was created in.
            if (!canUse(player) || !session.worldKey.equals(player.method_51469().method_27983())) {
                clear(player, true);
                continue;
            }
            // When SandevistanManager.shouldAdvance returns false, the session is left untouched
            // for this tick, so held grabs and CANCELLING only progress on advancing ticks.
            if (!SandevistanManager.shouldAdvance(player)) continue;
            if (session.state == State.GRAB_HELD) tickGrab(player, session);
            else if (session.state == State.CANCELLING) finish(player, session);
            else removeIfEmpty(player.method_5667(), session);
        }
    }

    private static void begin(class_3222 player, Session session) {
        beginTarget(player, session, CopiedStrengthAbilityMechanics.raycastTarget(player));
    }

    /**
     * Starts a grab on a target touched during flight without a raycast, only from IDLE, and
     * returns whether the grab began.
     */
    public static boolean tryFlightContactGrab(class_3222 player, class_1309 target) {
        if (player == null || target == null || !canUse(player)
                || !CopiedStrengthAbilityMechanics.validTarget(player, target)) return false;
        Session session = session(player);
        if (session.state != State.IDLE) return false;
        return beginTarget(player, session, target);
    }

    private static boolean beginTarget(class_3222 player, Session session, class_1309 target) {
        // The claim is given clear(player, true) as its callback. If the claim is refused, the
        // session stays IDLE and false is returned.
        if (target != null && CopiedStrengthAbilityMechanics.validTarget(player, target)
                && GrabOwnershipManager.claim(player, target, StormfrontGrabManager.class,
                        () -> clear(player, true))) {
            session.state = State.GRAB_HELD;
            session.targetUuid = target.method_5667();
            session.targetId = target.method_5628();
            session.target = target;
            // Recorded before holding starts, so that release or throw can hand the original flag
            // back to the target.
            session.targetHadNoGravity = target.method_5740();
            session.ticks = 0;
            session.anchor = CopiedStrengthAbilityMechanics.grabAnchor(player, target);
            VanillaAbilitySoundscape.grabAcquire(player.method_51469(), session.anchor,
                    target.method_5829().method_1005());
            StormfrontGrabNetworking.broadcastState(player, session.state, target.method_5628(), session.anchor);
            return true;
        }
        return false;
    }

    private static void tickGrab(class_3222 player, Session session) {
        class_1309 target = resolve(player, session);
        // A missing target, one in a different world from the player, or one that is no longer
        // valid drops the grab and returns to IDLE in the same tick.
        if (target == null || target.method_37908() != player.method_37908()
                || !CopiedStrengthAbilityMechanics.validTarget(player, target)) {
            release(player, session);
            finish(player, session);
            return;
        }
        session.anchor = CopiedStrengthAbilityMechanics.holdTarget(player, target);
        // ticks is read before its increment below, so the pulse sound plays at 20, 40, 60 and
        // never at 0.
        if (session.ticks > 0 && session.ticks % 20 == 0) {
            VanillaAbilitySoundscape.grabHoldPulse(player.method_51469(), target.method_5829().method_1005());
        }
        // Broadcasts only on even counts (0, 2, 4 and so on), so state packets go out every other
        // advancing tick while the target is held.
        if ((session.ticks++ & 1) == 0) {
            StormfrontGrabNetworking.broadcastState(player, session.state, target.method_5628(), session.anchor);
        }
    }

    /**
     * Prefers the cached entity while its UUID matches and the claim is live. Otherwise it looks
     * the UUID up in the player's world and caches the result. It returns null when neither check
     * passes, which callers treat as a lost target.
     */
    private static class_1309 resolve(class_3222 player, Session session) {
        if (session.targetUuid == null) return null;
        if (session.target != null && session.targetUuid.equals(session.target.method_5667())
                && GrabOwnershipManager.isClaimTargetLive(player, session.target)) {
            return session.target;
        }
        class_1297 entity = player.method_51469().method_14190(session.targetUuid);
        if (entity instanceof class_1309 living
                && GrabOwnershipManager.isClaimTargetLive(player, living)) {
            session.target = living;
            return living;
        }
        return null;
    }

    /**
     * Drops rather than throws: the claim is given up and the target is restored through
     * restoreTarget. The state is left to the caller, so cancel and tickGrab set it themselves.
     */
    private static void release(class_3222 player, Session session) {
        class_1309 target = resolve(player, session);
        GrabOwnershipManager.release(player, session.targetUuid);
        if (target != null) {
            VanillaAbilitySoundscape.grabDrop(player.method_51469(), target.method_5829().method_1005());
            CopiedStrengthAbilityMechanics.restoreTarget(target, session.targetHadNoGravity, true);
        }
        session.targetUuid = null;
        session.targetId = -1;
        session.target = null;
    }

    /**
     * Moves the session to CANCELLING so the next advancing tick calls finish(). Clients receive
     * the CANCELLING state with no target straight away.
     */
    private static void cancel(class_3222 player, Session session) {
        release(player, session);
        session.state = State.CANCELLING;
        StormfrontGrabNetworking.broadcastState(player, session.state, -1, class_243.field_1353);
    }

    /**
     * Resets the session to IDLE, but drops it only if no key is still awaiting release.
     */
    private static void finish(class_3222 player, Session session) {
        session.state = State.IDLE;
        session.ticks = 0;
        StormfrontGrabNetworking.broadcastState(player, State.IDLE, -1, class_243.field_1353);
        removeIfEmpty(player.method_5667(), session);
    }

    private static boolean canUse(class_3222 player) {
        return player.method_5805() && PowerAbilityAccess.has(player, ModPowers.STORMFRONT)
                && !PowerSilenceManager.isSilenced(player);
    }

    /**
     * A new session records the player's current world key, which tick compares against on later
     * ticks.
     */
    private static Session session(class_3222 player) {
        return SESSIONS.computeIfAbsent(
                player.method_5667(),
                id -> new Session(player.method_51469().method_27983()));
    }

    private static void removeIfEmpty(UUID id, Session session) {
        if (session.state == State.IDLE && session.awaitingRelease.isEmpty()) {
            // Removal is by key and value, so a different session now stored under the same id
            // stays in place.
            SESSIONS.remove(id, session);
        }
    }

    private static final class Session {
        private State state = State.IDLE;
        private final Set<Integer> awaitingRelease = new HashSet<>();
        private final class_5321<class_1937> worldKey;
        private UUID targetUuid;
        private class_1309 target;
        private int targetId = -1;
        private int ticks;
        private boolean targetHadNoGravity;
        private class_243 anchor = class_243.field_1353;

        private Session(class_5321<class_1937> worldKey) { this.worldKey = worldKey; }
    }
}
