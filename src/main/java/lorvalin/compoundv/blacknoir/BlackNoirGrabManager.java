/*
 * Runs a server-side grab for players with the BLACK_NOIR or BLINDSPOT power: ability key presses
 * start, drop or cancel a grab on a raycast target, and a flight-contact path can start one
 * directly. Per-player Session objects, kept in a map keyed by player UUID, carry the state
 * machine IDLE to GRAB_HELD, optionally through CANCELLING, back to IDLE, along with the target
 * and the keys awaiting release. An end-of-tick hook moves the target, ends sessions that lose the
 * power or change world, and prunes idle ones. State changes go to clients through
 * BlackNoirGrabNetworking.broadcastState, and target ownership goes through GrabOwnershipManager
 * claims.
 */
package lorvalin.compoundv.blacknoir;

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

public final class BlackNoirGrabManager {
    public enum State { IDLE, GRAB_HELD, CANCELLING }

    /**
     * A session stays here while its state is not IDLE or some slot is awaiting release;
     * removeIfEmpty drops it otherwise.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private BlackNoirGrabManager() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(BlackNoirGrabManager::tick);
        // A disconnect drops the session without a broadcast.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.field_14140, false));
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            // The old player's session is cleared, and clients receive an IDLE state for the new
            // player.
            clear(oldPlayer, false);
            BlackNoirGrabNetworking.broadcastState(newPlayer, State.IDLE, -1, class_243.field_1353);
        });
    }

    public static void press(class_3222 player, int slot) {
        // Only slots 1 to 4 are handled; slot 2 is the grab key, and the other slots can only
        // cancel.
        if (slot < 1 || slot > 4 || !canUse(player)) return;
        // A press consumed by the grabbed-block handler goes no further.
        if (GrabbedBlockManager.handleAbilityPress(player, slot, 2)) return;
        Session session = session(player);
        // A slot that already triggered an action is ignored until releaseKey clears it, so
        // holding a key does not repeat the action.
        if (session.awaitingRelease.contains(slot)) return;

        // Pressing 2 while holding drops the target in place and returns to IDLE, with slot 2
        // marked as held.
        if (slot == 2 && session.state == State.GRAB_HELD) {
            release(player, session);
            session.awaitingRelease.add(slot);
            finish(player, session);
            return;
        }
        // Any other press during a grab or cancel cancels it: slot 3 while GRAB_HELD drops the
        // target and enters CANCELLING, and the next advanced tick finishes.
        if (session.state != State.IDLE) {
            cancel(player, session);
            session.awaitingRelease.add(slot);
            return;
        }
        // Slot 2 from IDLE raycasts for a target; other slots remove the session that session()
        // just created, unless something keeps it.
        if (slot == 2) begin(player, session);
        else removeIfEmpty(player.method_5667(), session);
    }

    /** Returns true only for sessions that already own this ability byte. */
    public static boolean consumeExistingAbilityPress(class_3222 player, int slot) {
        // Unlike press, this never creates a session, so a player without one gets false.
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
        Session session = SESSIONS.get(player.method_5667());
        if (session == null) return;
        // Releasing the last held slot of an IDLE session removes it from the map.
        session.awaitingRelease.remove(slot);
        removeIfEmpty(player.method_5667(), session);
    }

