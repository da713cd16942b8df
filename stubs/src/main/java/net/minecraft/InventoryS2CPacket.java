// Stand-in for the game's InventoryS2CPacket (Minecraft 1.20.1, yarn name net.minecraft.network.packet.s2c.play.InventoryS2CPacket; its intermediary name is not in mc-names.tsv): every slot of an open screen handler, and the cursor.
package net.minecraft;

import java.util.List;

public class InventoryS2CPacket implements class_2596<class_2602> {
    private final int syncId;
    private final List<class_1799> contents;
    private final class_1799 cursorStack;

    public InventoryS2CPacket(int syncId, int revision, List<class_1799> contents, class_1799 cursorStack) {
        this.syncId = syncId;
        this.contents = contents.stream().map(class_1799::method_7972).toList();
        this.cursorStack = cursorStack.method_7972();
    }

    public int getSyncId() { return syncId; }
    public List<class_1799> getContents() { return contents; }
    public class_1799 getCursorStack() { return cursorStack; }
    @Override public void method_11054(class_2602 listener) { listener.onInventory(this); }
}
