// Stand-in for the game's ParticleS2CPacket (Minecraft 1.20.1, intermediary name class_2675).
package net.minecraft;

public class class_2675 implements class_2596<class_2602> {
    protected class_2675() {}
    public class_2675(class_2394 arg0, boolean arg1, double arg2, double arg3, double arg4, float arg5, float arg6, float arg7, float arg8, int arg9) {}
    public class_2675(class_2540 arg0) {}
}
