// Stand-in for the game's OpenScreenS2CPacket (Minecraft 1.20.1, yarn name net.minecraft.network.packet.s2c.play.OpenScreenS2CPacket; its intermediary name is not in mc-names.tsv): the server opened a screen handler for the player.
package net.minecraft;

public class OpenScreenS2CPacket implements class_2596<class_2602> {
    private final int syncId;
    private final class_3917<?> type;
    private final class_2561 name;

    public OpenScreenS2CPacket(int syncId, class_3917<?> type, class_2561 name) { this.syncId = syncId; this.type = type; this.name = name; }

    public int getSyncId() { return syncId; }
    public class_3917<?> getScreenHandlerType() { return type; }
    public class_2561 getName() { return name; }
    @Override public void method_11054(class_2602 listener) { listener.onOpenScreen(this); }
}
