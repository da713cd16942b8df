// Stand-in for the game's ServerCommandSource (Minecraft 1.20.1, intermediary name class_2168).
package net.minecraft;

public class class_2168 implements class_2172 {
    protected class_2168() {}
    public class_2168(class_2165 arg0, class_243 arg1, class_241 arg2, class_3218 arg3, int arg4, String arg5, class_2561 arg6, MinecraftServer arg7, class_1297 arg8) {}
    public class_2168(class_2165 arg0, class_243 arg1, class_241 arg2, class_3218 arg3, int arg4, String arg5, class_2561 arg6, MinecraftServer arg7, class_1297 arg8, boolean arg9, com.mojang.brigadier.ResultConsumer arg10, class_2183.class_2184 arg11, class_7448 arg12, class_7620 arg13, java.util.function.IntConsumer arg14) {}
    public class_3222 method_44023() { return null; }
    public class_3222 method_9207() { return null; }
    public MinecraftServer method_9211() { return null; }
    public void method_9213(class_2561 arg0) {  }
    public String method_9214() { return null; }
    public void method_9226(java.util.function.Supplier arg0, boolean arg1) {  }
    public class_1297 method_9228() { return null; }
}
