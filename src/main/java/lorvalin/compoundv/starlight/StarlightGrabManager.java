/*
 * Runs a server-side grab for the Starlight power: a slot 3 press raycasts for a living target,
 * claims it through GrabOwnershipManager and holds it each tick until it is dropped, thrown,
 * cancelled or lost. Each player's Session sits in SESSIONS by UUID and moves between IDLE,
 * GRAB_HELD and CANCELLING. Every change is sent to clients with
 * StarlightGrabNetworking.broadcastState. Network handlers call press, releaseKey and
 * throwGrabbed, and the end-of-tick hook advances held grabs. Slots in awaitingRelease ignore
 * presses until their release arrives.
 */
package lorvalin.compoundv.starlight;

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

public final class StarlightGrabManager {

    /**
     * cancel() enters CANCELLING, and the next advancing tick() calls finish() to return to IDLE.
     * Clients receive the ordinal, so reordering these constants changes what they read.
     */
    public enum State { IDLE, GRAB_HELD, CANCELLING }

    /**
     * A session exists only while something is pending. Sessions created for a press that starts
     * nothing are removed by removeIfEmpty, at once or on the next tick.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private StarlightGrabManager() {
    }

    /**
     * A disconnect clears the session without a broadcast. On COPY_FROM the old player object's
     * session is dropped and an IDLE state with no target is sent for the new player entity.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(StarlightGrabManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                clear(handler.field_14140, false));
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer, false);
            StarlightGrabNetworking.broadcastState(
                    newPlayer,
                    State.IDLE,
                    -1,
                    class_243.field_1353
            );
        });
    }

    /**
     * Slots outside 1..4 and players failing canUse are ignored. GrabbedBlockManager gets the
     * press first, and if it handles it no session is made.
     */
    public static void press(class_3222 player, int slot) {
        if (slot < 1 || slot > 4 || !canUse(player)) {
            return;
        }
        if (GrabbedBlockManager.handleAbilityPress(
                player,
                slot,
                3
        )) {
            return;
        }

        Session session = session(player);
        if (session.awaitingRelease.contains(slot)) {
            return;
        }

        // Pressing slot 3 while holding drops the target. The slot is marked before finish(), so
        // removeIfEmpty keeps the session and later presses on that slot are ignored until its
        // release arrives.
        if (slot == 3
                && session.state == State.GRAB_HELD) {
            release(player, session);
            session.awaitingRelease.add(slot);
            finish(player, session);
            return;
        }

        // Any press during a held or cancelling grab cancels it and spends the press, whichever
        // slot it is.
        if (session.state != State.IDLE) {
            cancel(player, session);
            session.awaitingRelease.add(slot);
            return;
        }

        // If StarlightManager.cancelForOtherAbility returns true, the press only does that and is
        // spent. A failed raycast in begin() leaves an empty IDLE session that the next tick
        // removes.
        if (slot == 3) {
            if (StarlightManager.cancelForOtherAbility(player)) {
                session.awaitingRelease.add(slot);
                removeIfEmpty(player.method_5667(), session);
                return;
            }
            begin(player, session);
        } else {
            // Other slots do nothing while idle, so the session that session() may have just
            // created is dropped at once.
            removeIfEmpty(player.method_5667(), session);
        }
    }

    /**
     * Lets other ability code ask whether this manager swallows a press. It does while the slot
     * awaits release, or while a grab is active, which it then cancels. It never creates a
     * session.
     */
    public static boolean consumeExistingAbilityPress(class_3222 player, int slot) {
        Session session = SESSIONS.get(player.method_5667());
        if (session == null) {
            return false;
        }
        if (session.awaitingRelease.contains(slot)) {
            return true;
        }
        if (session.state != State.IDLE) {
            cancel(player, session);
            session.awaitingRelease.add(slot);
            return true;
        }
        return false;
    }

    public static void releaseKey(class_3222 player, int slot) {
        Session session = SESSIONS.get(player.method_5667());
        if (session != null) {
            session.awaitingRelease.remove(slot);
            removeIfEmpty(player.method_5667(), session);
        }
    }

