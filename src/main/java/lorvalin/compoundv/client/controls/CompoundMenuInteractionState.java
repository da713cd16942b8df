/*
 * Tracks the open menu category, the focused ability row, the slot waiting for a new key, and a
 * press-then-drag gesture for reordering ability slots. Key capture and dragging exclude each
 * other: starting one cancels the other, and switching category cancels both. A drag goes through
 * begin, then update on pointer moves, then release, which turns a finished drag into a
 * SwapDecision.
 */
package lorvalin.compoundv.client.controls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Navigation, key-capture and drag state of the Compound controls menu.
 * Holds no rendering or ability data.
 */
@Environment(EnvType.CLIENT)
public final class CompoundMenuInteractionState {
    /** Distance the pointer must travel before a pressed row becomes a drag. */
    public static final double DRAG_THRESHOLD = 5.0;

    @Environment(EnvType.CLIENT)
    public enum Category { ABILITIES, PASSIVES, CUSTOMIZATION }

    @Environment(EnvType.CLIENT)
    public record SwapDecision(int sourceSlot, int targetSlot) {
    }

    private Category category = Category.ABILITIES;
    private String focusedAbilityId;

    // Slot 0 means none.
    private int capturingSlot;
    /**
     * This is the slot pressed at drag start. draggedSlot becomes equal to it once the pointer
     * passes DRAG_THRESHOLD, so a plain click never reports a swap.
     */
    private int pendingDragSlot;
    private int draggedSlot;
    private double dragStartX;
    private double dragStartY;

    public Category category() {
        return category;
    }

    public void selectCategory(Category selected) {
        if (selected == null) {
            return;
        }
        category = selected;
        cancelCapture();
        cancelDrag();
    }

    public String focusedAbilityId() {
        return focusedAbilityId;
    }

    /**
     * Ignored outside the abilities category and for a null id, so focus is never cleared here.
     */
    public void focusAbility(String abilityId) {
        if (category == Category.ABILITIES && abilityId != null) {
            focusedAbilityId = abilityId;
        }
    }

    /**
     * Refuses outside abilities, for slots beyond 1..ABILITY_COUNT, and for free or fixed
     * right-click abilities, leaving any current capture unchanged.
     */
    public boolean beginCapture(int slot, boolean free, boolean fixedRightClick) {
        if (category != Category.ABILITIES
                || slot < 1 || slot > CompoundMenuLayout.ABILITY_COUNT
                || free || fixedRightClick) {
            return false;
        }
        capturingSlot = slot;
        cancelDrag();
        return true;
    }

    public int capturingSlot() {
        return capturingSlot;
    }

    public void cancelCapture() {
        capturingSlot = 0;
    }

    /**
     * Records the press point only; the row is not dragged until updateDrag sees enough movement.
     */
    public boolean beginDrag(int slot, double mouseX, double mouseY) {
        if (category != Category.ABILITIES
                || slot < 1 || slot > CompoundMenuLayout.ABILITY_COUNT) {
            return false;
        }
        pendingDragSlot = slot;
        draggedSlot = 0;
        dragStartX = mouseX;
        dragStartY = mouseY;
        cancelCapture();
        return true;
    }

    /**
     * Promotes a pressed row to an active drag only after crossing
     * {@link #DRAG_THRESHOLD}.
     */
    public boolean updateDrag(double mouseX, double mouseY) {
        if (pendingDragSlot == 0) {
            return false;
        }
        // Promotion happens once and then sticks. Example: a start at (10, 10) and a pointer at
        // (13, 14) give distance 5, which meets the threshold. The result is true whenever a press
        // is pending, promoted or not.
        if (draggedSlot == 0) {
            double distance = Math.hypot(mouseX - dragStartX, mouseY - dragStartY);
            if (distance >= DRAG_THRESHOLD) {
                draggedSlot = pendingDragSlot;
            }
        }
        return true;
    }

    public int pendingDragSlot() {
        return pendingDragSlot;
    }

    public int draggedSlot() {
        return draggedSlot;
    }

    /**
     * Finalizes the current drag and reports a swap between two distinct
     * ability slots, or null if there is none.
     */
    public SwapDecision releaseDrag(int targetSlot) {
        // There is no swap for an unpromoted press, a target outside 1..ABILITY_COUNT, or a drop
        // on the source slot. The drag state is cleared in every case.
        SwapDecision decision = null;
        if (draggedSlot > 0 && targetSlot >= 1
                && targetSlot <= CompoundMenuLayout.ABILITY_COUNT
                && targetSlot != pendingDragSlot) {
            decision = new SwapDecision(pendingDragSlot, targetSlot);
        }
        cancelDrag();
        return decision;
    }

    public void cancelDrag() {
        pendingDragSlot = 0;
        draggedSlot = 0;
    }
}
