// Stand-in for the game's EntitiesDestroyS2CPacket (Minecraft 1.20.1, intermediary name class_2716).
package net.minecraft;

public class class_2716 implements class_2596<class_2602> {
    protected class_2716() {}
    public class_2716(class_2540 arg0) {}
    public class_2716(int[] arg0) {}
    public class_2716(it.unimi.dsi.fastutil.ints.IntList arg0) {}
}
