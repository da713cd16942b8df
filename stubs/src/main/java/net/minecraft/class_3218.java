// Stand-in for the game's ServerWorld (Minecraft 1.20.1, intermediary name class_3218).
package net.minecraft;

public class class_3218 extends class_1937 implements class_5281 {
    protected class_3218() {}
    public class_3218(MinecraftServer arg0, java.util.concurrent.Executor arg1, class_32.class_5143 arg2, class_5268 arg3, class_5321 arg4, class_5363 arg5, class_3949 arg6, boolean arg7, long arg8, java.util.List arg9, boolean arg10, class_8565 arg11) {}
    public class_1297 method_14190(java.util.UUID arg0) { return null; }
    public int method_14199(class_2394 arg0, double arg1, double arg2, double arg3, int arg4, double arg5, double arg6, double arg7, double arg8) { return 0; }
    public class_26 method_17983() { return null; }
    public java.util.List method_18766(java.util.function.Predicate arg0) { return null; }
    public java.util.List method_18776() { return null; }
    public Iterable method_27909() { return null; }
    public void method_27910(int arg0, int arg1, boolean arg2, boolean arg3) {  }
    public boolean method_37116(long arg0) { return false; }
}
