// Stand-in for the game's SimpleOption (Minecraft 1.20.1, intermediary name class_7172).
package net.minecraft;

public class class_7172<T> {
    protected class_7172() {}
    public class_7172(String arg0, class_7172.class_7277 arg1, class_7172.class_7303 arg2, class_7172.class_7178 arg3, com.mojang.serialization.Codec arg4, Object arg5, java.util.function.Consumer arg6) {}
    public class_7172(String arg0, class_7172.class_7277 arg1, class_7172.class_7303 arg2, class_7172.class_7178 arg3, Object arg4, java.util.function.Consumer arg5) {}
    public Object method_41753() { return null; }
    public static class_7172.class_7277 method_42399() { return null; }
    public static interface class_7178<T> {
        default java.util.function.Function method_41756(class_7172.class_7277 arg0, class_315 arg1, int arg2, int arg3, int arg4, java.util.function.Consumer arg5) { return null; }
        default java.util.Optional method_41758(Object arg0) { return null; }
    }
    public static interface class_7277<T> {
    }
    public static interface class_7303<T> {
    }
}
