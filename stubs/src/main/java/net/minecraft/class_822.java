// Stand-in for the game's BeaconBlockEntityRenderer (Minecraft 1.20.1, intermediary name class_822).
package net.minecraft;

public class class_822 implements class_827<class_2580> {
    protected class_822() {}
    public class_822(class_5614.class_5615 arg0) {}
    public static void method_3545(class_4587 arg0, class_4597 arg1, class_2960 arg2, float arg3, float arg4, long arg5, int arg6, int arg7, float[] arg8, float arg9, float arg10) {  }
}
