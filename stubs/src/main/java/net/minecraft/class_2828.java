// Stand-in for the game's PlayerMoveC2SPacket (Minecraft 1.20.1, intermediary name class_2828).
package net.minecraft;

public abstract class class_2828 implements class_2596<java.lang.Object> {
    protected class_2828() {}
    public class_2828(double arg0, double arg1, double arg2, float arg3, float arg4, boolean arg5, boolean arg6, boolean arg7) {}
    public static class class_2831 extends class_2828 {
        protected class_2831() {}
        public class_2831(float arg0, float arg1, boolean arg2) {}
    }
}
