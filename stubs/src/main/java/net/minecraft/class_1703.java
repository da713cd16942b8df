// Stand-in for the game's ScreenHandler (Minecraft 1.20.1, intermediary name class_1703).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1703 {
    private final class_3917<?> type;
    public final int field_7763;

    protected class_1703(class_3917<?> type, int syncId) {
        this.type = type;
        this.field_7763 = syncId;
    }

    public class_3917<?> method_17358() { return type; }

    public abstract boolean method_7597(class_1657 player);

    /** The slots a handler adds, in order: a click names one by its index here. */
    public final List<class_1735> slots = new ArrayList<>();
    private class_1799 cursorStack = class_1799.field_8037;
    /** What the other side was last sent of each slot and of the cursor (a server handler's). */
    private final List<class_1799> trackedStacks = new ArrayList<>();
    private class_1799 trackedCursorStack = class_1799.field_8037;
    private SyncHandler syncHandler;

    protected class_1735 addSlot(class_1735 slot) {
        slots.add(slot);
        return slot;
    }

    public class_1735 getSlot(int index) { return slots.get(index); }
    public class_1799 getCursorStack() { return cursorStack; }
    public void setCursorStack(class_1799 stack) { cursorStack = stack; }

    /**
     * A pickup click (button 0 for the whole stack, 1 for one item or half) puts the cursor stack into the slot as far as
     * the slot takes it, picks the slot's stack up, or swaps the two; a shift-click moves the slot's stack as quickMove says.
     * Other actions change nothing here.
     */
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        if (slotIndex >= 0 && slotIndex < slots.size()) {
            class_1735 slot = slots.get(slotIndex);
            if (actionType == class_1713.field_7794) {
                quickMove(player, slotIndex);
            } else if (actionType == class_1713.field_7790) {
                pickup(slot, button == 1, player);
            }
        }
        this.method_7623();
    }

    private void pickup(class_1735 slot, boolean single, class_1657 player) {
        class_1799 inSlot = slot.method_7677();
        if (cursorStack.method_7960()) {
            if (!inSlot.method_7960()) {
                cursorStack = slot.takeStack(single ? (inSlot.method_7947() + 1) / 2 : inSlot.method_7947());
                slot.method_7667(player, cursorStack);
            }
        } else if (slot.method_7680(cursorStack)) {
            if (inSlot.method_7960() || class_1799.method_31577(inSlot, cursorStack)) {
                int room = slot.maxCount(cursorStack) - inSlot.method_7947();
                int moved = Math.min(single ? 1 : cursorStack.method_7947(), room);
                if (moved > 0) {
                    class_1799 placed = cursorStack.method_7971(moved);
                    if (!inSlot.method_7960()) placed.method_7939(inSlot.method_7947() + moved);
                    slot.setStack(placed);
                }
            } else if (cursorStack.method_7947() <= slot.maxCount(cursorStack)) {
                slot.setStack(cursorStack);
                cursorStack = inSlot;
            }
        }
    }

    /** An inventory of the handler changed: what changed goes to the other side. */
    public void onContentChanged(class_1263 inventory) { method_7623(); }

    /** Moves a shift-clicked slot's stack where the handler sends it; a handler with no rule moves nothing. */
    public class_1799 quickMove(class_1657 player, int slotIndex) { return class_1799.field_8037; }

    /**
     * Moves as much of the stack as fits into slots start (inclusive) to end (exclusive), or backwards from end: first onto
     * stacks of the same item, then into empty slots that take it. Whether anything moved.
     */
    protected boolean insertItem(class_1799 stack, int start, int end, boolean fromLast) {
        int before = stack.method_7947();
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int i = 0; i < end - start && !stack.method_7960(); i++) {
                class_1735 slot = slots.get(fromLast ? end - 1 - i : start + i);
                class_1799 inSlot = slot.method_7677();
                if (pass == 0 && !inSlot.method_7960() && class_1799.method_31577(inSlot, stack)) {
                    int moved = Math.min(stack.method_7947(), slot.maxCount(stack) - inSlot.method_7947());
                    if (moved > 0) {
                        inSlot.method_7933(moved);
                        stack.method_7934(moved);
                        slot.setStack(inSlot);
                    }
                } else if (pass == 1 && inSlot.method_7960() && slot.method_7680(stack)) {
                    slot.setStack(stack.method_7971(Math.min(stack.method_7947(), slot.maxCount(stack))));
                }
            }
        }
        return stack.method_7947() != before;
    }

    /** Sends each slot, and the cursor, that changed since it was last sent, to the sync handler (the player's client). */
    public void method_7623() {
        if (syncHandler == null) return;
        for (int i = 0; i < slots.size(); i++) {
            class_1799 stack = slots.get(i).method_7677();
            if (!same(stack, trackedStacks.get(i))) {
                trackedStacks.set(i, stack.method_7972());
                syncHandler.updateSlot(this, i, stack);
            }
        }
        if (!same(cursorStack, trackedCursorStack)) {
            trackedCursorStack = cursorStack.method_7972();
            syncHandler.updateCursorStack(this, cursorStack);
        }
    }

    private static boolean same(class_1799 a, class_1799 b) {
        return class_1799.method_31577(a, b) && a.method_7947() == b.method_7947();
    }

    /** Takes the player's sync handler and sends it every slot and the cursor, as they are now. */
    public void updateSyncHandler(SyncHandler handler) {
        this.syncHandler = handler;
        trackedStacks.clear();
        for (class_1735 slot : slots) trackedStacks.add(slot.method_7677().method_7972());
        trackedCursorStack = cursorStack.method_7972();
        handler.updateState(this, List.copyOf(trackedStacks), trackedCursorStack);
    }

    /** The client's copy: every slot's stack and the cursor as the server sent them. */
    public void updateSlotStacks(List<class_1799> stacks, class_1799 cursor) {
        for (int i = 0; i < stacks.size() && i < slots.size(); i++) slots.get(i).setStack(stacks.get(i).method_7972());
        cursorStack = cursor.method_7972();
    }

    /** ScreenHandlerSyncHandler: how a server handler's changes reach its player's client. */
    public interface SyncHandler {
        void updateState(class_1703 handler, List<class_1799> stacks, class_1799 cursorStack);

        void updateSlot(class_1703 handler, int slot, class_1799 stack);

        void updateCursorStack(class_1703 handler, class_1799 stack);
    }

    public void method_7595(class_1657 player) { }
}
