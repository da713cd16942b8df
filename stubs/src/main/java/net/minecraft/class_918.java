// Stand-in for the game's ItemRenderer (Minecraft 1.20.1, intermediary name class_918).
package net.minecraft;

public class class_918 {
    protected class_918() {}
    public class_918(class_310 arg0, class_1060 arg1, class_1092 arg2, class_325 arg3, class_756 arg4) {}
    public void method_23178(class_1799 arg0, class_811 arg1, int arg2, int arg3, class_4587 arg4, class_4597 arg5, class_1937 arg6, int arg7) {  }
    public static class_4588 method_29711(class_4597 arg0, class_1921 arg1, boolean arg2, boolean arg3) { return null; }
}
