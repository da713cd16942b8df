/*
 * Pure helpers used by the admin screens to keep scroll offsets in range, keep or drop the player
 * being edited, gate passive grants, and test layout rectangles for overlap.
 */
package lorvalin.compoundv.client.admin;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Side-effect-free state rules for the admin screens. */
@Environment(EnvType.CLIENT)
public final class CompoundAdminStateLogic {
    private CompoundAdminStateLogic() {}

    public static int clampScroll(int current, int size, int visible) {
        // The top limit is floored at 0, so a list shorter than the view always scrolls to 0. For
        // example, size 5 with 10 visible gives 0.
        return Math.max(0, Math.min(current, Math.max(0, size - visible)));
    }

    public static int scroll(int current, int size, int visible, double amount) {
        // Only the sign of the amount counts. Any upward wheel movement scrolls exactly one row,
        // whatever its size.
        if (amount > 0.0D) {
            return clampScroll(current - 1, size, visible);
        }
        if (amount < 0.0D) {
            return clampScroll(current + 1, size, visible);
        }
        return clampScroll(current, size, visible);
    }

    public static UUID reconcileEditorTarget(UUID editingPlayer, boolean targetStillPresent) {
        return targetStillPresent ? editingPlayer : null;
    }

    public static UUID applyTarget(UUID editingPlayer, UUID currentSelection) {
        // Keeps the current editing target; the current selection is ignored.
        return editingPlayer;
    }

    public static boolean canGrantPlayerPassive(boolean targetHasPower, boolean badOmenDynamicException) {
        return targetHasPower || badOmenDynamicException;
    }

    public static boolean canGrantMobPassive(boolean targetHasPower) {
        return targetHasPower;
    }

    public static boolean overlaps(CompoundAdminLayout.Rect a, CompoundAdminLayout.Rect b) {
        // Uses strict comparisons, so rectangles that only touch along an edge do not count as
        // overlapping.
        return a.x() < b.right() && a.right() > b.x() && a.y() < b.bottom() && a.bottom() > b.y();
    }
}
