// Stand-in for the game's ClientPlayerEntity (Minecraft 1.20.1, intermediary name class_746).
package net.minecraft;

public class class_746 extends class_742 {
    public class_744 field_3913;
    public int field_3935;
    public class_634 field_3944;
    protected class_746() {}
    public class_746(class_310 arg0, class_638 arg1, class_634 arg2, class_3469 arg3, class_299 arg4, boolean arg5, boolean arg6) {}
}
