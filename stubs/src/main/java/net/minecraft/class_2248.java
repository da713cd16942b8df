// Stand-in for the game's Block (Minecraft 1.20.1, intermediary name class_2248).
package net.minecraft;

public class class_2248 extends class_4970 implements class_1935 {
    protected class_2248() {}
    public void method_9496(class_2680 arg0, class_1937 arg1, class_2338 arg2, class_5819 arg3) {  }
    public static int method_9507(class_2680 arg0) { return 0; }
    public static void method_9511(class_2680 arg0, class_1937 arg1, class_2338 arg2, class_2586 arg3, class_1297 arg4, class_1799 arg5) {  }
    public void method_9515(class_2689.class_2690 arg0) {  }
    public float method_9520() { return 0; }
    public static class_2680 method_9531(int arg0) { return null; }
    public static class_265 method_9541(double arg0, double arg1, double arg2, double arg3, double arg4, double arg5) { return null; }
    public class_2680 method_9564() { return null; }
    public void method_9590(class_2680 arg0) {  }
    public class_2689 method_9595() { return null; }
    public class_2680 method_9605(class_1750 arg0) { return null; }
}
