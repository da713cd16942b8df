// Stand-in for the game's GlBlendState (Minecraft 1.20.1, intermediary name class_277).
package net.minecraft;

public class class_277 {
    protected class_277() {}
    public class_277(boolean arg0, boolean arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {}
    public class_277(int arg0, int arg1, int arg2) {}
    public class_277(int arg0, int arg1, int arg2, int arg3, int arg4) {}
}
