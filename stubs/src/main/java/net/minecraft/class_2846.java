// Stand-in for the game's PlayerActionC2SPacket (Minecraft 1.20.1, intermediary name class_2846).
package net.minecraft;

public class class_2846 implements class_2596<java.lang.Object> {
    protected class_2846() {}
    public class_2846(class_2540 arg0) {}
    public class_2846(class_2846.class_2847 arg0, class_2338 arg1, class_2350 arg2) {}
    public class_2846(class_2846.class_2847 arg0, class_2338 arg1, class_2350 arg2, int arg3) {}
    public static enum class_2847 {
        ;
    }
}
