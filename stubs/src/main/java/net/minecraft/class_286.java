// Stand-in for the game's BufferRenderer (Minecraft 1.20.1, intermediary name class_286): no renderer, so drawing does nothing.
package net.minecraft;

public class class_286 {
    private class_286() {}

    public static void method_43433(class_287.class_7433 buffer) {}

    public static void method_43437(class_287.class_7433 buffer) {}
}
