// Stand-in for the game's PlayerInteractEntityC2SPacket (Minecraft 1.20.1, intermediary name class_2824).
package net.minecraft;

public class class_2824 implements class_2596<java.lang.Object> {
    protected class_2824() {}
    public class_2824(class_2540 arg0) {}
    public class_2824(int arg0, boolean arg1, class_2824.class_5906 arg2) {}
    public class_1297 method_12248(class_3218 arg0) { return null; }
    public static interface class_5906 {
    }
}
