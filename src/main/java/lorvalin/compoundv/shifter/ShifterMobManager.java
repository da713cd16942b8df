/*
 * Drives server-side behavior for mobs holding the shifter power: each call to tick finds a nearby
 * player as a victim, picks a disguise (another player's identity, or one of a fixed list of mob
 * forms), morphs into it over a 60-tick transition, then hands control to
 * ShifterMobImitationController. Per-mob progress lives in a State kept in a weak map keyed by the
 * mob, and the same map holds client-side disguises set through setClientActive. Appearance
 * changes go out through ShifterNetworking when a transition starts, every 10 ticks during it,
 * when it ends, and to new viewers once register has hooked entity tracking. writeNbt and readNbt
 * persist part of the state, while onDeath and onDepowered tear it down.
 */
package lorvalin.compoundv.shifter;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.MobPowersConfig;
import lorvalin.compoundv.mixin.PlayerModelPartsAccessor;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.power.mob.MobVSystemManager;
import lorvalin.compoundv.size.EntitySizeManager;

import com.mojang.authlib.properties.Property;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.minecraft.class_11;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/** Server-authoritative body and behavior controller for possessed mobs. */
public final class ShifterMobManager {
    /**
     * Entity-type tag under the mod's own id; isNaturalHost tests membership, and the tag's
     * contents are defined outside this class.
     */
    private static final class_6862<class_1299<?>> NATURAL_HOSTS =
            class_6862.method_40092(class_7924.field_41266, TheBoysMod.id("shifter/natural_hosts"));
    /**
     * Candidate forms for innocentDisguise. The snow golem entry is the one dropped in warm
     * biomes.
     */
    private static final List<class_1299<?>> INNOCENT_FORMS = List.of(
            class_1299.field_6077, class_1299.field_6147, class_1299.field_6055, class_1299.field_6115,
            class_1299.field_6085, class_1299.field_6093, class_1299.field_6047);
    /**
     * Weak keys let an entry go once nothing else holds the mob. The synchronized wrapper makes
     * each single call, including computeIfAbsent, run under one lock; tick and setClientActive
     * both write here.
     */
    private static final Map<class_1308, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds only enabled servers; absence means the rule is off, which is what playerTestRule's
     * default of false reads.
     */
    private static final Map<MinecraftServer, Boolean> PLAYER_TEST_RULE = new WeakHashMap<>();
    /**
     * Fixed modifier id so ensureScanFollowRange and onDepowered can find, replace and remove the
     * same follow-range boost.
     */
    private static final UUID FOLLOW_RANGE_MODIFIER = UUID.fromString("d9de926b-9f5e-4324-84fc-35a702bce8f1");
    /**
     * Guards register so repeated calls add only one tracking listener.
     */
    private static boolean registered;

    private ShifterMobManager() {
    }

    /**
     * Sends a newly tracking viewer the current look: during a transition it sends source, target
     * and ticks left, otherwise the active disguise with a null target and 0, because
     * transitionRemaining returns 0 when there is no target.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        EntityTrackingEvents.START_TRACKING.register((tracked, viewer) -> {
            if (tracked instanceof class_1308 mob && isShifter(mob)) {
                State state = STATES.get(mob);
                if (state != null) {
                    ShifterNetworking.sendMobAppearance(viewer, mob,
                            state.transitionTarget == null ? state.active : state.transitionSource,
                            state.transitionTarget, state.transitionRemaining(mob.method_37908().method_8510()));
                }
            }
        });
    }

    /**
     * Null mobs are never hosts.
     */
    public static boolean isNaturalHost(class_1308 mob) {
        return mob != null && mob.method_5864().method_20210(NATURAL_HOSTS);
    }

    /**
     * When on, chooseDisguise always copies the victim, tick forces a switch to the victim's
     * identity, and validVictim accepts players for whom method_7337 is true. A null server is
     * ignored.
     */
    public static void setPlayerTestRule(MinecraftServer server, boolean enabled) {
        if (server == null) {
            return;
        }
        if (enabled) {
            PLAYER_TEST_RULE.put(server, true);
        } else {
            PLAYER_TEST_RULE.remove(server);
        }
    }

    public static boolean playerTestRule(MinecraftServer server) {
        return server != null && PLAYER_TEST_RULE.getOrDefault(server, false);
    }

