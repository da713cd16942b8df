/*
 * Tracks one grab session per player, keyed by UUID, in which a single living target is held and
 * moved each server tick. A press either starts a grab by raycast or, when a session is already
 * active, cancels it. Contact during flight can also start a grab, and a throw launches the held
 * target. Ownership of the target is claimed through GrabOwnershipManager with a callback that
 * clears this player's session. A session goes from IDLE to GRAB_HELD, then through CANCELLING or
 * straight back to IDLE, and the tick ends any session whose player can no longer use the power or
 * has changed world.
 */
package lorvalin.compoundv.goldenboy;

import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.sound.VanillaAbilitySoundscape;
import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.strength.CopiedStrengthAbilityMechanics;
import lorvalin.compoundv.strength.GrabTier;
import lorvalin.compoundv.strength.GrabbedBlockManager;

import java.util.HashMap;
import java.util.Map;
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

public final class GoldenBoyGrabManager {
    /**
     * The ordinal of these constants is written into the state packet, so reordering them changes
     * what clients read.
     */
    public enum State {
        IDLE,
        GRAB_HELD,
        CANCELLING
    }

    private static final GrabTier TIER = GrabTier.LEVEL_2;
    /**
     * Holds one entry per player. An IDLE entry left by a failed grab attempt is removed on the
     * player's next advancing tick.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private GoldenBoyGrabManager() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(GoldenBoyGrabManager::tick);
        // A disconnect clears the session without broadcasting, but still releases the claim and
        // restores the target.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.field_14140, false));
        // When the player object is copied, the old player's session is cleared and clients are
        // told the new player is IDLE.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer, false);
            GoldenBoyGrabNetworking.broadcastState(newPlayer, State.IDLE, -1, class_243.field_1353);
        });
    }

    public static void press(class_3222 player) {
        if (!canUse(player)) {
            return;
        }
        // GrabbedBlockManager gets the press first; if it consumes the press, no entity grab is
        // started or cancelled.
        if (GrabbedBlockManager.handleAbilityPress(player, 3, 3)) {
            return;
        }

        Session session = session(player);
        // A second press while holding or cancelling acts as a toggle and drops the target.
        if (session.state != State.IDLE) {
            cancel(player, session);
            return;
        }
        begin(player, session);
    }

    /**
     * Returns false when nothing is held, so the caller can tell whether a throw happened.
     */
    public static boolean throwGrabbed(class_3222 player) {
        Session session = SESSIONS.get(player.method_5667());
        if (session == null || session.state != State.GRAB_HELD) {
            return false;
        }

        class_1309 target = resolve(player, session);
        // The claim is released even when the target can't be resolved, so ownership does not
        // outlive the session.
        GrabOwnershipManager.release(player, session.targetUuid);
        if (target != null) {
            VanillaAbilitySoundscape.grabThrow(player.method_51469(), target.method_5829().method_1005());
            CopiedStrengthAbilityMechanics.throwTarget(player, target, session.targetHadNoGravity, TIER);
        }
        clearTarget(session);
        finish(player, session);
        return true;
    }

    public static void clear(class_3222 player, boolean broadcast) {
        // The entry is removed before releasing, so a re-entrant clear for the same player finds
        // no session and returns early.
        Session session = SESSIONS.remove(player.method_5667());
        if (session == null) {
            return;
        }
        release(player, session);
        if (broadcast) {
            GoldenBoyGrabNetworking.broadcastState(player, State.IDLE, -1, class_243.field_1353);
        }
    }

