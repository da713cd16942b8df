// Stand-in for the game's EntityS2CPacket (Minecraft 1.20.1, intermediary name class_2684).
package net.minecraft;

public class class_2684 implements class_2596<class_2602> {
    protected class_2684() {}
    public class_2684(int arg0, short arg1, short arg2, short arg3, byte arg4, byte arg5, boolean arg6, boolean arg7, boolean arg8) {}
    public class_1297 method_11645(class_1937 arg0) { return null; }
}