    /**
     * Returns early unless the mob is alive, is a shifter, and its world's method_8608 flag is
     * false (setClientActive requires the opposite flag). Order matters: follow range and
     * controller authority are set up before any transition or victim logic.
     */
    public static void tick(class_1308 mob) {
        if (mob == null || mob.method_37908().method_8608() || !mob.method_5805() || !isShifter(mob)) {
            return;
        }
        // The first tick records the mob's own gravity flag as originalNoGravity, so later trait
        // changes can be undone by applyStableForm and onDepowered.
        State state = STATES.computeIfAbsent(mob, ignored -> new State(mob.method_5740()));
        mob.method_5971();
        ensureScanFollowRange(mob);
        ShifterMobImitationController.prepareNavigation(mob);
        long now = mob.method_37908().method_8510();
        ShifterMobImitationController.claimAuthority(mob, now);
        // Drops path-failure entries whose expiry tick has passed, so a player skipped in
        // acquireVictim can be picked again.
        state.failedPaths.entrySet().removeIf(entry -> entry.getValue() <= now);

        // On finishing, the target is adopted only if the body still fits; otherwise active keeps
        // its previous value, possibly null. The transition fields are cleared either way, so a
        // blocked morph does not repeat.
        if (state.transitionTarget != null && now >= state.transitionEndTick) {
            ShifterDisguise target = state.transitionTarget;
            if (fits(mob, target)) {
                state.active = target;
            }
            state.transitionSource = null;
            state.transitionTarget = null;
            state.transitionEndTick = 0;
            applyStableForm(mob, state);
            ShifterNetworking.broadcastMobAppearance(mob, state.active, null, 0);
        }
        if (state.transitionTarget != null) {
            // Example: a transition begun at tick 1003 ends at 1063; rebroadcasts happen at 1010,
            // 1020 through 1060, carrying 53, 43 through 3 ticks left.
            if (now % 10L == 0L) {
                ShifterNetworking.broadcastMobAppearance(mob, state.transitionSource, state.transitionTarget,
                        state.transitionRemaining(now));
            }
            // While morphing, the tick ends here: any player combat target is cleared, and no
            // victim or imitation logic runs until the transition is over.
            ShifterMobImitationController.claimDuringTransition(mob, now, state.transitionRemaining(now));
            mob.method_5942().method_6340();
            clearPlayerCombatTarget(mob);
            return;
        }
        tickTraits(mob, state, resolveVictim(mob, state.victimUuid));

        class_3222 victim = resolveVictim(mob, state.victimUuid);
        // Notifies the controller only when a victim was held, then clears it. If the controller
        // reports it handled the tick, no scan runs; otherwise scanning waits for nextScanTick.
        if (victim == null) {
            if (state.victimUuid != null) {
                ShifterMobImitationController.onVictimUnavailable(mob, now);
            }
            state.victimUuid = null;
            if (ShifterMobImitationController.tickWithoutVictim(mob, now)) {
                return;
            }
            if (now >= state.nextScanTick) {
                acquireVictim(mob, state, now);
            }
            return;
        }
        // A victim exists but no disguise does, for example when chooseDisguise returned null or
        // the form did not fit. The players are regrouped each tick and a disguise is retried; if
        // the victim has no group entry, the set of just the victim is used.
        if (state.active == null) {
            var candidates = ((class_3218) mob.method_37908()).method_8503()
                    .method_3760()
                    .method_14571()
                    .stream()
                    .filter(player -> player.method_37908() == mob.method_37908() && player.method_5805()
                            && !player.method_7325())
                    .toList();
            Set<UUID> group = playerGroups(candidates, ShifterConfig.current().mobPlayerGroupRadius)
                    .getOrDefault(victim.method_5667(), Set.of(victim.method_5667()));
            ShifterDisguise disguise = chooseDisguise(mob, victim, group, state.active);
            if (disguise != null) {
                beginTransition(mob, state, disguise, now);
            }
            return;
        }
        // Under the test rule, a mob not already wearing the victim's identity starts morphing
        // into it. If that form does not fit, no transition starts and the tick falls through to
        // imitation with the current disguise.
        if (playerTestRule(((class_3218) mob.method_37908()).method_8503())
                && (state.active.kind() != ShifterDisguise.Kind.PLAYER
                || !victim.method_5667().equals(state.active.playerUuid()))) {
            beginTransition(mob, state, playerDisguise(victim), now);
            if (state.transitionTarget != null) {
                return;
            }
        }
        ShifterMobImitationController.tick(mob, state.active, victim, now);
    }

