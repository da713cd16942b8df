// Stand-in for the game's AnimalModel (Minecraft 1.20.1, intermediary name class_4592).
package net.minecraft;

public abstract class class_4592<E extends class_1297> extends class_583<E> {
    protected class_4592() {}
    public class_4592(boolean arg0, float arg1, float arg2) {}
    public class_4592(boolean arg0, float arg1, float arg2, float arg3, float arg4, float arg5) {}
    public class_4592(java.util.function.Function arg0, boolean arg1, float arg2, float arg3, float arg4, float arg5, float arg6) {}
}
