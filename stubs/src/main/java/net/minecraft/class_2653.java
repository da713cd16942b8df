// Stand-in for the game's ScreenHandlerSlotUpdateS2CPacket (Minecraft 1.20.1, intermediary name class_2653): one changed slot of the player's own screen handler (sync id 0), of an open screen handler (its sync id), or the cursor (sync id -1).
package net.minecraft;

public class class_2653 implements class_2596<class_2602> {
    private final int syncId;
    private final int slot;
    private final class_1799 stack;

    public class_2653(int syncId, int revision, int slot, class_1799 stack) { this.syncId = syncId; this.slot = slot; this.stack = stack.method_7972(); }

    public int getSyncId() { return syncId; }
    public int method_11450() { return slot; }
    public class_1799 method_11449() { return stack; }
    @Override public void method_11054(class_2602 listener) { listener.onScreenHandlerSlotUpdate(this); }
}
