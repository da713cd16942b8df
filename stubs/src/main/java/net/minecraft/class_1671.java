// Stand-in for the game's FireworkRocketEntity (Minecraft 1.20.1, intermediary name class_1671).
package net.minecraft;

public class class_1671 extends class_1676 {
    public class_1309 field_7616;
    protected class_1671() {}
    public class_1671(class_1937 arg0, class_1297 arg1, double arg2, double arg3, double arg4, class_1799 arg5) {}
    public class_1671(class_1937 arg0, class_1799 arg1, class_1297 arg2, double arg3, double arg4, double arg5, boolean arg6) {}
    public class_1671(class_1937 arg0, class_1799 arg1, class_1309 arg2) {}
    public class_1671(class_1937 arg0, class_1799 arg1, double arg2, double arg3, double arg4, boolean arg5) {}
    public class_1671(class_1937 arg0, double arg1, double arg2, double arg3, class_1799 arg4) {}
}
