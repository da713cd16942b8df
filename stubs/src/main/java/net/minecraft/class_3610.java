// Stand-in for the game's FluidState (Minecraft 1.20.1, intermediary name class_3610).
package net.minecraft;

public class class_3610 {
    protected class_3610() {}
    public class_3610(class_3611 arg0, com.google.common.collect.ImmutableMap arg1, com.mojang.serialization.MapCodec arg2) {}
    public boolean method_15767(class_6862 arg0) { return false; }
    public boolean method_15769() { return false; }
    public boolean method_15771() { return false; }
}