    /**
     * The next scan is scheduled first, so every early return still waits a full randomized delay.
     */
    private static void acquireVictim(class_1308 mob, State state, long now) {
        state.nextScanTick = now + randomizedScanDelay(mob);
        class_3218 world = (class_3218) mob.method_37908();
        double range = ShifterConfig.current().mobScanRange;
        double rangeSquared = range * range;
        // present feeds the grouping, so group sizes count every eligible player in this world,
        // not only those inside scan range.
        List<class_3222> present = world.method_8503().method_3760().method_14571().stream()
                .filter(player -> player.method_37908() == world && player.method_5805() && !player.method_31481()
                        && !player.method_7325())
                .toList();
        List<class_3222> local = present.stream()
                .filter(ShifterMobManager::validVictim)
                .filter(player -> mob.method_5858(player) <= rangeSquared)
                .filter(player -> !state.failedPaths.containsKey(player.method_5667()))
                .collect(Collectors.toCollection(ArrayList::new));
        if (local.isEmpty()) {
            return;
        }
        Map<UUID, Set<UUID>> groups = playerGroups(present, ShifterConfig.current().mobPlayerGroupRadius);
        // Prefers isolated players, then nearer ones. Example: a lone player 30 blocks away sorts
        // before a pair 10 blocks away, because group size 1 beats 2.
        local.sort(Comparator
                .comparingInt((class_3222 player) -> groups.getOrDefault(player.method_5667(), Set.of()).size())
                .thenComparingDouble(mob::method_5858));
        // At most 4 candidates are path-checked per scan. Each failure is remembered for
        // mobPathFailureMemoryTicks and skipped by later scans until it expires.
        int checks = Math.min(4, local.size());
        for (int index = 0; index < checks; index++) {
            class_3222 candidate = local.get(index);
            class_11 path = mob.method_5942().method_6349(candidate, 2);
            if (!hasPlausibleApproach(mob, candidate, path)) {
                state.failedPaths.put(candidate.method_5667(),
                        now + ShifterConfig.current().mobPathFailureMemoryTicks);
                continue;
            }
            state.victimUuid = candidate.method_5667();
            state.nextPathValidationTick = now + 80L;
            ShifterDisguise disguise = chooseDisguise(mob, candidate,
                    groups.getOrDefault(candidate.method_5667(), Set.of(candidate.method_5667())), state.active);
            // The victim is kept even when no disguise is found; tick then retries the choice
            // through its active == null branch.
            if (disguise == null) {
                return;
            }
            beginTransition(mob, state, disguise, now);
            mob.method_5942().method_6334(path, 0.9);
            return;
        }
    }

    private static ShifterDisguise chooseDisguise(class_1308 mob, class_3222 victim, Set<UUID> victimGroup,
            ShifterDisguise current) {
        // Other candidates are drawn from every world on the server, but victimGroup comes from
        // players in the victim's world only, so players elsewhere are never excluded as group
        // members. The player the mob already copies is excluded, so a new choice changes
        // identity.
        if (playerTestRule(victim.method_5682())) {
            return playerDisguise(victim);
        }
        List<class_3222> identities = victim.method_5682().method_3760().method_14571().stream()
                .filter(player -> player.method_5805() && !player.method_7325())
                .filter(player -> !victimGroup.contains(player.method_5667()))
                .filter(player -> current == null || current.kind() != ShifterDisguise.Kind.PLAYER
                        || !player.method_5667().equals(current.playerUuid()))
                .collect(Collectors.toCollection(ArrayList::new));
        if (!identities.isEmpty()) {
            class_3222 identity = identities.get(mob.method_6051().method_43048(identities.size()));
            return playerDisguise(identity);
        }
        return innocentDisguise(mob, current);
    }

    private static ShifterDisguise playerDisguise(class_3222 player) {
        // Copies the first textures property of the player's profile; texture and signature stay
        // null when it is missing or unsigned. The parts byte is read from the player's tracked
        // data through the mixin accessor.
        Property property = player.method_7334().getProperties().get("textures").stream().findFirst()
                .orElse(null);
        String texture = property == null ? null : property.getValue();
        String signature = property != null && property.hasSignature() ? property.getSignature() : null;
        byte parts = player.method_5841().method_12789(PlayerModelPartsAccessor.compoundv$getPlayerModelParts());
        return ShifterDisguise.player(player.method_5667(), player.method_7334().getName(),
                texture, signature, ShifterManager.isSlimTexture(texture), parts);
    }

