/*
 * Tracks acquisition counts and the last five results for one holder, both keyed by canonical id
 * so that alias ids merge. record feeds both structures, while recordAcquisition only bumps the
 * count. selectionMultiplier reads both to weight future picks, and writeNbt and readNbt
 * round-trip the state through NBT.
 */
package lorvalin.compoundv.power;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2960;

/** Remembers recent power results and how often each power was acquired. */
public final class PowerAcquisitionHistory {
    public static final int RECENT_RESULT_LIMIT = 5;
    public static final double RECENT_MULTIPLIER = 0.4;
    public static final double PREVIOUSLY_OBTAINED_MULTIPLIER = 0.75;
    private static final String COUNTS_KEY = "Counts", RECENT_KEY = "Recent";

    private final Map<class_2960, Integer> acquisitionCounts = new LinkedHashMap<>();
    private final List<class_2960> recentResults = new ArrayList<>();

    public void record(Power power) { if (power != null) record(power.getId()); }

    /**
     * Counts the acquisition, appends it to the recent results, then drops entries from the front.
     * At most RECENT_RESULT_LIMIT entries remain, with the oldest first and the newest last.
     */
    public void record(class_2960 powerId) {
        if (powerId == null) return;
        class_2960 canonical = PowerRegistry.canonicalize(powerId);
        recordAcquisition(canonical);
        recentResults.add(canonical);
        while (recentResults.size() > RECENT_RESULT_LIMIT) recentResults.remove(0);
    }

    public void recordAcquisition(Power power) { if (power != null) recordAcquisition(power.getId()); }

    public void recordAcquisition(class_2960 powerId) {
        if (powerId == null) return;
        class_2960 canonical = PowerRegistry.canonicalize(powerId);
        // merge starts an unseen id at 1 and otherwise adds 1, stopping at Integer.MAX_VALUE
        // instead of wrapping to a negative count.
        acquisitionCounts.merge(canonical, 1, (current, delta) ->
                current >= Integer.MAX_VALUE ? Integer.MAX_VALUE : current + delta);
    }

    public int acquisitionCount(class_2960 powerId) {
        return powerId == null ? 0 : acquisitionCounts.getOrDefault(PowerRegistry.canonicalize(powerId), 0);
    }

    public class_2960 previousResult() {
        return recentResults.isEmpty() ? null : recentResults.get(recentResults.size() - 1);
    }

    public List<class_2960> recentResults() { return Collections.unmodifiableList(recentResults); }

    /**
     * Gives the weight for a candidate power: 0 if it was the latest result, so it cannot repeat
     * back to back, and 0 for a null id. Otherwise the base is 1.0, or 0.75 if the power was ever
     * acquired, times 0.4 if it also appears earlier in the recent list. For example, a power
     * acquired before that is second-latest weighs 0.75 × 0.4 = 0.3.
     */
    public double selectionMultiplier(class_2960 powerId) {
        if (powerId == null) return 0.0D;
        class_2960 canonical = PowerRegistry.canonicalize(powerId);
        class_2960 previous = previousResult();
        if (previous != null && PowerRegistry.samePower(previous, canonical)) return 0.0D;

        double multiplier = acquisitionCount(canonical) > 0 ? PREVIOUSLY_OBTAINED_MULTIPLIER : 1.0D;
        // The loop starts at size minus 2 because the zero check above has already handled the
        // latest entry.
        for (int i = recentResults.size() - 2; i >= 0; i--) {
            if (PowerRegistry.samePower(recentResults.get(i), canonical)) return multiplier * RECENT_MULTIPLIER;
        }
        return multiplier;
    }

    /**
     * Replaces this history with the other's contents; a null source leaves this history empty
     * rather than unchanged.
     */
    public void copyFrom(PowerAcquisitionHistory other) {
        acquisitionCounts.clear();
        recentResults.clear();
        if (other == null) return;
        acquisitionCounts.putAll(other.acquisitionCounts);
        recentResults.addAll(other.recentResults);
    }

    public class_2487 writeNbt() {
        class_2487 root = new class_2487();
        class_2487 counts = new class_2487();
        for (Map.Entry<class_2960, Integer> entry : acquisitionCounts.entrySet()) {
            // Counts of zero or less are not written, so they are absent after a reload.
            if (entry.getValue() > 0) counts.method_10569(entry.getKey().toString(), entry.getValue());
        }
        if (!counts.method_33133()) root.method_10566(COUNTS_KEY, counts);
        class_2499 recent = new class_2499();
        for (class_2960 id : recentResults) recent.add(class_2519.method_23256(id.toString()));
        if (!recent.isEmpty()) root.method_10566(RECENT_KEY, recent);
        return root;
    }

    public void readNbt(class_2487 root) {
        acquisitionCounts.clear();
        recentResults.clear();
        if (root == null) return;
        // 10 is the NBT compound tag type; a missing entry or one of another type leaves the
        // counts empty.
        if (root.method_10573(COUNTS_KEY, 10)) {
            class_2487 counts = root.method_10562(COUNTS_KEY);
            for (String key : counts.method_10541()) {
                class_2960 id = class_2960.method_12829(key);
                int count = counts.method_10550(key);
                // Unparseable ids and non-positive counts are dropped. Because put overwrites, two
                // stored ids that canonicalize to the same power keep only the later count.
                if (id != null && count > 0) acquisitionCounts.put(PowerRegistry.canonicalize(id), count);
            }
        }
        // 8 is the NBT string tag type, so only string elements are read.
        class_2499 recent = root.method_10554(RECENT_KEY, 8);
        // Keeps only the newest five stored entries; for example, a list of 8 starts at index 3
        // and reads indices 3 to 7.
        int start = Math.max(0, recent.size() - RECENT_RESULT_LIMIT);
        for (int i = start; i < recent.size(); i++) {
            class_2960 id = class_2960.method_12829(recent.method_10608(i));
            if (id != null) recentResults.add(PowerRegistry.canonicalize(id));
        }
    }
}
