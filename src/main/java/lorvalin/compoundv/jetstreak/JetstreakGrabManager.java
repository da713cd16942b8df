/*
 * Runs server-side grab sessions for the Jetstreak power, stored in a static map keyed by player
 * UUID. Key presses and releases drive a state machine with the states IDLE, GRAB_HELD and
 * CANCELLING. A tick callback holds the grabbed target in place, and each change of state is
 * broadcast through JetstreakGrabNetworking. Target ownership is claimed from and released to
 * GrabOwnershipManager. The target's method_5740 value is saved when the grab starts so it can be
 * restored when the target is dropped or thrown. Sessions are removed once they are idle with no
 * key awaiting release, and they are cleared on disconnect, on player copy, on a world change, or
 * when the power can no longer be used.
 */
package lorvalin.compoundv.jetstreak;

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

public final class JetstreakGrabManager {
    public enum State { IDLE, GRAB_HELD, CANCELLING }

    /**
     * An entry exists only while a grab, a cancel or a pending key release is in progress;
     * removeIfEmpty deletes idle ones.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private JetstreakGrabManager() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(JetstreakGrabManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            clear(handler.field_14140, false));
        // The old entity's session is cleared without a broadcast, and IDLE is then broadcast for
        // the new entity instead.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer, false);
            JetstreakGrabNetworking.broadcastState(newPlayer, State.IDLE, -1, class_243.field_1353);
        });
    }

    public static void press(class_3222 player, int slot) {
        // Only slots 1 to 4 are accepted. Slot 1 starts or drops a grab; slots 2 to 4 only cancel
        // a session that is not idle.
        if (slot < 1 || slot > 4 || !canUse(player)) return;
        // GrabbedBlockManager gets the press first. If it consumes the press, no session is
        // created.
        if (GrabbedBlockManager.handleAbilityPress(player, slot, 1)) return;
        Session session = session(player);
        // A slot that just dropped or cancelled a grab is ignored until releaseKey removes it, so
        // holding the key down does not start a new grab at once.
        if (session.awaitingRelease.contains(slot)) return;
        if (slot == 1 && session.state == State.GRAB_HELD) {
            release(player, session);
            session.awaitingRelease.add(slot);
            finish(player, session);
        } else if (session.state != State.IDLE) {
            cancel(player, session);
            session.awaitingRelease.add(slot);
        } else if (slot == 1) {
            begin(player, session);
        } else {
            // A press on any slot other than 1 while idle does nothing, and the session that
            // session() just created is removed again.
            removeIfEmpty(player.method_5667(), session);
        }
    }

    public static void releaseKey(class_3222 player, int slot) {
        Session session = SESSIONS.get(player.method_5667());
        if (session == null) return;
        // Removing the slot lets an idle session with no other pending keys be discarded.
        session.awaitingRelease.remove(slot);
        removeIfEmpty(player.method_5667(), session);
    }

    /** Starts a grab on a target touched during flight. Returns true when a
     *  grab actually started. */
    public static boolean tryFlightContactGrab(class_3222 player, class_1309 target) {
        if (player == null || target == null || !canUse(player)
            || !CopiedStrengthAbilityMechanics.validTarget(player, target)) return false;
        Session session = session(player);
        // Contact during flight can start a grab only from IDLE; a session that is holding or
        // cancelling rejects it.
        if (session.state != State.IDLE) return false;
        return beginTarget(player, session, target);
    }

    public static boolean throwGrabbed(class_3222 player) {
        Session session = SESSIONS.get(player.method_5667());
        if (session == null || session.state != State.GRAB_HELD) return false;
        class_1309 target = resolve(player, session);
        // Ownership is released and the target is thrown rather than restored. Unlike a press on
        // slot 1, this adds no slot to awaitingRelease.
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
        return session != null && session.state == State.GRAB_HELD
            && session.targetUuid != null && session.targetUuid.equals(target.method_5667());
    }

    /**
     * Removes the session whatever its state and releases its target. Callers pass broadcast false
     * when the player is leaving.
     */
    public static void clear(class_3222 player, boolean broadcast) {
        Session session = SESSIONS.remove(player.method_5667());
        if (session == null) return;
        release(player, session);
        if (broadcast) JetstreakGrabNetworking.broadcastState(player, State.IDLE, -1, class_243.field_1353);
    }