    private static ShifterDisguise innocentDisguise(class_1308 mob, ShifterDisguise current) {
        // Works on a copy so the shared list is never changed. The current mob form is removed
        // only while more than one choice remains, so a repeat is still possible when nothing else
        // is left.
        List<class_1299<?>> choices = new ArrayList<>(INNOCENT_FORMS);
        if (current != null && current.kind() == ShifterDisguise.Kind.MOB && current.entityTypeId() != null
                && choices.size() > 1) {
            choices.removeIf(type -> class_7923.field_41177.method_10221(type).equals(current.entityTypeId()));
        }
        // Snow golems are left out of biomes warmer than 0.2.
        if (mob.method_37908().method_23753(mob.method_24515()).comp_349().method_8712() > 0.2F) {
            choices.remove(class_1299.field_6047);
        }

        // Draws types at random without replacement. Each one is created only to take its saved
        // data, then sanitized; types that are not living or that fail sanitizing are skipped, and
        // null comes back if all fail.
        while (!choices.isEmpty()) {
            class_1299<?> type = choices.remove(mob.method_6051().method_43048(choices.size()));
            class_1297 created = type.method_5883(mob.method_37908());
            if (!(created instanceof class_1309 living)) {
                continue;
            }
            class_2487 raw = new class_2487();
            living.method_5647(raw);
            var safe = ShifterAppearanceSanitizer.sanitize(raw);
            if (safe != null) {
                return ShifterDisguise.mob(class_7923.field_41177.method_10221(type),
                        type.method_5897().getString(), ShifterClassifier.classify(living),
                        safe.nbt(), safe.hash(), safe.description());
            }
        }
        return null;
    }

    /**
     * Callers reach this only outside a transition, so an in-progress morph is never overwritten.
     * On the first morph the source is a snapshot of the mob's own look.
     */
    private static void beginTransition(class_1308 mob, State state, ShifterDisguise target, long now) {
        if (!fits(mob, target)) {
            // Keep the old body and choose again later. The old appearance stays synchronized.
            return;
        }
        ShifterDisguise source = state.active != null ? state.active : captureOriginal(mob);
        state.transitionSource = source;
        state.transitionTarget = target;
        state.transitionEndTick = now + 60L;
        ShifterNetworking.broadcastMobAppearance(mob, source, target, 60);
    }

    /**
     * If the sanitizer rejects the mob's data, the snapshot uses empty NBT, the hash "original"
     * and an empty description, so a source always exists.
     */
    private static ShifterDisguise captureOriginal(class_1308 mob) {
        class_2487 raw = new class_2487();
        mob.method_5647(raw);
        var safe = ShifterAppearanceSanitizer.sanitize(raw);
        class_2960 id = class_7923.field_41177.method_10221(mob.method_5864());
        return ShifterDisguise.mob(id, mob.method_5864().method_5897().getString(),
                ShifterClassifier.classify(mob), safe == null ? new class_2487() : safe.nbt(),
                safe == null ? "original" : safe.hash(), safe == null ? "" : safe.description());
    }

    private static void moveTowardVictim(class_1308 mob, class_3222 player, State state, long now) {
        ShifterDisguise disguise = state.active;
        if (disguise == null || disguise.kind() == ShifterDisguise.Kind.PLAYER) {
            state.nextMoveTick = now + 30L + mob.method_6051().method_43048(31);
            class_11 combatPath = mob.method_5942().method_6349(player, 2);
            if (hasCompletePath(mob, player, combatPath)) {
                mob.method_5942().method_6334(combatPath, 0.9);
            }
            return;
        }
        BehaviorProfile behavior = behavior(disguise.entityTypeId());
        state.nextMoveTick = now + behavior.minimumPauseTicks
                + mob.method_6051().method_43048(
                        Math.max(1, behavior.maximumPauseTicks - behavior.minimumPauseTicks + 1));
        double desired = ShifterConfig.current().mobPreferredApproachDistance * behavior.distanceMultiplier;
        if (mob.method_5858(player) <= Math.pow(desired + 4.0, 2.0)
                && mob.method_6051().method_43058() < behavior.idleChance) {
            mob.method_5942().method_6340();
            return;
        }
        class_243 target = player.method_19538();
        class_243 fromVictim = mob.method_19538().method_1020(target);
        if (fromVictim.method_37268() < 0.0001) {
            float angle = mob.method_6051().method_43057() * (float) (Math.PI * 2.0);
            fromVictim = new class_243(Math.cos(angle), 0.0, Math.sin(angle));
        }
        class_243 anchor = target.method_1019(fromVictim.method_1029().method_1021(desired));
        double side = (mob.method_6051().method_43058() - 0.5) * behavior.lateralWander;
        class_243 lateral = new class_243(-fromVictim.field_1350, 0.0, fromVictim.field_1352).method_1029()
                .method_1021(side);
        class_2338 destination = class_2338.method_49638(anchor.method_1019(lateral));
        class_11 path = mob.method_5942().method_6348(destination, 2);
        if (path != null && path.method_21655()) {
            mob.method_5942().method_6334(path, behavior.speed);
        }
    }

