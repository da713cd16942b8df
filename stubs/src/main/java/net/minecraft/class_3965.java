// Stand-in for the game's BlockHitResult (Minecraft 1.20.1, intermediary name class_3965).
package net.minecraft;

public class class_3965 extends class_239 {
    protected class_3965() {}
    public class_3965(boolean arg0, class_243 arg1, class_2350 arg2, class_2338 arg3, boolean arg4) {}
    public class_3965(class_243 arg0, class_2350 arg1, class_2338 arg2, boolean arg3) {}
    public class_2338 method_17777() { return null; }
    public static class_3965 method_17778(class_243 arg0, class_2350 arg1, class_2338 arg2) { return null; }
    public class_2350 method_17780() { return null; }
}
