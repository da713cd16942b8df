// Stand-in for the game's ClientWorld (Minecraft 1.20.1, intermediary name class_638).
package net.minecraft;

public class class_638 extends class_1937 {
    protected class_638() {}
    public class_638(class_634 arg0, class_638.class_5271 arg1, class_5321 arg2, class_6880 arg3, int arg4, int arg5, java.util.function.Supplier arg6, class_761 arg7, boolean arg8, long arg9) {}
    public Iterable method_18112() { return null; }
    public static class class_5271 {
        protected class_5271() {}
    }
}
