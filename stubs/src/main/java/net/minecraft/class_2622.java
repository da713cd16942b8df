// Stand-in for the game's BlockEntityUpdateS2CPacket (Minecraft 1.20.1, intermediary name class_2622).
package net.minecraft;

public class class_2622 implements class_2596<class_2602> {
    protected class_2622() {}
    public class_2622(class_2338 arg0, class_2591 arg1, class_2487 arg2) {}
    public class_2622(class_2540 arg0) {}
    public static class_2622 method_38585(class_2586 arg0) { return null; }
}
