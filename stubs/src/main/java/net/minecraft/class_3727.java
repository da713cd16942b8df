// Stand-in for the game's EntityShapeContext (Minecraft 1.20.1, intermediary name class_3727).
package net.minecraft;

public class class_3727 implements class_3726 {
    protected class_3727() {}
    public class_3727(boolean arg0, double arg1, class_1799 arg2, java.util.function.Predicate arg3, class_1297 arg4) {}
    public class_3727(class_1297 arg0) {}
    public class_1297 method_32480() { return null; }
}