    private static BehaviorProfile behavior(class_2960 type) {
        if (type == null) {
            return BehaviorProfile.FARM;
        }
        if (type.equals(class_7923.field_41177.method_10221(class_1299.field_6055))) {
            return BehaviorProfile.WOLF;
        }
        if (type.equals(class_7923.field_41177.method_10221(class_1299.field_6077))) {
            return BehaviorProfile.VILLAGER;
        }
        if (type.equals(class_7923.field_41177.method_10221(class_1299.field_6147))) {
            return BehaviorProfile.GOLEM;
        }
        if (type.equals(class_7923.field_41177.method_10221(class_1299.field_6047))) {
            return BehaviorProfile.SNOW_GOLEM;
        }
        return BehaviorProfile.FARM;
    }

    private static boolean hasCompletePath(class_1308 mob, class_3222 player, class_11 supplied) {
        class_11 path = supplied == null ? mob.method_5942().method_6349(player, 2) : supplied;
        return path != null && path.method_21655();
    }

    /** The boosted scan may return an imperfect path; this is only a cheap eligibility gate. */
    private static boolean hasPlausibleApproach(class_1308 mob, class_3222 player, class_11 path) {
        // Null paths are rejected and complete paths accepted outright; partial paths must also
        // pass the height and end-point checks below.
        if (path == null) {
            return false;
        }
        if (path.method_21655()) {
            return true;
        }
        // Example: a mob at y 64 and a player at y 80 differ by 16, over 12, so a partial path is
        // rejected.
        if (Math.abs(mob.method_23318() - player.method_23318()) > 12.0) {
            return false;
        }
        // An incomplete path is still accepted when it ends close to the player.
        return path.method_38() > 1 && path.method_21656() <= 10.0f;
    }