    private static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            Session session = SESSIONS.get(player.method_5667());
            if (session == null) {
                continue;
            }
            // A session is bound to the world it was created in. Changing world or losing access
            // ends it, and clients are told.
            if (!canUse(player) || !session.worldKey.equals(player.method_51469().method_27983())) {
                clear(player, true);
                continue;
            }
            // When shouldAdvance is false, the session is frozen for this tick: no hold, no finish
            // and no counter increment.
            if (!SandevistanManager.shouldAdvance(player)) {
                continue;
            }
            if (session.state == State.GRAB_HELD) {
                tickGrab(player, session);
            } else if (session.state == State.CANCELLING) {
                finish(player, session);
            } else {
                // The two-argument remove drops the entry only if it still maps to this session.
                SESSIONS.remove(player.method_5667(), session);
            }
        }
    }

    private static void begin(class_3222 player, Session session) {
        // The range is read from the current LaserConfig on every press.
        class_1309 target = CopiedStrengthAbilityMechanics.raycastTarget(
                player,
                LaserConfig.current().grabRange,
                TIER
        );
        beginTarget(player, session, target);
    }

    /**
     * Only starts a new grab. An existing session is never replaced or cancelled by contact.
     */
    public static boolean tryFlightContactGrab(class_3222 player, class_1309 target) {
        if (player == null
                || target == null
                || !canUse(player)
                || !CopiedStrengthAbilityMechanics.validTarget(player, target, TIER)) {
            return false;
        }
        Session session = session(player);
        if (session.state != State.IDLE) {
            return false;
        }
        return beginTarget(player, session, target);
    }

    public static boolean isGrabbedBy(class_3222 holder, class_1309 target) {
        Session session = holder == null ? null : SESSIONS.get(holder.method_5667());
        return session != null
                && target != null
                && session.state == State.GRAB_HELD
                && target.method_5667().equals(session.targetUuid);
    }

    private static boolean beginTarget(class_3222 player, Session session, class_1309 target) {
        // The claim is tried last, so an invalid target never takes ownership. The registered
        // callback clears this session and broadcasts IDLE.
        if (target == null
                || !CopiedStrengthAbilityMechanics.validTarget(player, target, TIER)
                || !GrabOwnershipManager.claim(player, target, GoldenBoyGrabManager.class, () ->
                clear(player, true))) {
            return false;
        }

        session.state = State.GRAB_HELD;
        session.targetUuid = target.method_5667();
        session.target = target;
        // Saved so that release or throw can restore the target's original flag.
        session.targetHadNoGravity = target.method_5740();
        session.ticks = 0;
        session.anchor = CopiedStrengthAbilityMechanics.grabAnchor(player, target);
        VanillaAbilitySoundscape.grabAcquire(player.method_51469(), session.anchor, target.method_5829().method_1005());
        GoldenBoyGrabNetworking.broadcastState(player, session.state, target.method_5628(), session.anchor);
        return true;
    }

    private static void tickGrab(class_3222 player, Session session) {
        class_1309 target = resolve(player, session);
        // A target that is missing, in another world or no longer valid for TIER is dropped, and
        // the session goes straight to IDLE without CANCELLING.
        if (target == null || target.method_37908() != player.method_37908()
                || !CopiedStrengthAbilityMechanics.validTarget(player, target, TIER)) {
            release(player, session);
            finish(player, session);
            return;
        }

        session.anchor = CopiedStrengthAbilityMechanics.holdTarget(player, target);
        // A pulse sound plays every 20 advancing ticks (20, 40, 60 and so on), skipping tick 0
        // right after the acquire sound.
        if (session.ticks > 0 && session.ticks % 20 == 0) {
            VanillaAbilitySoundscape.grabHoldPulse(player.method_51469(), target.method_5829().method_1005());
        }
        // State is re-sent every other tick while holding
        if ((session.ticks++ & 1) == 0) {
            GoldenBoyGrabNetworking.broadcastState(player, session.state, target.method_5628(), session.anchor);
        }
    }

    /**
     * The cached entity is preferred while its UUID matches and its claim is live. Otherwise the
     * world is searched by UUID and the cache is refreshed. Returns null once the claim is no
     * longer live.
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
        if (entity instanceof class_1309 living && GrabOwnershipManager.isClaimTargetLive(player, living)) {
            session.target = living;
            return living;
        }
        return null;
    }

    private static void release(class_3222 player, Session session) {
        class_1309 target = resolve(player, session);
        GrabOwnershipManager.release(player, session.targetUuid);
        if (target != null) {
            VanillaAbilitySoundscape.grabDrop(player.method_51469(), target.method_5829().method_1005());
            // Restores the flag captured in beginTarget.
            CopiedStrengthAbilityMechanics.restoreTarget(target, session.targetHadNoGravity, true);
        }
        clearTarget(session);
    }

    private static void clearTarget(Session session) {
        session.targetUuid = null;
        session.target = null;
    }

    private static void cancel(class_3222 player, Session session) {
        release(player, session);
        session.state = State.CANCELLING;
        GoldenBoyGrabNetworking.broadcastState(player, session.state, -1, class_243.field_1353);
    }

    /**
     * Always broadcasts IDLE with no target and the default anchor, whichever state it is called
     * from.
     */
    private static void finish(class_3222 player, Session session) {
        session.state = State.IDLE;
        session.ticks = 0;
        GoldenBoyGrabNetworking.broadcastState(player, State.IDLE, -1, class_243.field_1353);
        SESSIONS.remove(player.method_5667(), session);
    }

    /**
     * Checked on press, on contact grab and every tick; failing any part ends an active session in
     * tick.
     */
    private static boolean canUse(class_3222 player) {
        return player.method_5805()
                && PowerAbilityAccess.has(player, ModPowers.GOLDEN_BOY)
                && !PowerSilenceManager.isSilenced(player);
    }

    private static Session session(class_3222 player) {
        // New sessions record the player's current world key, which tick compares against on every
        // tick.
        return SESSIONS.computeIfAbsent(player.method_5667(), id -> new Session(player.method_51469().method_27983()));
    }

    private static final class Session {
        private State state = State.IDLE;
        private final class_5321<class_1937> worldKey;
        private UUID targetUuid;
        /**
         * Cached entity that may be stale, so resolve checks it against targetUuid before use.
         */
        private class_1309 target;
        /**
         * Counts advancing hold ticks since the grab and paces both the pulse sound and the state
         * broadcasts.
         */
        private int ticks;
        private boolean targetHadNoGravity;
        private class_243 anchor = class_243.field_1353;

        private Session(class_5321<class_1937> worldKey) {
            this.worldKey = worldKey;
        }
    }
}
