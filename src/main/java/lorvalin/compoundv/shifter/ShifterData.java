/*
 * Keeps a catalogue of at most 128 disguises grouped by ShifterCategory, plus the id of the one
 * entry marked active, and round-trips both through a compound via writeNbt and readNbt. Lookups
 * by entry id and by identity key scan every group, and add and readNbt both use them to reject
 * duplicates. Listing and serialization walk categories in enum order, then insertion order within
 * each group. The active id is cleared only by removeExpired, or by readNbt when it names no
 * entry; remove refuses the active entry.
 */
package lorvalin.compoundv.shifter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;

/** Categorised catalogue of disguises and the single active form. */
public final class ShifterData {
    /**
     * A category's list may be absent until list() first touches it, so code reading this map
     * directly must allow missing keys.
     */
    private final EnumMap<ShifterCategory, List<ShifterDisguise>> entries = new EnumMap<>(ShifterCategory.class);
    private UUID activeEntryId;

    /**
     * Every category appears as a key, because list() inserts empty lists. The read-only wrappers
     * sit over the live lists, so later changes show through.
     */
    public Map<ShifterCategory, List<ShifterDisguise>> view() {
        EnumMap<ShifterCategory, List<ShifterDisguise>> result = new EnumMap<>(ShifterCategory.class);
        for (ShifterCategory category : ShifterCategory.values()) result.put(category, Collections.unmodifiableList(list(category)));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Builds a fresh list in enum order; findIdentity scans it, so the first match there wins.
     */
    public List<ShifterDisguise> all() { List<ShifterDisguise> result = new ArrayList<>(); for (ShifterCategory category : ShifterCategory.values()) result.addAll(list(category)); return result; }
    public int size() { return entries.values().stream().mapToInt(List::size).sum(); }
    public UUID activeEntryId() { return activeEntryId; }
    /**
     * Does not check that the id names an entry; active() then simply returns null.
     */
    public void setActiveEntryId(UUID id) { activeEntryId = id; }
    public ShifterDisguise active() { return find(activeEntryId); }
    public ShifterDisguise find(UUID id) { if (id == null) return null; for (List<ShifterDisguise> group : entries.values()) for (ShifterDisguise entry : group) if (id.equals(entry.entryId())) return entry; return null; }
    public ShifterDisguise findIdentity(String key) { if (key == null) return null; for (ShifterDisguise entry : all()) if (key.equals(entry.identityKey())) return entry; return null; }

    public boolean add(ShifterDisguise disguise) {
        // Rejects null, a full catalogue (128 entries across all categories together), a reused
        // entry id, or a repeated identity key. For example, a second disguise of the same player
        // yields the same "player:<uuid>" key and is refused.
        if (disguise == null || size() >= 128 || find(disguise.entryId()) != null || findIdentity(disguise.identityKey()) != null) return false;
        return list(disguise.category()).add(disguise);
    }

    public boolean remove(UUID id) {
        // The active entry cannot be removed here; this returns false and leaves it in place.
        if (id == null || id.equals(activeEntryId)) return false;
        for (List<ShifterDisguise> group : entries.values()) if (group.removeIf(value -> id.equals(value.entryId()))) return true;
        return false;
    }

    public boolean removeExpired(UUID id) {
        if (id == null) return false;
        // Clears the active id before removing the entry, so an expiring active form stops being
        // active even if no entry matches the id.
        if (id.equals(activeEntryId)) activeEntryId = null;
        for (List<ShifterDisguise> group : entries.values()) if (group.removeIf(value -> id.equals(value.entryId()))) return true;
        return false;
    }

    /**
     * Only the sign of direction matters, and an entry moves within its own category only.
     * Direction 5 at index 2 swaps indices 2 and 3; at the group's last index it returns false.
     */
    public boolean reorder(UUID id, int direction) {
        if (id == null || direction == 0) return false;
        for (List<ShifterDisguise> group : entries.values()) {
            for (int i = 0; i < group.size(); ++i) if (id.equals(group.get(i).entryId())) {
                int targetIndex = i + Integer.signum(direction);
                if (targetIndex < 0 || targetIndex >= group.size()) return false;
                Collections.swap(group, i, targetIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces all state with deep copies from copy(), which keep entry ids and timers, so the
     * same active id still resolves.
     */
    public void copyFrom(ShifterData other) { entries.clear(); for (ShifterCategory category : ShifterCategory.values()) { List<ShifterDisguise> copies = new ArrayList<>(); for (ShifterDisguise entry : other.list(category)) copies.add(entry.copy()); entries.put(category, copies); } activeEntryId = other.activeEntryId; }

    public class_2487 writeNbt() {
        class_2487 root = new class_2487();
        for (ShifterCategory category : ShifterCategory.values()) {
            class_2499 group = new class_2499();
            for (ShifterDisguise entry : list(category)) group.add(entry.writeNbt());
            // Empty categories are left out of the compound; readNbt reads groups by the same
            // category names.
            if (!group.isEmpty()) root.method_10566(category.name(), group);
        }
        // The active id is written only while it still names an entry.
        if (activeEntryId != null && find(activeEntryId) != null) root.method_25927("ActiveEntry", activeEntryId);
        return root;
    }

    public void readNbt(class_2487 root) {
        entries.clear();
        for (ShifterCategory category : ShifterCategory.values()) {
            class_2499 group = root.method_10554(category.name(), 10);
            List<ShifterDisguise> destination = list(category);
            // The 128 cap is rechecked before each entry, so entries beyond it are silently
            // dropped. Entries filed under the wrong category, or duplicates by id or identity
            // key, are skipped.
            for (int i = 0; i < group.size() && size() < 128; ++i) {
                ShifterDisguise entry = ShifterDisguise.readNbt(group.method_10602(i));
                if (entry != null && entry.category() == category && find(entry.entryId()) == null && findIdentity(entry.identityKey()) == null) destination.add(entry);
            }
        }
        activeEntryId = root.method_25928("ActiveEntry") ? root.method_25926("ActiveEntry") : null;
        // Drops a stored active id that no loaded entry matches.
        if (find(activeEntryId) == null) activeEntryId = null;
    }

    /**
     * Inserts an empty list on first access, so even read-only callers such as view and writeNbt
     * add keys to the map.
     */
    private List<ShifterDisguise> list(ShifterCategory category) { return entries.computeIfAbsent(category, ignored -> new ArrayList<>()); }
}