    public static boolean throwGrabbed(class_3222 player) {
        Session session = SESSIONS.get(player.method_5667());
        // Only a held grab can be thrown; the target fields are cleared before finish, so no later
        // release restores the target a second time.
        if (session == null || session.state != State.GRAB_HELD) return false;
        class_1309 target = resolve(player, session);
        GrabOwnershipManager.release(player, session.targetUuid);
        if (target != null) {
            VanillaAbilitySoundscape.grabThrow(player.method_51469(), target.method_5829().method_1005());
            // The saved gravity flag goes to the throw so the target's original setting can be
            // handed back.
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
        return session != null && session.state == State.GRAB_HELD
            && session.targetUuid != null && session.targetUuid.equals(target.method_5667());
    }

    public static boolean tryFlightContactGrab(class_3222 player, class_1309 target) {
        if (player == null || target == null || !canUse(player)
            || !CopiedStrengthAbilityMechanics.validTarget(player, target)) {
            return false;
        }
        Session session = session(player);
        // A session created here but not started stays IDLE and is pruned on a later advanced
        // tick.
        if (session.state != State.IDLE) return false;
        // Like begin, the claim callback clear(player, true) ends this session with a broadcast if
        // the claim is lost.
        if (!GrabOwnershipManager.claim(player, target, BlackNoirGrabManager.class, () -> clear(player, true))) {
            return false;
        }
        begin(player, session, target, true);
        return session.state == State.GRAB_HELD;
    }

    public static void clear(class_3222 player, boolean broadcast) {
        // Removing the session before releasing means a nested clear for the same player stops at
        // the null check.
        Session session = SESSIONS.remove(player.method_5667());
        if (session == null) return;
        release(player, session);
        if (broadcast) BlackNoirGrabNetworking.broadcastState(player, State.IDLE, -1, class_243.field_1353);
    }

    private static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            Session session = SESSIONS.get(player.method_5667());
            if (session == null) continue;
            // Losing the power, being silenced or moving to another world ends the grab and tells
            // clients IDLE.
            if (!canUse(player) || !session.worldKey.equals(player.method_51469().method_27983())) {
                clear(player, true);
                continue;
            }
            // While SandevistanManager holds the player back, the session is frozen: the target is
            // not moved and CANCELLING does not finish.
            if (!SandevistanManager.shouldAdvance(player)) continue;
            if (session.state == State.GRAB_HELD) {
                tickGrab(player, session);
            } else if (session.state == State.CANCELLING) {
                // CANCELLING lasts exactly one advanced tick before returning to IDLE.
                finish(player, session);
            } else {
                removeIfEmpty(player.method_5667(), session);
            }
        }
    }

    private static void begin(class_3222 player, Session session) {
        class_1309 target = CopiedStrengthAbilityMechanics.raycastTarget(player);
        // A miss leaves the session IDLE, so the press changes nothing.
        if (target == null) return;
        begin(player, session, target, false);
    }

    private static void begin(class_3222 player, Session session, class_1309 target, boolean alreadyClaimed) {
        if (!alreadyClaimed && !GrabOwnershipManager.claim(player, target,
            BlackNoirGrabManager.class, () -> clear(player, true))) {
            return;
        }
        session.state = State.GRAB_HELD;
        session.targetUuid = target.method_5667();
        session.targetId = target.method_5628();
        session.target = target;
        // Recorded at grab time so release and throw can pass the original flag to restoreTarget
        // and throwTarget.
        session.targetHadNoGravity = target.method_5740();
        session.ticks = 0;
        session.anchor = CopiedStrengthAbilityMechanics.grabAnchor(player, target);
        VanillaAbilitySoundscape.grabAcquire(player.method_51469(), session.anchor, target.method_5829().method_1005());
        BlackNoirGrabNetworking.broadcastState(player, session.state, target.method_5628(), session.anchor);
    }

    private static void tickGrab(class_3222 player, Session session) {
        class_1309 target = resolve(player, session);
        // The target is checked again on every tick; a missing, cross-world or invalid target is
        // dropped and the session finished.
        if (target == null || target.method_37908() != player.method_37908()
            || !CopiedStrengthAbilityMechanics.validTarget(player, target)) {
            release(player, session);
            finish(player, session);
            return;
        }
        session.anchor = CopiedStrengthAbilityMechanics.holdTarget(player, target);
        // Hold pulse every 20 ticks; state is broadcast every other tick.
        if (session.ticks > 0 && session.ticks % 20 == 0) {
            VanillaAbilitySoundscape.grabHoldPulse(player.method_51469(), target.method_5829().method_1005());
        }
        // Post-increment: ticks 0, 2 and 4 broadcast, and the pulse fires at 20 and 40 but not at
        // 0.
        if ((session.ticks++ & 1) == 0) {
            BlackNoirGrabNetworking.broadcastState(player, session.state, target.method_5628(), session.anchor);
        }
    }

    private static class_1309 resolve(class_3222 player, Session session) {
        if (session.targetUuid == null) return null;
        // The cached entity is reused only while its UUID still matches and its claim is live;
        // otherwise the UUID is looked up again through the player's world and the cache is
        // refreshed.
        if (session.target != null && session.targetUuid.equals(session.target.method_5667())
            && GrabOwnershipManager.isClaimTargetLive(player, session.target)) {
            return session.target;
        }
        class_1297 entity = player.method_51469().method_14190(session.targetUuid);
        if (entity instanceof class_1309 living && GrabOwnershipManager.isClaimTargetLive(player, living)) {
            session.target = living;
            return living;
        }
        return null;
    }

    private static void release(class_3222 player, Session session) {
        GrabOwnershipManager.release(player, session.targetUuid);
        // resolve returns null when targetUuid is null, so on an empty session no drop sound or
        // restore happens.
        class_1309 target = resolve(player, session);
        if (target != null) {
            VanillaAbilitySoundscape.grabDrop(player.method_51469(), target.method_5829().method_1005());
            CopiedStrengthAbilityMechanics.restoreTarget(target, session.targetHadNoGravity, true);
        }
        session.targetUuid = null;
        session.targetId = -1;
        session.target = null;
    }

    private static void cancel(class_3222 player, Session session) {
        release(player, session);
        // The target is dropped at once, but IDLE is only reached on the next advanced tick.
        session.state = State.CANCELLING;
        BlackNoirGrabNetworking.broadcastState(player, session.state, -1, class_243.field_1353);
    }

    private static void finish(class_3222 player, Session session) {
        session.state = State.IDLE;
        session.ticks = 0;
        BlackNoirGrabNetworking.broadcastState(player, State.IDLE, -1, class_243.field_1353);
        // The session outlives finish while any slot is still awaiting release.
        removeIfEmpty(player.method_5667(), session);
    }

    private static boolean canUse(class_3222 player) {
        return player.method_5805()
            && (PowerAbilityAccess.has(player, ModPowers.BLACK_NOIR)
                || PowerAbilityAccess.has(player, ModPowers.BLINDSPOT))
            && !PowerSilenceManager.isSilenced(player);
    }

    private static Session session(class_3222 player) {
        // The world key is fixed when the session is created; tick clears the session once the
        // player's world differs.
        return SESSIONS.computeIfAbsent(player.method_5667(), id -> new Session(player.method_51469().method_27983()));
    }

    private static void removeIfEmpty(UUID id, Session session) {
        if (session.state == State.IDLE && session.awaitingRelease.isEmpty()) SESSIONS.remove(id, session);
    }

    private static final class Session {
        private State state = State.IDLE;
        private final Set<Integer> awaitingRelease = new HashSet<>();
        private final class_5321<class_1937> worldKey;
        private UUID targetUuid;
        private class_1309 target;
        /**
         * -1 means no target and is sent as 0.
         */
        private int targetId = -1;
        /**
         * Counts held ticks since the grab began and sets the pulse and broadcast timing.
         */
        private int ticks;
        private boolean targetHadNoGravity;
        /**
         * Zero vector while nothing is held; updated from holdTarget on each grab tick.
         */
        private class_243 anchor = class_243.field_1353;

        private Session(class_5321<class_1937> worldKey) {
            this.worldKey = worldKey;
        }
    }
}
