// Stand-in for the game's EntitiesDestroyS2CPacket (Minecraft 1.20.1, intermediary name class_2716).
package net.minecraft;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

public class class_2716 implements class_2596<class_2602> {
    private final IntList entityIds;

    public class_2716(IntList entityIds) { this.entityIds = new IntArrayList(entityIds); }
    public class_2716(int... entityIds) { this.entityIds = new IntArrayList(entityIds); }

    public IntList entityIds() { return entityIds; }
    @Override public void method_11054(class_2602 listener) { listener.onEntitiesDestroy(this); }
}
