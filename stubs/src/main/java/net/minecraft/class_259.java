// Stand-in for the game's VoxelShapes (Minecraft 1.20.1, intermediary name class_259).
package net.minecraft;

public class class_259 {
    protected class_259() {}
    public static class_265 method_1077() { return null; }
    public static class_265 method_17786(class_265 arg0, class_265[] arg1) { return null; }
}
