// Stand-in for the game's PlayerRemoveS2CPacket (Minecraft 1.20.1, intermediary name class_7828).
package net.minecraft;

import java.util.List;
import java.util.UUID;

public record class_7828(List<UUID> profileIds) implements class_2596<class_2602> {
    @Override public void method_11054(class_2602 listener) { listener.onPlayerRemove(this); }
}
