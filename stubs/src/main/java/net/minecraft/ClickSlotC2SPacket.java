// Stand-in for the game's ClickSlotC2SPacket (Minecraft 1.20.1, yarn name net.minecraft.network.packet.c2s.play.ClickSlotC2SPacket; its intermediary name is not in mc-names.tsv): a click on a slot of the open screen.
package net.minecraft;

public class ClickSlotC2SPacket implements class_2596<class_2792> {
    private final int syncId;
    private final int slot;
    private final int button;
    private final class_1713 actionType;

    public ClickSlotC2SPacket(int syncId, int slot, int button, class_1713 actionType) {
        this.syncId = syncId; this.slot = slot; this.button = button; this.actionType = actionType;
    }

    public int getSyncId() { return syncId; }
    public int getSlot() { return slot; }
    public int getButton() { return button; }
    public class_1713 getActionType() { return actionType; }
    @Override public void method_11054(class_2792 listener) { listener.onClickSlot(this); }
}
