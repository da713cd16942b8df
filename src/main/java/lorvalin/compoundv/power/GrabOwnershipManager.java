/*
 * Keeps one map from each grabbed target's UUID to the Claim of the entity holding it, so a target
 * has at most one holder, and a second map of recent throws that grants a short slam immunity.
 * claim adds entries after its checks. moveHeldTarget, targetsHeldBy and the query methods read
 * them. Every claim removal goes through releaseClaim, which restores the target's saved
 * method_5740 flag, broadcasts the release and can run the owner's forcedRelease callback.
 * register hooks server events so disconnects, world changes and a prune on every server tick
 * release claims that can no longer hold. Mutators are synchronized on the class, while the maps
 * are concurrent so unsynchronized readers such as isGrabbed still see consistent entries.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.dragon.EndCrystalAbilityProxyEntity;
import lorvalin.compoundv.intangibility.IntangibilityManager;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.strength.GrabPositionNetworking;
import lorvalin.compoundv.strength.GrabbedBlockManager;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4050;

/**
 * Tracks which entity holds which grabbed target. A target can be claimed by only one holder at a
 * time, so a second holder cannot move the same target.
 */
public final class GrabOwnershipManager {
    /**
     * Keyed by target UUID, so one entry per target; a holder may appear in several entries, which
     * is why targetsHeldBy returns a list.
     */
    private static final Map<UUID, Claim> CLAIMS = new ConcurrentHashMap<>();
    /**
     * Keyed by the thrown target's UUID; entries expire lazily in hasRecentThrowSlamImmunity or in
     * the per-tick prune.
     */
    private static final Map<UUID, RecentThrow> RECENT_THROWS = new ConcurrentHashMap<>();
    /**
     * Compared squared against method_5858 in pruneInvalidClaims, so the claim breaks once the
     * pair is more than 64 apart (squared 4096).
     */
    private static final double CORRUPTED_SESSION_TETHER = 64.0;
    /**
     * A held player's method_5859 is only called once it has moved at least this far (squared 64)
     * since the last call, or once the tick interval below has passed.
     */
    private static final double HELD_PLAYER_NETWORK_SYNC_DISTANCE = 8.0;
    private static final int HELD_PLAYER_NETWORK_SYNC_INTERVAL_TICKS = 10;
    /**
     * Added to the world's method_8510 value in markThrownBy: a throw marked at 100 expires at
     * 110.
     */
    private static final int SAME_HOLDER_FLIGHT_SLAM_GRACE_TICKS = 10;

    private GrabOwnershipManager() {
    }

