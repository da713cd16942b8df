// Stand-in for the game's ProjectileUtil (Minecraft 1.20.1, intermediary name class_1675).
package net.minecraft;

public class class_1675 {
    protected class_1675() {}
    public static class_3966 method_18075(class_1297 arg0, class_243 arg1, class_243 arg2, class_238 arg3, java.util.function.Predicate arg4, double arg5) { return null; }
}
