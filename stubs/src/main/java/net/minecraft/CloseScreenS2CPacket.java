// Stand-in for the game's CloseScreenS2CPacket (Minecraft 1.20.1, yarn name net.minecraft.network.packet.s2c.play.CloseScreenS2CPacket; its intermediary name is not in mc-names.tsv): the server closed the player's open screen handler.
package net.minecraft;

public class CloseScreenS2CPacket implements class_2596<class_2602> {
    private final int syncId;

    public CloseScreenS2CPacket(int syncId) { this.syncId = syncId; }

    public int getSyncId() { return syncId; }
    @Override public void method_11054(class_2602 listener) { listener.onCloseScreen(this); }
}