    /**
     * Builds connected groups where players chain together through pairs within radius, so
     * membership is transitive. Example with radius 6: A–B 5 apart and B–C 5 apart put A, B and C
     * together even though A–C is 10. All members map to one shared Set instance.
     */
    private static Map<UUID, Set<UUID>> playerGroups(List<class_3222> players, double radius) {
        Map<UUID, Set<UUID>> result = new HashMap<>();
        double radiusSquared = radius * radius;
        for (class_3222 start : players) {
            if (result.containsKey(start.method_5667())) {
                continue;
            }
            Set<UUID> group = new HashSet<>();
            ArrayDeque<class_3222> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                class_3222 current = queue.removeFirst();
                // A player can be queued more than once before being visited; add returning false
                // skips the repeats.
                if (!group.add(current.method_5667())) {
                    continue;
                }
                for (class_3222 other : players) {
                    if (!group.contains(other.method_5667()) && current.method_5858(other) <= radiusSquared) {
                        queue.add(other);
                    }
                }
            }
            for (UUID member : group) {
                result.put(member, group);
            }
        }
        return result;
    }

    /**
     * Looks the victim up by UUID among the server's players and rejects it if it left the world
     * or stopped being valid.
     */
    private static class_3222 resolveVictim(class_1308 mob, UUID id) {
        if (id == null || !(mob.method_37908() instanceof class_3218 world)) {
            return null;
        }
        class_3222 player = world.method_8503().method_3760().method_14602(id);
        if (player == null || player.method_37908() != world || !validVictim(player)) {
            return null;
        }
        // Keeps the victim up to 1.25 times the scan range, so one found near the edge is not
        // dropped at once. Example: range 32 keeps it out to 40.
        double range = ShifterConfig.current().mobScanRange * 1.25;
        return mob.method_5858(player) <= range * range ? player : null;
    }

    private static boolean validVictim(class_3222 player) {
        return player != null && player.method_5805() && !player.method_31481() && !player.method_7325()
                && (!player.method_7337() || playerTestRule(player.method_5682()));
    }

    /**
     * Only a player target is cleared; other targets are left in place.
     */
    private static void clearPlayerCombatTarget(class_1308 mob) {
        if (mob.method_5968() instanceof class_3222) {
            mob.method_5980(null);
        }
    }

    /**
     * Returns base plus a random 0 to base/2 − 1. Example: base 100 gives 100 to 149; base 1
     * always gives 1, since the bound is held at 1.
     */
    private static int randomizedScanDelay(class_1308 mob) {
        int base = ShifterConfig.current().mobScanIntervalTicks;
        return base + mob.method_6051().method_43048(Math.max(1, base / 2));
    }

    /** Temporary follow-range boost that lets the mob notice players up to the configured scan range. */
    private static void ensureScanFollowRange(class_1308 mob) {
        // The boost equals the scan range minus the attribute's method_6201 value, floored at 0.
        // Example: range 48 and value 16 give 32. An unchanged amount returns early so the
        // modifier is not re-added each tick; a changed one is removed before re-adding, and 0
        // leaves none.
        class_1324 attribute = mob.method_5996(class_5134.field_23717);
        if (attribute == null) {
            return;
        }
        class_1322 old = attribute.method_6199(FOLLOW_RANGE_MODIFIER);
        double amount = Math.max(0.0, ShifterConfig.current().mobScanRange - attribute.method_6201());
        if (old != null && Math.abs(old.method_6186() - amount) < 0.000001) {
            return;
        }
        if (old != null) {
            attribute.method_6200(FOLLOW_RANGE_MODIFIER);
        }
        if (amount > 0.0) {
            attribute.method_26835(new class_1322(FOLLOW_RANGE_MODIFIER,
                    "Shifter awareness range", amount, class_1322.class_1323.field_6328));
        }
    }

    private static boolean isShifter(class_1308 mob) {
        return MobPowerManager.hasEffectivePower(mob, ModPowers.THE_SHIFTER);
    }

    /**
     * True only for a living shifter while mob AI is enabled in config and MobVSystemManager
     * reports no severe penalty.
     */
    public static boolean ownsMobAi(class_1308 mob) {
        return mob != null && mob.method_5805() && isShifter(mob)
                && MobPowersConfig.current().mobAIEnabled
                && !MobVSystemManager.hasSeverePenalty(mob);
    }

    public static ShifterDisguise active(class_1308 mob) {
        State state = mob == null ? null : STATES.get(mob);
        return state == null ? null : state.active;
    }

    /**
     * Runs only when the world's method_8608 flag is true. Disguises are compared by entryId, so
     * an update naming the same entry makes no change; null removes the state, and a new state
     * records the mob's gravity flag on this side.
     */
    public static void setClientActive(class_1308 mob, ShifterDisguise disguise) {
        if (mob == null || !mob.method_37908().method_8608()) {
            return;
        }
        State existing = STATES.get(mob);
        if (existing == null && disguise == null) {
            return;
        }
        if (existing != null && Objects.equals(
                existing.active == null ? null : existing.active.entryId(),
                disguise == null ? null : disguise.entryId())) {
            return;
        }
        if (disguise == null) {
            STATES.remove(mob);
        } else {
            State state = STATES.computeIfAbsent(mob, ignored -> new State(mob.method_5740()));
            state.active = disguise;
        }
        mob.method_18382();
    }

    public static void onDamageApplied(class_1308 mob, class_1282 source, boolean successful) {
        if (mob != null && isShifter(mob)) {
            ShifterMobImitationController.onDamageApplied(mob, source, successful);
        }
    }

    /**
     * The clear broadcast is sent only when state existed, so mobs that never shifted send
     * nothing.
     */
    public static void onDeath(class_1308 mob) {
        if (mob == null) {
            return;
        }
        ShifterMobImitationController.onDeath(mob);
        if (STATES.remove(mob) != null) {
            ShifterNetworking.broadcastMobAppearance(mob, null, null, 0);
        }
    }

    /**
     * The state is reset rather than removed: disguise, transition, victim and failed paths are
     * cleared, the next scan is pushed out, and the original gravity flag is restored. The
     * follow-range boost is removed even when no state exists.
     */
    public static void onDepowered(class_1308 mob) {
        State removed = STATES.get(mob);
        ShifterMobImitationController.onDepowered(mob);
        class_1324 followRange = mob.method_5996(class_5134.field_23717);
        if (followRange != null) {
            followRange.method_6200(FOLLOW_RANGE_MODIFIER);
        }
        if (removed != null) {
            removed.active = null;
            removed.transitionSource = null;
            removed.transitionTarget = null;
            removed.transitionEndTick = 0;
            removed.victimUuid = null;
            removed.failedPaths.clear();
            removed.nextScanTick = mob.method_37908().method_8510() + randomizedScanDelay(mob);
            mob.method_5875(removed.originalNoGravity);
            mob.method_18382();
        }
        if (removed != null) {
            ShifterNetworking.broadcastMobAppearance(mob, null, null, 0);
        }
    }

    /**
     * Returns an empty compound when there is no state. Otherwise OriginalNoGravity and NextScan
     * are always written, so a saved state is never empty, which readNbt uses to tell the two
     * apart. Transition fields and failed paths are not saved, so a mob saved mid-morph reloads in
     * its previous form.
     */
    public static class_2487 writeNbt(class_1308 mob) {
        State state = STATES.get(mob);
        class_2487 nbt = new class_2487();
        if (state == null) {
            return nbt;
        }
        if (state.victimUuid != null) {
            nbt.method_25927("Victim", state.victimUuid);
        }
        nbt.method_10556("OriginalNoGravity", state.originalNoGravity);
        nbt.method_10544("NextScan", state.nextScanTick);
        if (state.active != null) {
            nbt.method_10566("Active", state.active.writeNbt());
        }
        class_2487 imitation = ShifterMobImitationController.writeNbt(mob);
        if (!imitation.method_33133()) {
            nbt.method_10566("Imitation", imitation);
        }
        return nbt;
    }

    /**
     * Any existing state is dropped first, so null or empty data leaves the mob with none. Missing
     * keys fall back to the mob's current gravity flag and a fresh randomized scan time; 10 is the
     * NBT compound tag type.
     */
    public static void readNbt(class_1308 mob, class_2487 nbt) {
        STATES.remove(mob);
        if (nbt == null || nbt.method_33133()) {
            return;
        }
        State state = new State(nbt.method_10545("OriginalNoGravity")
                ? nbt.method_10577("OriginalNoGravity")
                : mob.method_5740());
        state.victimUuid = nbt.method_25928("Victim") ? nbt.method_25926("Victim") : null;
        state.nextScanTick = nbt.method_10545("NextScan")
                ? nbt.method_10537("NextScan")
                : mob.method_37908().method_8510() + randomizedScanDelay(mob);
        state.active = nbt.method_10573("Active", 10)
                ? ShifterDisguise.readNbt(nbt.method_10562("Active")) : null;
        STATES.put(mob, state);
        applyStableForm(mob, state);
        ShifterMobImitationController.readNbt(mob, nbt.method_10573("Imitation", 10)
                ? nbt.method_10562("Imitation") : null);
    }

    private static boolean fits(class_1308 mob, ShifterDisguise disguise) {
        // Uses the disguise's dimensions for one fixed pose, scaled by the mob's size, then tests
        // the world for room at the mob's current position. Missing dimensions count as not
        // fitting.
        class_4048 dimensions = ShifterFormMechanics.dimensions(mob, disguise, class_4050.field_18076);
        if (dimensions == null) {
            return false;
        }
        dimensions = EntitySizeManager.scaleDimensions(dimensions, mob);
        return mob.method_37908().method_8587(mob,
                dimensions.method_30757(mob.method_19538()).method_1011(0.0001));
    }

    private static void applyStableForm(class_1308 mob, State state) {
        if (mob == null || state == null) {
            return;
        }
        // Example: a flying disguise sets no-gravity true, a non-flying disguise sets it false,
        // and no disguise restores the mob's own flag.
        mob.method_5875(state.active != null && ShifterFormMechanics.hasTrait(mob, "flying")
                || state.active == null && state.originalNoGravity);
        mob.method_18382();
    }

    /**
     * Runs before victim handling on every non-transition tick and does nothing without a
     * disguise.
     */
    private static void tickTraits(class_1308 mob, State state, class_3222 victim) {
        if (state.active == null) {
            return;
        }
        boolean flying = ShifterFormMechanics.hasTrait(mob, "flying");
        mob.method_5875(flying);
        if (flying) {
            mob.field_6017 = 0.0f;
            double desiredY = victim == null ? mob.method_23318() : victim.method_23323(0.55);
            // Vertical speed is eased toward the target height and capped at ±0.22. Example: a
            // 1-block gap gives 0.08 and an upward speed of 0.1 becomes 0.072 + 0.08 = 0.152; a
            // 5-block gap gives 0.4, capped to 0.22.
            double vertical = Math.max(-0.22, Math.min(0.22, (desiredY - mob.method_23323(0.5)) * 0.08));
            class_243 velocity = mob.method_18798();
            mob.method_18800(velocity.field_1352, velocity.field_1351 * 0.72 + vertical, velocity.field_1350);
        }
        // Each downward tick in the air keeps 60% of the fall speed.
        if (ShifterFormMechanics.hasTrait(mob, "slow_falling") && !mob.method_24828()
                && mob.method_18798().field_1351 < 0.0) {
            mob.method_18799(mob.method_18798().method_18805(1.0, 0.6, 1.0));
        }
        if (ShifterFormMechanics.hasTrait(mob, "aquatic") && mob.method_5869()) {
            mob.method_5855(mob.method_5748());
        }
        // Outside water, air drops by 1 per tick; each time it reaches −20 it resets to 0 and 2
        // damage is dealt, so from 0 damage comes every 20 ticks.
        if (ShifterFormMechanics.hasTrait(mob, "water_bound") && !mob.method_5799()) {
            int air = mob.method_5669() - 1;
            mob.method_5855(air);
            if (air <= -20) {
                mob.method_5855(0);
                mob.method_5643(mob.method_48923().method_48824(), 2.0f);
            }
        }
        if (ShifterFormMechanics.hasTrait(mob, "sunlight_burning") && mob.method_37908().method_8530()
                && !mob.method_5637() && mob.method_37908().method_8311(mob.method_24515())) {
            mob.method_5639(8);
        }
        // Damage lands only on ticks where field_6012 is a multiple of 20.
        if (ShifterFormMechanics.hasTrait(mob, "water_sensitive") && mob.method_5637()
                && mob.field_6012 % 20 == 0) {
            mob.method_5643(mob.method_48923().method_48831(), 1.0f);
        }
    }

    /**
     * Per-mob progress. A transition is in progress exactly when transitionTarget is non-null;
     * transitionSource and transitionEndTick are set and cleared with it.
     */
    private static final class State {
        private final boolean originalNoGravity;
        private UUID victimUuid;
        private ShifterDisguise active;
        private ShifterDisguise transitionSource;
        private ShifterDisguise transitionTarget;
        private long transitionEndTick;
        private long nextScanTick;
        private long nextMoveTick;
        private long nextPathValidationTick;
        /**
         * Maps a player UUID to the tick when its path failure expires; tick removes expired
         * entries.
         */
        private final Map<UUID, Long> failedPaths = new HashMap<>();

        private State(boolean originalNoGravity) {
            this.originalNoGravity = originalNoGravity;
        }

        /**
         * Clamped at 0, so a finished but not yet applied transition reports 0 rather than a
         * negative value.
         */
        private int transitionRemaining(long now) {
            return transitionTarget == null ? 0 : (int) Math.max(0L, transitionEndTick - now);
        }
    }

    private record BehaviorProfile(double speed, double distanceMultiplier, double lateralWander,
                                   int minimumPauseTicks, int maximumPauseTicks, double idleChance) {
        private static final BehaviorProfile FARM = new BehaviorProfile(0.64, 1.00, 11.0, 70, 150, 0.48);
        private static final BehaviorProfile WOLF = new BehaviorProfile(0.88, 0.62, 8.0, 35, 80, 0.30);
        private static final BehaviorProfile VILLAGER = new BehaviorProfile(0.66, 1.08, 13.0, 55, 120, 0.36);
        private static final BehaviorProfile GOLEM = new BehaviorProfile(0.52, 1.30, 15.0, 75, 150, 0.42);
        private static final BehaviorProfile SNOW_GOLEM = new BehaviorProfile(0.68, 1.15, 12.0, 60, 125, 0.38);
    }
}
