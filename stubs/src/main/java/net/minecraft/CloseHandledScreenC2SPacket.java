// Stand-in for the game's CloseHandledScreenC2SPacket (Minecraft 1.20.1, yarn name net.minecraft.network.packet.c2s.play.CloseHandledScreenC2SPacket; its intermediary name is not in mc-names.tsv): the player closed the open screen.
package net.minecraft;

public class CloseHandledScreenC2SPacket implements class_2596<class_2792> {
    private final int syncId;

    public CloseHandledScreenC2SPacket(int syncId) { this.syncId = syncId; }

    public int getSyncId() { return syncId; }
    @Override public void method_11054(class_2792 listener) { listener.onCloseHandledScreen(this); }
}
