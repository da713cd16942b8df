// Stand-in for the game's ClientStatusC2SPacket (Minecraft 1.20.1, yarn name net.minecraft.network.packet.c2s.play.ClientStatusC2SPacket; its intermediary name is not in mc-names.tsv): only its respawn request.
package net.minecraft;

public class ClientStatusC2SPacket implements class_2596<class_2792> {
    @Override public void method_11054(class_2792 listener) { listener.onClientStatus(this); }
}
