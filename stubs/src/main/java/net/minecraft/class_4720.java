// Stand-in for the game's VertexConsumers (Minecraft 1.20.1, intermediary name class_4720).
package net.minecraft;

public class class_4720 {
    protected class_4720() {}
    public static class_4588 method_24037(class_4588 arg0, class_4588 arg1) { return null; }
}
