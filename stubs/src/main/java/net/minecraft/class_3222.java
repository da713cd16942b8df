// Stand-in for the game's ServerPlayerEntity (Minecraft 1.20.1, intermediary name class_3222).
package net.minecraft;

public class class_3222 extends class_1657 {
    public class_3244 field_13987;
    protected class_3222() {}
    public class_3222(MinecraftServer arg0, class_3218 arg1, com.mojang.authlib.GameProfile arg2) {}
    public class_2561 method_14206() { return null; }
    public class_2985 method_14236() { return null; }
    public class_2338 method_26280() { return null; }
    public class_5321 method_26281() { return null; }
    public class_3218 method_51469() { return null; }
}
