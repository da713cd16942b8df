// Stand-in for the game's ServerPlayNetworkHandler (Minecraft 1.20.1, intermediary name class_3244).
package net.minecraft;

public class class_3244 implements class_2792, class_5629 {
    public class_3222 field_14140;
    protected class_3244() {}
    public class_3244(MinecraftServer arg0, class_2535 arg1, class_3222 arg2) {}
}
