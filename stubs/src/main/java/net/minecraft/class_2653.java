// Stand-in for the game's ScreenHandlerSlotUpdateS2CPacket (Minecraft 1.20.1, intermediary name class_2653): one changed slot of the player's inventory (the stand-in's screen handler keeps no slots, so the slot is the inventory index).
package net.minecraft;

public class class_2653 implements class_2596<class_2602> {
    private final int slot;
    private final class_1799 stack;

    public class_2653(int syncId, int revision, int slot, class_1799 stack) { this.slot = slot; this.stack = stack.method_7972(); }

    public int method_11450() { return slot; }
    public class_1799 method_11449() { return stack; }
    @Override public void method_11054(class_2602 listener) { listener.onScreenHandlerSlotUpdate(this); }
}
