/*
 * Tracks the focused entry and the first visible row of a passive list shown four rows at a time,
 * with a generic id type. scrollWheel and reconcile keep the scroll start within 0..maximumScroll.
 */
package lorvalin.compoundv.client.controls;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class CompoundMenuPassiveListState<T> {
    public static final int VISIBLE_ROWS = 4;

    private T focusedId;
    private int scrollStart;

    public T focusedId() {
        return focusedId;
    }

    public void focus(T id) {
        focusedId = id;
    }

    public int scrollStart() {
        return scrollStart;
    }

    /**
     * Example: 6 entries give a maximum start of 2, and 4 or fewer give 0.
     */
    public int maximumScroll(int total) {
        return Math.max(0, total - VISIBLE_ROWS);
    }

    /**
     * Counts the entries shown from scrollStart: with 6 entries and start 2 that is 4. The count
     * is never negative.
     */
    public int visibleCount(int total) {
        return Math.max(0, Math.min(VISIBLE_ROWS, total - scrollStart));
    }

    /**
     * One-based position in the full list; for example, visible row 1 at start 2 is entry 4.
     */
    public int absoluteDisplayNumber(int visibleIndex) {
        if (visibleIndex < 0 || visibleIndex >= VISIBLE_ROWS) {
            throw new IndexOutOfBoundsException("Visible passive row " + visibleIndex);
        }
        return scrollStart + visibleIndex + 1;
    }

    /**
     * A positive wheel delta scrolls up one row, a negative one down one row;
     * the result is kept within range.
     */
    public void scrollWheel(double delta, int total) {
        // A step may briefly leave the range, for example to -1, before clampScroll pulls it back.
        if (delta > 0.0) {
            --scrollStart;
        } else if (delta < 0.0) {
            ++scrollStart;
        }
        clampScroll(total);
    }

    /** Call after rebuilding the ordered passive list to preserve valid focus/range. */
    public void reconcile(List<T> orderedIds) {
        // A null list counts as empty, which drops any focus and resets the scroll to 0.
        List<T> safeIds = orderedIds == null ? List.of() : orderedIds;
        if (focusedId != null && !safeIds.contains(focusedId)) {
            focusedId = null;
        }
        clampScroll(safeIds.size());
    }

    private void clampScroll(int total) {
        scrollStart = Math.max(0, Math.min(scrollStart, maximumScroll(Math.max(0, total))));
    }
}