    public static void register() {
        // Only on the server side (method_8608 false): yields field_5814 when the target is
        // grabbed or the interacting player is intangible, otherwise field_5811.
        UseEntityCallback.EVENT.register((player, world, hand, target, hitResult) ->
                !world.method_8608() && (isGrabbed(target) || IntangibilityManager.isIntangible(player))
                        ? class_1269.field_5814 : class_1269.field_5811);
        // A leaving player is released both as a holder and as a target, and owners' forcedRelease
        // callbacks run for each claim.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            releaseAll(handler.field_14140);
            forceReleaseTarget(handler.field_14140);
        });
        // Deferred with server.execute; a joining player who is not grabbed but has method_5740
        // set gets it cleared, vertical velocity zeroed and field_6037 set.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> {
            class_3222 player = handler.field_14140;
            if (!isGrabbed(player) && player.method_5740()) {
                player.method_5875(false);
                player.method_18800(player.method_18798().field_1352, 0.0, player.method_18798().field_1350);
                player.field_6037 = true;
            }
        }));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
            releaseAll(player);
            forceReleaseTarget(player);
        });
        // Runs every server tick, so claims broken by distance, death or a world mismatch are
        // released within one tick even without an explicit release.
        ServerTickEvents.END_SERVER_TICK.register(server -> pruneInvalidClaims());
    }

    public static synchronized boolean claim(class_3222 holder, class_1309 target, Object source, Runnable forcedRelease) {
        // The cast selects the class_1309 overload; both overloads share the same rules.
        return claim((class_1309) holder, target, source, forcedRelease);
    }

    public static synchronized boolean claim(class_1309 holder, class_1309 target, Object source, Runnable forcedRelease) {
        // Rejects nulls, proxy crystals, self-grabs, pairs that fail method_5805, pairs in
        // different worlds, and targets more than four times the holder's scale.
        if (holder == null || target == null || target instanceof EndCrystalAbilityProxyEntity || holder == target
                || !holder.method_5805() || !target.method_5805() || holder.method_37908() != target.method_37908()
                || !withinScaleCapacity(holder, target, 4.0)) {
            return false;
        }

        Claim existing = CLAIMS.get(target.method_5667());
        // Re-claiming is idempotent only for the same holder with the identical source object
        // (compared with ==); any other caller gets false and the existing claim is left
        // untouched.
        if (existing != null) {
            return existing.holderUuid().equals(holder.method_5667()) && existing.source() == source;
        }

        // Prevents chains: the holder may not itself be grabbed or hold a block, and the target
        // may not be holding anything.
        if (isGrabbed(holder) || GrabbedBlockManager.isHolding(holder)
                || isHolder(target) || target.method_5765() || target.method_5782()
                || IntangibilityManager.isIntangible(target)) {
            return false;
        }

        // method_5848 and method_5772 run on the target before the claim is recorded.
        target.method_5848();
        target.method_5772();
        // The Claim constructor snapshots the target's method_5740 flag so releaseClaim can
        // restore it.
        CLAIMS.put(target.method_5667(), new Claim(holder, source, forcedRelease, target));
        normalizeGrabbedPlayer(target);
        return true;
    }

    public static synchronized void release(class_3222 holder, UUID targetUuid) {
        release((class_1309) holder, targetUuid);
    }

    /**
     * Only the current holder can release; this path passes false, so forcedRelease is not run,
     * unlike releaseAll and the forced paths.
     */
    public static synchronized void release(class_1309 holder, UUID targetUuid) {
        if (holder == null || targetUuid == null) {
            return;
        }
        Claim claim = CLAIMS.get(targetUuid);
        if (claim != null && claim.holderUuid().equals(holder.method_5667())) {
            releaseClaim(targetUuid, claim, false);
        }
    }

    public static synchronized void releaseAll(class_3222 holder) {
        releaseAll((class_1309) holder);
    }

    /**
     * Goes through forceReleaseAll, so each released claim's forcedRelease callback does run.
     */
    public static synchronized void releaseAll(class_1309 holder) {
        if (holder != null) {
            forceReleaseAll(holder);
        }
    }

    public static boolean isGrabbed(class_1297 target) {
        return target != null && CLAIMS.containsKey(target.method_5667());
    }

    /**
     * Example: target scale 2.0 over holder scale 0.5 gives 4.0, which passes at 4.0 thanks to the
     * 1e-4 tolerance; a holder scale of 0 is clamped to 0.01, and a maximumRatio below 1 is
     * treated as 1.
     */
    public static boolean withinScaleCapacity(class_1309 holder, class_1309 target, double maximumRatio) {
        if (holder == null || target == null) {
            return false;
        }
        double ratio = EntitySizeManager.scale(target) / Math.max(0.01f, EntitySizeManager.scale(holder));
        return ratio <= Math.max(1.0, maximumRatio) + 1.0e-4;
    }

    /**
     * True when either entity holds the other, so argument order does not matter.
     */
    public static boolean sameClaimPair(class_1297 first, class_1297 second) {
        if (first == null || second == null) {
            return false;
        }
        Claim claim = CLAIMS.get(first.method_5667());
        if (claim != null && claim.holderUuid().equals(second.method_5667())) {
            return true;
        }
        claim = CLAIMS.get(second.method_5667());
        return claim != null && claim.holderUuid().equals(first.method_5667());
    }

    public static Optional<UUID> holderOf(class_1297 target) {
        Claim claim = target == null ? null : CLAIMS.get(target.method_5667());
        return claim == null ? Optional.empty() : Optional.of(claim.holderUuid());
    }

    /**
     * Overwrites any earlier record for the same target, restarting the grace window.
     */
    public static void markThrownBy(class_1309 holder, class_1309 target) {
        if (holder == null || target == null || holder.method_37908() != target.method_37908()) {
            return;
        }
        class_1937 world = target.method_37908();
        RECENT_THROWS.put(target.method_5667(), new RecentThrow(
                holder.method_5667(),
                target,
                world.method_8510() + SAME_HOLDER_FLIGHT_SLAM_GRACE_TICKS
        ));
    }

    public static boolean hasRecentThrowSlamImmunity(class_1309 target, class_1309 attacker) {
        if (target == null || attacker == null || target.method_37908() != attacker.method_37908()) {
            return false;
        }
        RecentThrow throwState = RECENT_THROWS.get(target.method_5667());
        if (throwState == null) {
            return false;
        }
        // Lazy expiry; remove(key, value) drops only this exact record, so a newer markThrownBy
        // written meanwhile survives.
        if (target.method_37908().method_8510() >= throwState.expiresAt()) {
            RECENT_THROWS.remove(target.method_5667(), throwState);
            return false;
        }
        // Immunity applies only against the entity that threw; hits from anyone else are never
        // blocked.
        return throwState.holderUuid().equals(attacker.method_5667());
    }

    public static boolean blocksRecentThrowFlightSlam(class_1309 target, class_1282 source) {
        // Only the three flight-slam damage types, dealt by a class_1309 attacker, can be blocked.
        return source != null
                && source.method_5529() instanceof class_1309 attacker
                && (source.method_49708(ModDamageTypes.HOMELANDER_FLIGHT_SLAM)
                || source.method_49708(ModDamageTypes.STARLIGHT_FLIGHT_SLAM)
                || source.method_49708(ModDamageTypes.JETSTREAK_FLIGHT_SLAM))
                && hasRecentThrowSlamImmunity(target, attacker);
    }

    public static List<class_1309> targetsHeldBy(class_1309 holder) {
        if (holder == null) {
            return List.of();
        }
        // Claims whose pair fails isClaimTargetLive are skipped here but stay in the map until
        // pruned or released.
        return CLAIMS.values().stream()
                .filter(claim -> claim.holderUuid().equals(holder.method_5667()))
                .map(Claim::target)
                .filter(target -> isClaimTargetLive(holder, target))
                .toList();
    }

    public static boolean isClaimTargetLive(class_1309 holder, class_1309 target) {
        return holder != null
                && target != null
                && !holder.method_31481()
                && !target.method_31481()
                && holder.method_5805()
                && target.method_5805()
                && holder.method_37908() == target.method_37908();
    }

    private static boolean isHolder(class_1309 entity) {
        return CLAIMS.values().stream().anyMatch(c -> c.holderUuid().equals(entity.method_5667()));
    }

    /**
     * Counts grabbed blocks from GrabbedBlockManager as well as entity claims.
     */
    public static boolean isHolding(class_1297 entity) {
        return entity instanceof class_1309 living && isHolder(living)
                || GrabbedBlockManager.isHolding(entity);
    }

    public static void moveHeldTarget(class_1309 holder, class_1309 target, class_243 position) {
        Claim claim = target == null ? null : CLAIMS.get(target.method_5667());
        // Silently ignores calls from anyone who is not the recorded holder or who is in another
        // world.
        if (holder == null || target == null || position == null || claim == null
                || !claim.holderUuid().equals(holder.method_5667()) || holder.method_37908() != target.method_37908()) {
            return;
        }
        // Moves smaller than 0.01 (squared 1e-4) are skipped; field_6017 is still reset on every
        // call.
        if (target.method_19538().method_1025(position) > 1.0e-4) {
            // Players get method_5814 on every move, with the method_5859 call throttled; other
            // targets get method_5859 directly.
            if (target instanceof class_3222 player) {
                player.method_5814(position.field_1352, position.field_1351, position.field_1350);
                synchronizeMovingHeldPlayer(player, claim, position);
            } else {
                target.method_5859(position.field_1352, position.field_1351, position.field_1350);
            }
        }
        target.field_6017 = 0.0F;
    }

    private static void synchronizeMovingHeldPlayer(class_3222 player, Claim claim, class_243 position) {
        // Example: last sync at tick 100 and position P; a 3-block move at tick 105 is skipped,
        // but tick 110 or an 8-block move syncs and resets both markers.
        long now = player.method_51469().method_8510();
        boolean travelledFarEnough = claim.lastNetworkSyncPosition == null
                || claim.lastNetworkSyncPosition.method_1025(position) >= HELD_PLAYER_NETWORK_SYNC_DISTANCE * HELD_PLAYER_NETWORK_SYNC_DISTANCE;
        boolean heartbeatDue = now - claim.lastNetworkSyncTick >= HELD_PLAYER_NETWORK_SYNC_INTERVAL_TICKS;
        if (!travelledFarEnough && !heartbeatDue) {
            return;
        }
        player.method_5859(position.field_1352, position.field_1351, position.field_1350);
        claim.lastNetworkSyncPosition = position;
        claim.lastNetworkSyncTick = now;
    }

    /**
     * Releases every claim in which the entity is either the holder or the target.
     */
    public static synchronized void onEntityUnavailable(class_1309 entity) {
        if (entity == null) {
            return;
        }
        // Both calls are needed because the entity may be a holder in some claims and the target
        // in one.
        forceReleaseAll(entity);
        forceReleaseTarget(entity);
    }

    /**
     * A grabbed target that damages its own holder breaks free when that single hit takes at least
     * 20% of the holder's maximum health. Flight-tunnel crush damage never counts, and damage that
     * took no health does not trigger a release.
     */
    public static synchronized void onAppliedDamage(class_1309 victim, class_1282 source, double appliedDamage) {
        // The Claim is looked up with the attacker as target and must name the victim as holder,
        // so only a held target hitting its own holder counts.
        if (source.method_49708(ModDamageTypes.FLIGHT_TUNNEL_CRUSH) || appliedDamage <= 0.0
                || !(source.method_5529() instanceof class_1309 holder)) {
            return;
        }
        Claim claim = CLAIMS.get(holder.method_5667());
        if (claim == null || !claim.holderUuid().equals(victim.method_5667())) {
            return;
        }
        // Example: method_6063 of 20 gives a threshold of 4; a 3.9 hit is ignored, while 4.0
        // passes thanks to the 1e-6 tolerance and releases with the callback run.
        double threshold = Math.max(0.0, victim.method_6063() * 0.20);
        if (appliedDamage + 1.0e-6 < threshold) {
            return;
        }
        releaseClaim(holder.method_5667(), claim, true);
    }

    private static void forceReleaseAll(class_1309 holder) {
        // Iterates a copy because releaseClaim removes entries during the loop.
        for (Map.Entry<UUID, Claim> entry : List.copyOf(CLAIMS.entrySet())) {
            if (entry.getValue().holderUuid().equals(holder.method_5667())) {
                releaseClaim(entry.getKey(), entry.getValue(), true);
            }
        }
    }

    private static synchronized void forceReleaseTarget(class_1309 target) {
        Claim claim = CLAIMS.get(target.method_5667());
        if (claim != null) {
            releaseClaim(target.method_5667(), claim, true);
        }
    }

    private static synchronized void pruneInvalidClaims() {
        // Throw records go once their target is gone, fails method_31481, or its world time has
        // reached expiresAt.
        RECENT_THROWS.entrySet().removeIf(entry -> {
            RecentThrow recent = entry.getValue();
            class_1309 target = recent == null ? null : recent.target();
            return target == null
                    || target.method_31481()
                    || target.method_37908().method_8510() >= recent.expiresAt();
        });
        for (Map.Entry<UUID, Claim> entry : List.copyOf(CLAIMS.entrySet())) {
            Claim claim = entry.getValue();
            class_1309 holder = claim.holder();
            class_1309 target = claim.target();
            // Mirrors isClaimTargetLive and adds the distance tether; any failing claim is
            // force-released with its callback.
            boolean invalid = holder == null || target == null
                    || holder.method_31481() || target.method_31481()
                    || !holder.method_5805() || !target.method_5805()
                    || holder.method_37908() != target.method_37908()
                    || holder.method_5858(target) > CORRUPTED_SESSION_TETHER * CORRUPTED_SESSION_TETHER;
            if (invalid) {
                releaseClaim(entry.getKey(), claim, true);
            }
        }
    }

    private static void releaseClaim(UUID targetUuid, Claim claim, boolean notifyOwner) {
        // Identity check: a claim already removed or replaced under the same UUID is left alone.
        if (claim == null || CLAIMS.get(targetUuid) != claim) {
            return;
        }
        // Runs before removal, while the pair is still recorded.
        synchronizeHeldPlayer(claim.holder(), claim.target());
        // remove(key, claim) repeats the identity guard, so the rest runs once per claim.
        if (!CLAIMS.remove(targetUuid, claim)) {
            return;
        }
        class_1309 target = claim.target();
        // Flag and field_6017 are restored only when the target fails method_31481; broadcast and
        // dimension reset run regardless.
        if (target != null && !target.method_31481()) {
            target.method_5875(claim.originalNoGravity());
            target.field_6017 = 0.0F;
        }
        GrabPositionNetworking.broadcastReleased(claim.target());
        restoreGrabbedDimensions(claim.target());
        // The callback runs last, after the map and the target are already updated.
        if (notifyOwner && claim.forcedRelease() != null) {
            // Lets the owning system drop its own grab state.
            claim.forcedRelease().run();
        }
    }

    private static void normalizeGrabbedPlayer(class_1309 target) {
        // Same pose and dimension calls as restoreGrabbedDimensions, preceded by cancelling
        // flight.
        if (target instanceof class_3222 player) {
            // Ends any flight and puts the grabbed player into the standing pose and dimensions.
            LaserVisionManager.cancelFlightForGrab(player);
            player.method_23670();
            player.method_5796(false);
            player.method_18380(class_4050.field_18076);
            player.method_18382();
        }
    }

    /**
     * Returns a released player to the standing pose and dimensions.
     */
    private static void restoreGrabbedDimensions(class_1309 target) {
        if (target instanceof class_3222 player) {
            player.method_23670();
            player.method_5796(false);
            player.method_18380(class_4050.field_18076);
            player.method_18382();
        }
    }

    private static void synchronizeHeldPlayer(class_1309 holder, class_1309 target) {
        // Skips non-player targets, pairs where either side has method_31481 set, and pairs split
        // across worlds.
        if (!(target instanceof class_3222 player) || player.method_31481()
                || holder == null || holder.method_31481()
                || holder.method_37908() != target.method_37908()) {
            return;
        }
        // Sends the player's current position once as the claim ends.
        player.method_5859(player.method_23317(), player.method_23318(), player.method_23321());
    }

    /**
     * Holds live references to holder and target so pruning and targetsHeldBy can test them
     * directly; only the two sync fields change after construction, written by
     * synchronizeMovingHeldPlayer.
     */
    private static final class Claim {
        private final class_1309 holder;
        private final Object source;
        private final Runnable forcedRelease;
        private final class_1309 target;
        private final boolean originalNoGravity;
        private class_243 lastNetworkSyncPosition;
        private long lastNetworkSyncTick;

        private Claim(class_1309 holder, Object source, Runnable forcedRelease, class_1309 target) {
            this.holder = holder;
            this.source = source;
            this.forcedRelease = forcedRelease;
            this.target = target;
            this.originalNoGravity = target.method_5740();
            this.lastNetworkSyncPosition = target.method_19538();
            this.lastNetworkSyncTick = target.method_37908().method_8510();
        }

        private UUID holderUuid() {
            return holder.method_5667();
        }

        private class_1309 holder() {
            return holder;
        }

        private Object source() {
            return source;
        }

        private Runnable forcedRelease() {
            return forcedRelease;
        }

        private class_1309 target() {
            return target;
        }

        private boolean originalNoGravity() {
            return originalNoGravity;
        }
    }

    /**
     * Keeps the target reference so the prune can read its world's time for expiry.
     */
    private record RecentThrow(UUID holderUuid, class_1309 target, long expiresAt) {
    }
}
