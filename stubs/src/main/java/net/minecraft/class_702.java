// Stand-in for the game's ParticleManager (Minecraft 1.20.1, intermediary name class_702).
package net.minecraft;

public class class_702 {
    protected class_702() {}
    public class_702(class_638 arg0, class_1060 arg1) {}
    public class_703 method_3056(class_2394 arg0, double arg1, double arg2, double arg3, double arg4, double arg5, double arg6) { return null; }
}