    private static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            Session session = SESSIONS.get(player.method_5667());
            if (session == null) continue;
            // The session ends if the player can no longer use the power, or if they are no longer
            // in the world whose key was recorded when the session was created.
            if (!canUse(player) || !session.worldKey.equals(player.method_51469().method_27983())) {
                clear(player, true);
                continue;
            }
            // When SandevistanManager.shouldAdvance returns false, this session is skipped for the
            // tick and nothing in it changes.
            if (!SandevistanManager.shouldAdvance(player)) continue;
            if (session.state == State.GRAB_HELD) tickGrab(player, session);
            else if (session.state == State.CANCELLING) finish(player, session);
            else removeIfEmpty(player.method_5667(), session);
        }
    }

    private static void begin(class_3222 player, Session session) {
        beginTarget(player, session, CopiedStrengthAbilityMechanics.raycastTarget(player));
    }

    /** Attaches the grab to {@code target}; returns false when invalid or
     *  already owned, leaving the session IDLE with nothing taken. */
    private static boolean beginTarget(class_3222 player, Session session, class_1309 target) {
        if (target == null || !CopiedStrengthAbilityMechanics.validTarget(player, target)) return false;
        // The callback given to the claim clears this session with a broadcast, so
        // GrabOwnershipManager can end the grab from outside this class.
        if (!GrabOwnershipManager.claim(player, target, JetstreakGrabManager.class,
            () -> clear(player, true))) return false;
        session.state = State.GRAB_HELD;
        session.targetUuid = target.method_5667();
        session.targetId = target.method_5628();
        session.target = target;
        // Saved so that restoreTarget and throwTarget can put the target's original value back.
        session.targetHadNoGravity = target.method_5740();
        session.ticks = 0;
        session.anchor = CopiedStrengthAbilityMechanics.grabAnchor(player, target);
        VanillaAbilitySoundscape.grabAcquire(player.method_51469(), session.anchor,
            target.method_5829().method_1005());
        JetstreakGrabNetworking.broadcastState(player, session.state, target.method_5628(), session.anchor);
        return true;
    }

    private static void tickGrab(class_3222 player, Session session) {
        class_1309 target = resolve(player, session);
        // The grab drops if the target can no longer be resolved, is in another world, or is no
        // longer a valid target.
        if (target == null || target.method_37908() != player.method_37908()
            || !CopiedStrengthAbilityMechanics.validTarget(player, target)) {
            release(player, session);
            finish(player, session);
            return;
        }
        session.anchor = CopiedStrengthAbilityMechanics.holdTarget(player, target);
        // A hold sound plays every 20 advancing ticks after the first one, at tick counts 20, 40,
        // 60 and so on.
        if (session.ticks > 0 && session.ticks % 20 == 0) {
            VanillaAbilitySoundscape.grabHoldPulse(player.method_51469(), target.method_5829().method_1005());
        }
        // The counter is incremented after it is tested, so state is broadcast at counts 0, 2, 4
        // and so on, which is every other advancing tick.
        if ((session.ticks++ & 1) == 0) {
            JetstreakGrabNetworking.broadcastState(player, session.state, target.method_5628(), session.anchor);
        }
    }

    private static class_1309 resolve(class_3222 player, Session session) {
        // Uses the cached entity when its UUID still matches and its claim is live. Otherwise it
        // looks the UUID up in the player's current world and refreshes the cache with the result.
        if (session.targetUuid == null) return null;
        if (session.target != null && session.targetUuid.equals(session.target.method_5667())
            && GrabOwnershipManager.isClaimTargetLive(player, session.target)) return session.target;
        class_1297 entity = player.method_51469().method_14190(session.targetUuid);
        if (entity instanceof class_1309 living
            && GrabOwnershipManager.isClaimTargetLive(player, living)) {
            session.target = living;
            return living;
        }
        return null;
    }

    private static void release(class_3222 player, Session session) {
        GrabOwnershipManager.release(player, session.targetUuid);
        class_1309 target = resolve(player, session);
        if (target != null) {
            VanillaAbilitySoundscape.grabDrop(player.method_51469(), target.method_5829().method_1005());
            CopiedStrengthAbilityMechanics.restoreTarget(target, session.targetHadNoGravity, true);
        }
        // Clearing the target fields makes later resolve calls return null. The state is left for
        // callers to set.
        session.targetUuid = null;
        session.targetId = -1;
        session.target = null;
    }

    private static void cancel(class_3222 player, Session session) {
        release(player, session);
        // Cancel leaves the session in CANCELLING until the next advancing tick, instead of IDLE,
        // and broadcasts that state with no target.
        session.state = State.CANCELLING;
        JetstreakGrabNetworking.broadcastState(player, session.state, -1, class_243.field_1353);
    }

    private static void finish(class_3222 player, Session session) {
        // finish always broadcasts IDLE. A slot still in awaitingRelease keeps the session alive
        // after that.
        session.state = State.IDLE;
        session.ticks = 0;
        JetstreakGrabNetworking.broadcastState(player, State.IDLE, -1, class_243.field_1353);
        removeIfEmpty(player.method_5667(), session);
    }

    private static boolean canUse(class_3222 player) {
        return player.method_5805()
            && PowerAbilityAccess.has(player, ModPowers.JETSTREAK)
            && !PowerSilenceManager.isSilenced(player);
    }

    /**
     * A new session records the player's current world key, which tick compares against on later
     * ticks.
     */
    private static Session session(class_3222 player) {
        return SESSIONS.computeIfAbsent(player.method_5667(),
            ignored -> new Session(player.method_51469().method_27983()));
    }

    private static void removeIfEmpty(UUID id, Session session) {
        // The two-argument remove deletes the entry only if the map still holds this same session
        // instance.
        if (session.state == State.IDLE && session.awaitingRelease.isEmpty()) SESSIONS.remove(id, session);
    }

    private static final class Session {
        private final class_5321<class_1937> worldKey;
        private State state = State.IDLE;
        private final Set<Integer> awaitingRelease = new HashSet<>();
        private UUID targetUuid;
        private class_1309 target;
        /**
         * The value -1 means no target; broadcastState sends it increased by one.
         */
        private int targetId = -1;
        private int ticks;
        private boolean targetHadNoGravity;
        private class_243 anchor = class_243.field_1353;

        private Session(class_5321<class_1937> worldKey) {
            this.worldKey = worldKey;
        }
    }
}
