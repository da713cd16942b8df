// Stand-in for the game's BufferRenderer (Minecraft 1.20.1, intermediary name class_286).
package net.minecraft;

public class class_286 {
    protected class_286() {}
    public static void method_43433(class_287.class_7433 arg0) {  }
    public static void method_43437(class_287.class_7433 arg0) {  }
}
