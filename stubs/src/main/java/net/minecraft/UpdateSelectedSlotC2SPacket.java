// Stand-in for the game's UpdateSelectedSlotC2SPacket (Minecraft 1.20.1, yarn name net.minecraft.network.packet.c2s.play.UpdateSelectedSlotC2SPacket; its intermediary name is not in mc-names.tsv): the hotbar slot the client selected.
package net.minecraft;

public record UpdateSelectedSlotC2SPacket(int slot) implements class_2596<class_2792> {
    @Override public void method_11054(class_2792 listener) { listener.onUpdateSelectedSlot(this); }
}
