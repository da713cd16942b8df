/*
 * Static registry of powers keyed by id, with a parallel rank map and an alias map from legacy ids
 * to canonical ones. Lookups canonicalize first, and the LinkedHashMaps keep registration order,
 * which values() and obtainableValues() follow.
 */
package lorvalin.compoundv.power;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

public final class PowerRegistry {

    private static final Map<class_2960, Power> POWERS = new LinkedHashMap<>();
    private static final Map<class_2960, PowerRank> RANKS = new LinkedHashMap<>();
    private static final Map<class_2960, class_2960> ALIASES = new LinkedHashMap<>();

    private PowerRegistry() {
    }

    /**
     * Stores the power under its raw id without canonicalizing. A duplicate id throws before the
     * rank is written, so the first registration's rank stays in place.
     */
    public static <T extends Power> T register(T power, PowerRank rank) {
        Power previous = POWERS.putIfAbsent(power.getId(), power);

        if (previous != null) {
            throw new IllegalStateException("Duplicate power id: " + power.getId());
        }
        RANKS.put(power.getId(), rank);

        return power;
    }

    /**
     * Throws when the canonical id has no rank, for example for a power that never went through
     * register.
     */
    public static PowerRank rankOf(Power power) {
        PowerRank rank = RANKS.get(canonicalize(power.getId()));
        if (rank == null) {
            throw new IllegalStateException("Power has no rank: " + power.getId());
        }
        return rank;
    }


    /**
     * A later call for the same legacy id replaces the earlier mapping.
     */
    public static void registerAlias(class_2960 legacyId, class_2960 canonicalId) {
        ALIASES.put(legacyId, canonicalId);
    }

    /**
     * Resolves a single step only: with a→b and b→c registered, a resolves to b, not c.
     */
    public static class_2960 canonicalize(class_2960 id) {
        return ALIASES.getOrDefault(id, id);
    }

    /**
     * A legacy id and its canonical id compare as the same power.
     */
    public static boolean samePower(class_2960 first, class_2960 second) {
        return canonicalize(first).equals(canonicalize(second));
    }

    public static Power get(class_2960 id) {
        return POWERS.get(canonicalize(id));
    }

    /**
     * A read-only view of the registry, so later registrations show up in it.
     */
    public static Collection<Power> values() {
        return Collections.unmodifiableCollection(POWERS.values());
    }

    /**
     * Builds a new list in registration order that leaves out powers hidden from acquisition.
     */
    public static List<Power> obtainableValues() {
        return POWERS.values().stream()
                .filter(power -> !power.isHiddenFromAcquisition())
                .toList();
    }

}