    /**
     * Works only in GRAB_HELD. The target is thrown with its saved gravity flag instead of going
     * through release(), so no drop sound or restoreTarget call happens, and the target fields are
     * cleared by hand before finish().
     */
    public static boolean throwGrabbed(class_3222 player) {
        Session session = SESSIONS.get(player.method_5667());
        if (session == null
                || session.state != State.GRAB_HELD) {
            return false;
        }
        class_1309 target = resolve(player, session);
        GrabOwnershipManager.release(player, session.targetUuid);
        if (target != null) {
            VanillaAbilitySoundscape.grabThrow(
                    player.method_51469(),
                    target.method_5829().method_1005()
            );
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
        return session != null
                && session.state == State.GRAB_HELD
                && session.targetUuid != null
                && session.targetUuid.equals(target.method_5667());
    }

    /**
     * The session leaves the map before release(), so a second clear for the same player finds
     * nothing and returns.
     */
    public static void clear(class_3222 player, boolean broadcast) {
        Session session = SESSIONS.remove(player.method_5667());
        if (session == null) {
            return;
        }
        release(player, session);
        if (broadcast) {
            StarlightGrabNetworking.broadcastState(
                    player,
                    State.IDLE,
                    -1,
                    class_243.field_1353
            );
        }
    }

    /**
     * A session is cleared with a broadcast when canUse fails or the player's world differs from
     * the one stored when the session was made. When SandevistanManager.shouldAdvance is false the
     * session is left alone for that tick, so hold ticks and CANCELLING both wait.
     */
    private static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            Session session = SESSIONS.get(player.method_5667());
            if (session == null) {
                continue;
            }
            if (!canUse(player)
                    || !session.worldKey.equals(player.method_51469().method_27983())) {
                clear(player, true);
                continue;
            }
            if (!SandevistanManager.shouldAdvance(player)) {
                continue;
            }

            if (session.state == State.GRAB_HELD) {
                tickGrab(player, session);
            } else if (session.state == State.CANCELLING) {
                finish(player, session);
            } else {
                removeIfEmpty(player.method_5667(), session);
            }
        }
    }

    private static void begin(class_3222 player, Session session) {
        class_1309 target = CopiedStrengthAbilityMechanics.raycastTarget(player);
        beginTarget(player, session, target);
    }

    /**
     * Starts a grab on an already chosen target during flight contact, only from IDLE. Unlike
     * press, it does not check awaitingRelease.
     */
    public static boolean tryFlightContactGrab(class_3222 player, class_1309 target) {
        if (player == null
                || target == null
                || !canUse(player)
                || !CopiedStrengthAbilityMechanics.validTarget(player, target)) {
            return false;
        }
        Session session = session(player);
        if (session.state != State.IDLE) {
            return false;
        }
        return beginTarget(player, session, target);
    }

    private static boolean beginTarget(
            class_3222 player,
            Session session,
            class_1309 target
    ) {
        if (target == null || !CopiedStrengthAbilityMechanics.validTarget(player, target)) {
            return false;
        }
        // The claim comes before any session field is set, so a refused claim leaves the session
        // IDLE. The callback handed over clears this session with a broadcast.
        if (!GrabOwnershipManager.claim(
                player,
                target,
                StarlightGrabManager.class,
                () -> clear(player, true)
        )) {
            return false;
        }
        session.state = State.GRAB_HELD;
        session.targetUuid = target.method_5667();
        session.targetId = target.method_5628();
        session.target = target;
        session.targetHadNoGravity = target.method_5740();
        session.ticks = 0;
        session.anchor = CopiedStrengthAbilityMechanics.grabAnchor(player, target);
        VanillaAbilitySoundscape.grabAcquire(
                player.method_51469(),
                session.anchor,
                target.method_5829().method_1005()
        );
        StarlightGrabNetworking.broadcastState(
                player,
                session.state,
                target.method_5628(),
                session.anchor
        );
        return true;
    }

    private static void tickGrab(class_3222 player, Session session) {
        class_1309 target = resolve(player, session);
        // A lost, invalid or other-world target ends the grab through release() then finish(), so
        // clients receive IDLE.
        if (target == null
                || target.method_37908() != player.method_37908()
                || !CopiedStrengthAbilityMechanics.validTarget(player, target)) {
            release(player, session);
            finish(player, session);
            return;
        }

        // The anchor that holdTarget returns replaces the stored one and goes out in the next
        // broadcast.
        session.anchor = CopiedStrengthAbilityMechanics.holdTarget(player, target);

        // ticks counts advancing hold ticks from 0, so the pulse sounds at 20, 40 and so on, never
        // on the first tick.
        if (session.ticks > 0 && session.ticks % 20 == 0) {
            VanillaAbilitySoundscape.grabHoldPulse(
                    player.method_51469(),
                    target.method_5829().method_1005()
            );
        }

        // The post-increment tests the old count, so state goes out at 0, 2, 4 and so on, every
        // other advancing tick.
        if ((session.ticks++ & 1) == 0) {
            StarlightGrabNetworking.broadcastState(
                    player,
                    session.state,
                    target.method_5628(),
                    session.anchor
            );
        }
    }

    /**
     * The cached entity is reused while its UUID matches and GrabOwnershipManager reports the
     * claim live. Otherwise it is looked up by UUID in the player's world and cached again. A null
     * result means the target is lost.
     */
    private static class_1309 resolve(class_3222 player, Session session) {
        if (session.targetUuid == null) {
            return null;
        }
        if (session.target != null
                && session.targetUuid.equals(session.target.method_5667())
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
     * Ownership is released first. A still-resolvable target then gets a drop sound and
     * restoreTarget with its saved gravity flag. Only the target fields are reset here, so callers
     * set the state afterward.
     */
    private static void release(class_3222 player, Session session) {
        GrabOwnershipManager.release(player, session.targetUuid);
        class_1309 target = resolve(player, session);
        if (target != null) {
            VanillaAbilitySoundscape.grabDrop(
                    player.method_51469(),
                    target.method_5829().method_1005()
            );
            CopiedStrengthAbilityMechanics.restoreTarget(
                    target,
                    session.targetHadNoGravity,
                    true
            );
        }
        session.targetUuid = null;
        session.targetId = -1;
        session.target = null;
    }

    private static void cancel(class_3222 player, Session session) {
        release(player, session);
        session.state = State.CANCELLING;
        StarlightGrabNetworking.broadcastState(
                player,
                session.state,
                -1,
                class_243.field_1353
        );
    }

    private static void finish(class_3222 player, Session session) {
        session.state = State.IDLE;
        session.ticks = 0;
        StarlightGrabNetworking.broadcastState(
                player,
                State.IDLE,
                -1,
                class_243.field_1353
        );
        removeIfEmpty(player.method_5667(), session);
    }

    private static boolean canUse(class_3222 player) {
        return player.method_5805()
                && PowerAbilityAccess.has(player, ModPowers.STARLIGHT)
                && !PowerSilenceManager.isSilenced(player);
    }

    private static Session session(class_3222 player) {
        return SESSIONS.computeIfAbsent(
                player.method_5667(),
                id -> new Session(player.method_51469().method_27983())
        );
    }

    /**
     * The two-argument remove evicts only this exact session object, never a newer one for the
     * same UUID.
     */
    private static void removeIfEmpty(UUID id, Session session) {
        if (session.state == State.IDLE && session.awaitingRelease.isEmpty()) {
            SESSIONS.remove(id, session);
        }
    }

    private static final class Session {
        private State state = State.IDLE;
        private final Set<Integer> awaitingRelease = new HashSet<>();
        private final class_5321<class_1937> worldKey;
        private UUID targetUuid;
        private class_1309 target;
        /**
         * -1 means no target, and broadcastState sends it as 0 after adding 1.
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
