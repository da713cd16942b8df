/*
 * Persists, for each server world, how many emissions have been drawn from each finite fire
 * source, so that hasRemainingYield can compare that count with LamplighterFireSource.yield.
 * Entries are keyed by the position's method_10063 long and remember the block id seen when they
 * were counted. When the block at that position no longer has that id, the count restarts from
 * zero. Every change calls method_80 so the data is saved. The map is written by method_75 and
 * read back by fromNbt.
 */
package lorvalin.compoundv.lamplighter;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

public final class LamplighterFireSourceProgressState extends class_18 {
    private static final String SAVE_KEY = "compoundv_lamplighter_fire_progress";
    /**
     * Keyed by the packed long from method_10063 rather than by class_2338, so the keys convert
     * straight to and from the saved "Pos" value.
     */
    private final Map<Long, Entry> entries = new HashMap<>();

    /**
     * Returns the world's shared instance. It is built by fromNbt when saved data exists under
     * SAVE_KEY, and empty otherwise.
     */
    public static LamplighterFireSourceProgressState get(class_3218 world) {
        return world.method_17983().method_17924(
                LamplighterFireSourceProgressState::fromNbt,
                LamplighterFireSourceProgressState::new,
                SAVE_KEY
        );
    }

    /**
     * Reading has a side effect: an entry whose block id differs from the current block is removed
     * and marked dirty, and 0 is returned.
     */
    public int emitted(class_3218 world, class_2338 pos) {
        Entry entry = entries.get(pos.method_10063());
        class_2960 actual = class_7923.field_41175.method_10221(world.method_8320(pos).method_26204());
        if (entry != null && !entry.blockId.equals(actual)) {
            entries.remove(pos.method_10063());
            method_80();
            return 0;
        }
        return entry == null ? 0 : entry.emitted;
    }

    /**
     * A missing entry or a changed block starts again at 1. Otherwise the count goes up by one: an
     * entry of (X, 4) with block X still present becomes 5, but if the block is now Y it becomes
     * (Y, 1). No cap is enforced here; hasRemainingYield is the limit check.
     */
    public int commitEmission(class_3218 world, class_2338 pos) {
        class_2960 actual = class_7923.field_41175.method_10221(world.method_8320(pos).method_26204());
        Entry entry = entries.compute(pos.method_10063(), (key, old) ->
                old == null || !old.blockId.equals(actual)
                        ? new Entry(actual, 1)
                        : new Entry(actual, old.emitted + 1));
        method_80();
        return entry.emitted;
    }

    /**
     * For example, with a yield of 5 an emitted count of 4 gives true and 5 gives false. A
     * position that is not a finite source gives false whatever is stored.
     */
    public boolean hasRemainingYield(class_3218 world, class_2338 pos) {
        if (!LamplighterFireSource.isFiniteSource(world, pos)) {
            return false;
        }
        return emitted(world, pos) < LamplighterFireSource.yield(world.method_8320(pos));
    }

    public void clear(class_2338 pos) {
        if (entries.remove(pos.method_10063()) != null) {
            method_80();
        }
    }

    /**
     * Positions that fail method_22340 are kept untouched, so they are checked only on a later
     * call. An entry is dropped when its block changed or the state no longer counts as a source,
     * such as an unlit field_17350.
     */
    public void cleanupLoaded(class_3218 world) {
        boolean changed = entries.entrySet().removeIf(entry -> {
            class_2338 pos = class_2338.method_10092(entry.getKey());
            if (!world.method_22340(pos)) {
                return false;
            }
            class_2960 actual = class_7923.field_41175.method_10221(world.method_8320(pos).method_26204());
            return !entry.getValue().blockId.equals(actual)
                    || !LamplighterFireSource.isFiniteSource(world, pos);
        });
        if (changed) {
            method_80();
        }
    }

    /**
     * Each entry becomes a compound holding Pos (long), Block (id string) and Emitted (int),
     * collected in the "Sources" list.
     */
    @Override
    public class_2487 method_75(class_2487 nbt) {
        class_2499 list = new class_2499();
        for (Map.Entry<Long, Entry> entry : entries.entrySet()) {
            class_2487 value = new class_2487();
            value.method_10544("Pos", entry.getKey());
            value.method_10582("Block", entry.getValue().blockId.toString());
            value.method_10569("Emitted", entry.getValue().emitted);
            list.add(value);
        }
        nbt.method_10566("Sources", list);
        return nbt;
    }

    private static LamplighterFireSourceProgressState fromNbt(class_2487 nbt) {
        LamplighterFireSourceProgressState state = new LamplighterFireSourceProgressState();
        // 10 is the compound tag type
        class_2499 list = nbt.method_10554("Sources", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 entry = list.method_10602(i);
            class_2960 block = class_2960.method_12829(entry.method_10558("Block"));
            int emitted = entry.method_10550("Emitted");
            // Entries whose block id does not parse, or whose count is zero or negative, are
            // skipped, since an absent entry already means 0.
            if (block != null && emitted > 0) {
                state.entries.put(entry.method_10537("Pos"), new Entry(block, emitted));
            }
        }
        return state;
    }

    /**
     * Immutable, so every count change replaces the map value instead of editing it.
     */
    private record Entry(class_2960 blockId, int emitted) {
    }
}
