/*
 * Runs the Firecracker power on the server. Its spark raycasts along the aim, shows particles and
 * a sound, and may set fire to the block hit or, with an empowered trait, to the nearest living
 * entity on the ray. Its grab keeps a claimed living entity held by a player. Mob casters only
 * spark, so their tick, release, stop, isActive and depower hooks keep no state. Player grabs live
 * in SESSIONS keyed by player UUID: pressGrab starts one, the server tick keeps the target held
 * and broadcasts its anchor, and throwGrabbed, clear or a second press ends it.
 */
package lorvalin.compoundv.firecracker;

import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.sound.VanillaAbilitySoundscape;
import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.strength.CopiedStrengthAbilityMechanics;
import lorvalin.compoundv.strength.GrabbedBlockManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1309;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class FirecrackerManager {
    /**
     * The ordinal is written into the state packet, so reordering these constants changes the
     * values clients receive.
     */
    public enum State { IDLE, GRAB_HELD }

    /** Result of a mob caster's tick; the spark is instant, so a live caster always finishes. */
    public enum MobPowerTick {
        FINISHED,
        ABORTED
    }

    /**
     * A session exists while a target is held or while a grab key is still down after a drop.
     * removeIfEmpty deletes it once it is idle with no pending release.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private FirecrackerManager() {}

    /** A mob caster can spark only while alive, powered and locked on a target. */
    public static boolean canStart(PowerCaster caster) {
        return caster != null && caster.alive() && caster.has(ModPowers.FIRECRACKER)
                && caster.lockedTarget() != null;
    }

    /**
     * Mirrors the player spark but has no empowered entity ignition. It returns true whenever the
     * caster could start, even if no fire is placed, so the ability counts as used.
     */
    public static boolean spark(PowerCaster caster) {
        if (!canStart(caster)) return false;
        var world = caster.world();
        var start = caster.eyePos();
        var end = start.method_1019(caster.aimDirection()
                .method_1021(FirecrackerConfig.current().sparkRange));
        var hit = world.method_17742(new net.minecraft.class_3959(start, end,
                net.minecraft.class_3959.class_3960.field_17558,
                net.minecraft.class_3959.class_242.field_1348, caster.entity()));
        // Particles start at 0.7 of the eye height above the feet, around hand level.
        var hand = caster.entity().method_19538().method_1031(0.0d,
                caster.entity().method_5751() * 0.7d, 0.0d);
        world.method_14199(net.minecraft.class_2398.field_29644, hand.field_1352,
                hand.field_1351, hand.field_1350, 5, 0.08d, 0.08d, 0.08d, 0.02d);
        world.method_8396(null, caster.entity().method_24515(),
                net.minecraft.class_3417.field_15145, net.minecraft.class_3419.field_15248, 0.35f, 1.45f);
        if (hit.method_17783() != net.minecraft.class_239.class_240.field_1332) return true;
        var hitPos = hit.method_17777(); var hitState = world.method_8320(hitPos);
        if (!canIgnite(hitState)) return true;
        // Fire goes on the face that was hit. If that space is not air, it falls back to the block
        // above the hit block.
        var firePos = hitPos.method_10093(hit.method_17780());
        if (!world.method_8320(firePos).method_26215()) firePos = hitPos.method_10084();
        if (!world.method_8320(firePos).method_26215() || !caster.canModifyAt(firePos)) return true;
        var fire = net.minecraft.class_4770.method_24416(world, firePos);
        if (!fire.method_26184(world, firePos)) return true;
        world.method_8501(firePos, fire);
        world.method_14199(net.minecraft.class_2398.field_11240, firePos.method_10263() + 0.5d,
                firePos.method_10264() + 0.2d, firePos.method_10260() + 0.5d, 5, 0.15d, 0.15d, 0.15d, 0.02d);
        return true;
    }
    /**
     * The spark already happened in start, so a live caster finishes on its first tick and a dead
     * or null caster aborts.
     */
    public static MobPowerTick tick(PowerCaster caster) {
        return caster == null || !caster.alive() ? MobPowerTick.ABORTED : MobPowerTick.FINISHED;
    }
    /**
     * These hooks do nothing because an instant spark leaves no per-mob state.
     */
    public static void release(PowerCaster caster) {}
    public static void stop(PowerCaster caster) {}
    public static boolean isActive(PowerCaster caster) { return false; }
    public static void depower(PowerCaster caster) {}

    public static void register() {
        // The method reference resolves to the private tick(MinecraftServer) overload, which
        // advances player grabs.
        ServerTickEvents.END_SERVER_TICK.register(FirecrackerManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.field_14140, false));
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            // On a player copy, the old entity's grab is dropped without a broadcast, and IDLE is
            // sent for the new entity.
            clear(oldPlayer, false); FirecrackerNetworking.broadcastState(newPlayer, State.IDLE, -1, net.minecraft.class_243.field_1353);
        });
    }

    public static void spark(class_3222 player) {
        if (!canUse(player)) return;
        var world = player.method_51469();
        var start = player.method_33571();
        // The look vector is normalized before scaling, so the ray is exactly sparkRange long.
        var end = start.method_1019(player.method_5828(1.0f).method_1029()
                .method_1021(FirecrackerConfig.current().sparkRange));
        var hit = world.method_17742(new net.minecraft.class_3959(start, end,
                net.minecraft.class_3959.class_3960.field_17558,
                net.minecraft.class_3959.class_242.field_1348, player));
        var hand = player.method_19538().method_1031(0.0d, player.method_5751() * 0.7d, 0.0d);
        world.method_14199(net.minecraft.class_2398.field_29644, hand.field_1352, hand.field_1351, hand.field_1350, 5, 0.08, 0.08, 0.08, 0.02);
        world.method_8396(null, player.method_24515(), net.minecraft.class_3417.field_15145, net.minecraft.class_3419.field_15248, 0.35f, 1.45f);

        if (EmpoweredPowerModifiers.hasTrait(player, EmpoweredPowerModifiers.Trait.FIRECRACKER_IGNITE_ENTITIES)) {
            // The entity search stops at the block hit point, so entities behind the hit block are
            // not reached.
            var limit = hit.method_17783() == net.minecraft.class_239.class_240.field_1332 ? hit.method_17784() : end;
            class_1309 nearest = null; double best = Double.MAX_VALUE;
            for (class_1309 candidate : world.method_8390(class_1309.class,
                    new net.minecraft.class_238(start, limit).method_1014(0.4d),
                    entity -> entity != player && entity.method_5805() && !entity.method_7325())) {
                var box = candidate.method_5829();
                // Each candidate's box is grown by 0.2 and clipped against the ray. The entry
                // point with the smallest squared distance from the eye picks the target.
                var clip = box.method_1014(0.2d).method_992(start, limit);
                if (clip.isPresent()) { double distance = start.method_1025(clip.get()); if (distance < best) { best = distance; nearest = candidate; } }
            }
            if (nearest != null) {
                nearest.method_5639(FirecrackerConfig.current().empoweredIgnitionSeconds);
                var center = nearest.method_5829().method_1005();
                world.method_14199(net.minecraft.class_2398.field_11240, center.field_1352, center.field_1351, center.field_1350, 8, 0.2d, 0.2d, 0.2d, 0.02d);
                // Igniting an entity ends the spark, so the same use places no block fire.
                return;
            }
        }

        if (hit.method_17783() != net.minecraft.class_239.class_240.field_1332) return;
        var hitPos = hit.method_17777(); var hitState = world.method_8320(hitPos);
        if (!canIgnite(hitState)) return;
        // Safe mode stops only the block fire; the effects and entity ignition above have already
        // run.
        if (!SafeModeManager.canModifyBlocks(player)) return;
        var firePos = hitPos.method_10093(hit.method_17780());
        if (!world.method_8320(firePos).method_26215()) {
            firePos = hitPos.method_10084();
        }
        if (!world.method_8320(firePos).method_26215()) return;
        var fire = net.minecraft.class_4770.method_24416(world, firePos);
        if (!fire.method_26184(world, firePos)) return;
        world.method_8501(firePos, fire);
        world.method_14199(net.minecraft.class_2398.field_11240, firePos.method_10263() + 0.5d, firePos.method_10264() + 0.2d, firePos.method_10260() + 0.5d, 5, 0.15, 0.15, 0.15, 0.02);
    }

    private static boolean canIgnite(net.minecraft.class_2680 state) {
        return state.method_50011() || state.method_26164(net.minecraft.class_3481.field_15503)
                || state.method_27852(net.minecraft.class_2246.field_10219)
                || state.method_27852(net.minecraft.class_2246.field_10479)
                || state.method_27852(net.minecraft.class_2246.field_10214);
    }

    /**
     * Checks only the melee trait, not canUse. It uses the same empoweredIgnitionSeconds as the
     * spark.
     */
    public static void onSuccessfulMeleeHit(class_3222 attacker, class_1309 target) {
        if (EmpoweredPowerModifiers.hasTrait(attacker, EmpoweredPowerModifiers.Trait.FIRECRACKER_MELEE_FIRE_ASPECT)) {
            target.method_5639(FirecrackerConfig.current().empoweredIgnitionSeconds);
        }
    }

    public static void pressGrab(class_3222 player) {
        if (!canUse(player)) return;
        // A block grab takes priority: if GrabbedBlockManager consumes the press, no entity grab
        // starts.
        if (GrabbedBlockManager.handleAbilityPress(player, 1, 1)) return;
        var session = session(player);
        // After a press that dropped a target, presses are ignored until the release packet clears
        // this flag, so one key hold cannot drop and then regrab.
        if (session.awaitingRelease) return;
        if (session.state == State.GRAB_HELD) {
            // A press while holding drops the target with velocity reset and its gravity flag
            // restored, then ends the grab. awaitingRelease keeps the idle session in the map
            // until the key is released.
            releaseGrab(player, session, false); session.awaitingRelease = true; finish(player, session); return;
        }

        var target = CopiedStrengthAbilityMechanics.raycastTarget(player);
        if (target == null
                || !GrabOwnershipManager.claim(player, target, FirecrackerManager.class,
                        () -> clear(player, true))) return;
        session.state = State.GRAB_HELD; session.targetUuid = target.method_5667();
        // The target's original no-gravity flag is stored so a drop or a throw can restore it.
        session.heldTarget = target; session.targetHadNoGravity = target.method_5740();
        session.lastAnchor = CopiedStrengthAbilityMechanics.grabAnchor(player, target);
        VanillaAbilitySoundscape.grabAcquire(player.method_51469(), session.lastAnchor, target.method_5829().method_1005());
        FirecrackerNetworking.broadcastState(player, State.GRAB_HELD, target.method_5628(), session.lastAnchor);
    }

    public static void releaseGrabKey(class_3222 player) {
        // Uses get rather than session(), so a release without a session never creates one.
        var session = SESSIONS.get(player.method_5667());
        if (session != null) { session.awaitingRelease = false; removeIfEmpty(player.method_5667(), session); }
    }

    public static boolean throwGrabbed(class_3222 player) {
        var session = SESSIONS.get(player.method_5667());
        if (session == null || session.state != State.GRAB_HELD) return false;
        // Resolved while the claim is still held, since resolveTarget accepts a target only if
        // isClaimTargetLive passes.
        var target = resolveTarget(player, session);
        GrabOwnershipManager.release(player, session.targetUuid);
        if (target != null) {
            VanillaAbilitySoundscape.grabThrow(player.method_51469(), target.method_5829().method_1005());
            CopiedStrengthAbilityMechanics.throwTarget(player, target, session.targetHadNoGravity);
        }
        session.targetUuid = null; session.heldTarget = null;
        // Returns true even when the target has vanished, because a grab was in progress.
        finish(player, session); return true;
    }

    public static void clear(class_3222 player, boolean broadcast) {
        // Removing first makes clear idempotent: a second call finds no session and returns.
        var session = SESSIONS.remove(player.method_5667());
        if (session == null) return;
        releaseGrab(player, session, false);
        if (broadcast) FirecrackerNetworking.broadcastState(player, State.IDLE, -1, net.minecraft.class_243.field_1353);
    }

    public static State getState(class_3222 player) {
        var session = SESSIONS.get(player.method_5667());
        return session == null ? State.IDLE : session.state;
    }

    private static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            var session = SESSIONS.get(player.method_5667()); if (session == null) continue;
            if (!canUse(player)) { clear(player, true); continue; }
            // The hold step is skipped on ticks where SandevistanManager.shouldAdvance is false,
            // and for sessions not in GRAB_HELD.
            if (!SandevistanManager.shouldAdvance(player) || session.state != State.GRAB_HELD) continue;
            var target = resolveTarget(player, session);
            // A missing target, one in another world, or one failing validTarget ends the grab
            // with an IDLE broadcast.
            if (target == null || target.method_37908() != player.method_37908()
                    || !CopiedStrengthAbilityMechanics.validTarget(player, target)) {
                clear(player, true); continue;
            }
            session.lastAnchor = CopiedStrengthAbilityMechanics.holdTarget(player, target);
            // The counter is post-incremented and its low bit tested, so a broadcast goes out when
            // stateTicks was 0, 2, 4 and so on, on every other advanced tick.
            if ((session.stateTicks++ & 1) == 0) FirecrackerNetworking.broadcastState(player, State.GRAB_HELD, target.method_5628(), session.lastAnchor);
        }
    }

    private static net.minecraft.class_1309 resolveTarget(class_3222 player, Session session) {
        if (session.targetUuid == null) return null;
        // The cached entity is reused only while its UUID matches and the claim is live. Otherwise
        // the UUID is looked up in the player's world and the cache is refreshed.
        if (session.heldTarget != null && session.targetUuid.equals(session.heldTarget.method_5667())
                && GrabOwnershipManager.isClaimTargetLive(player, session.heldTarget)) return session.heldTarget;
        var entity = player.method_51469().method_14190(session.targetUuid);
        if (entity instanceof net.minecraft.class_1309 living
                && GrabOwnershipManager.isClaimTargetLive(player, living)) { session.heldTarget = living; return living; }
        return null;
    }

    /**
     * Does nothing when no target is held. Otherwise it releases the claim, plays the drop sound
     * and restores the target, and preserveVelocity sets the last restoreTarget argument.
     */
    private static void releaseGrab(class_3222 player, Session session, boolean preserveVelocity) {
        if (session.targetUuid == null) return;
        GrabOwnershipManager.release(player, session.targetUuid);
        var target = resolveTarget(player, session);
        if (target != null) { VanillaAbilitySoundscape.grabDrop(player.method_51469(), target.method_5829().method_1005()); CopiedStrengthAbilityMechanics.restoreTarget(target, session.targetHadNoGravity, !preserveVelocity); }
        session.targetUuid = null; session.heldTarget = null;
    }

    private static void finish(class_3222 player, Session session) {
        session.state = State.IDLE; session.stateTicks = 0;
        FirecrackerNetworking.broadcastState(player, State.IDLE, -1, net.minecraft.class_243.field_1353);
        removeIfEmpty(player.method_5667(), session);
    }

    private static void removeIfEmpty(UUID uuid, Session session) {
        // The two-argument remove deletes the entry only while it still maps to this session.
        if (session.state == State.IDLE && !session.awaitingRelease) SESSIONS.remove(uuid, session);
    }

    private static boolean canUse(class_3222 player) {
        return player.method_5805() && PowerAbilityAccess.has(player, ModPowers.FIRECRACKER)
                && !PowerSilenceManager.isSilenced(player);
    }

    private static Session session(class_3222 player) {
        return SESSIONS.computeIfAbsent(player.method_5667(), ignored -> new Session());
    }

    private static final class Session {
        private State state = State.IDLE;
        private boolean awaitingRelease;
        private int stateTicks;
        private UUID targetUuid;
        private net.minecraft.class_1309 heldTarget;
        private boolean targetHadNoGravity;
        private net.minecraft.class_243 lastAnchor = net.minecraft.class_243.field_1353;
    }
}
