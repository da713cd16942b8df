/*
 * Keeps a registry of predicates that can block a player's abilities at global, power-wide or
 * single-ability scope. It answers whether one ability is blocked and why, and pushes each
 * player's list of active blocks to the client only when that list changes. Registrations go in
 * once through the three register methods and keep insertion order, which fixes both how reasons
 * are resolved and the order of scopes in a snapshot. The package-private tick, forceSync, remove
 * and clearRuntime hooks are driven by the server event wiring, and LAST_SENT lets tick skip
 * players whose blocks have not changed.
 */
package lorvalin.compoundv.power.ability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class AbilityAvailabilityManager {
    /**
     * Insertion order decides which POWER or GLOBAL match blockedReason picks first, and the order
     * of entries in every snapshot list.
     */
    private static final Map<class_2960, Registration> REGISTRATIONS = new LinkedHashMap<>();
    /**
     * The last blocked-scope list sent to each player UUID; a missing entry guarantees the next
     * sync sends, even if that list is empty.
     */
    private static final Map<UUID, List<BlockedScope>> LAST_SENT = new HashMap<>();

    private AbilityAvailabilityManager() {
    }

    public static void registerGlobalBlocker(class_2960 registrationId, class_2960 reasonId, Predicate<class_3222> blocker) {
        register(new Registration(registrationId, ScopeKind.GLOBAL, null, null, reasonId, blocker));
    }

    public static void registerPowerBlocker(
            class_2960 registrationId,
            class_2960 powerId,
            class_2960 reasonId,
            Predicate<class_3222> blocker
    ) {
        register(new Registration(registrationId, ScopeKind.POWER, powerId, null, reasonId, blocker));
    }

    public static void registerAbilityBlocker(
            class_2960 registrationId,
            AbilityKey key,
            class_2960 reasonId,
            Predicate<class_3222> blocker
    ) {
        register(new Registration(
                registrationId,
                ScopeKind.ABILITY,
                key.powerId(),
                key.abilityId(),
                reasonId,
                blocker));
    }

    // An ability-specific blocker wins over a power-wide one, which wins over a global one.
    public static class_2960 blockedReason(class_3222 player, AbilityKey key) {
        // Every predicate is tested until an exact ABILITY match returns at once; otherwise only
        // the first power and the first global reason are kept. Example: a global blocker A
        // registered before a power blocker B for the key's power, with both true, gives B; with
        // only A true it gives A.
        class_2960 globalReason = null;
        class_2960 powerReason = null;
        for (Registration registration : REGISTRATIONS.values()) {
            if (!registration.blocker().test(player)) {
                continue;
            }
            // ABILITY and POWER registrations always carry non-null ids because register checks
            // them, so these equals calls cannot hit null.
            if (registration.kind() == ScopeKind.ABILITY
                    && registration.powerId().equals(key.powerId())
                    && registration.abilityId().equals(key.abilityId())) {
                return registration.reasonId();
            }
            if (registration.kind() == ScopeKind.POWER
                    && registration.powerId().equals(key.powerId())
                    && powerReason == null) {
                powerReason = registration.reasonId();
            }
            if (registration.kind() == ScopeKind.GLOBAL && globalReason == null) {
                globalReason = registration.reasonId();
            }
        }
        // A null result means nothing blocks the ability.
        return powerReason != null ? powerReason : globalReason;
    }

    public static boolean isBlocked(class_3222 player, AbilityKey key) {
        return blockedReason(player, key) != null;
    }

    /**
     * Re-evaluates every registered predicate for every online player on each call, then sends
     * only to players whose list differs.
     */
    static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            syncIfChanged(player);
        }
    }

    static void forceSync(class_3222 player) {
        // Removing the cached list makes previous null, and an empty current list never equals
        // null, so a packet is always sent.
        LAST_SENT.remove(player.method_5667());
        syncIfChanged(player);
    }

    static void remove(UUID playerId) {
        LAST_SENT.remove(playerId);
    }

    static void clearRuntime() {
        LAST_SENT.clear();
    }

    private static void register(Registration registration) {
        Objects.requireNonNull(registration.registrationId(), "registrationId");
        Objects.requireNonNull(registration.reasonId(), "reasonId");
        Objects.requireNonNull(registration.blocker(), "blocker");
        // GLOBAL scopes need no powerId; POWER needs a powerId; ABILITY needs both a powerId and
        // an abilityId.
        if (registration.kind() != ScopeKind.GLOBAL) {
            Objects.requireNonNull(registration.powerId(), "powerId");
        }
        if (registration.kind() == ScopeKind.ABILITY) {
            Objects.requireNonNull(registration.abilityId(), "abilityId");
        }
        // The first registration for an id wins; a duplicate throws and leaves the map unchanged.
        if (REGISTRATIONS.putIfAbsent(registration.registrationId(), registration) != null) {
            throw new IllegalArgumentException("Duplicate ability blocker registration: " + registration.registrationId());
        }
    }

    private static void syncIfChanged(class_3222 player) {
        List<BlockedScope> current = blockedScopes(player);
        List<BlockedScope> previous = LAST_SENT.get(player.method_5667());
        // Lists are compared element by element in registration order, so the same set of active
        // blocks always compares equal.
        if (current.equals(previous)) {
            return;
        }
        LAST_SENT.put(player.method_5667(), current);
        AbilityAvailabilityNetworking.sendSnapshot(player, current);
    }

    private static List<BlockedScope> blockedScopes(class_3222 player) {
        List<BlockedScope> result = new ArrayList<>();
        for (Registration registration : REGISTRATIONS.values()) {
            if (registration.blocker().test(player)) {
                result.add(new BlockedScope(
                        registration.kind(),
                        registration.powerId(),
                        registration.abilityId(),
                        registration.reasonId()));
            }
        }
        // The immutable copy is both cached and sent, so later changes cannot alter what LAST_SENT
        // remembers.
        return List.copyOf(result);
    }

    public enum ScopeKind {
        GLOBAL,
        POWER,
        ABILITY
    }

    /**
     * powerId is null for GLOBAL scopes and abilityId is null unless the kind is ABILITY.
     */
    public record BlockedScope(ScopeKind kind, class_2960 powerId, String abilityId, class_2960 reasonId) {
    }

    private record Registration(
            class_2960 registrationId,
            ScopeKind kind,
            class_2960 powerId,
            String abilityId,
            class_2960 reasonId,
            Predicate<class_3222> blocker
    ) {
    }
}
