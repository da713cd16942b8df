// Stand-in for the game's VoxelShape (Minecraft 1.20.1, intermediary name class_265).
package net.minecraft;

public abstract class class_265 {
    protected class_265() {}
    public class_265(class_251 arg0) {}
    public java.util.List method_1090() { return null; }
    public double method_1105(class_2350.class_2351 arg0) { return 0; }
    public class_238 method_1107() { return null; }
    public boolean method_1110() { return false; }
}
