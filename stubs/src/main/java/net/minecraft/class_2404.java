// Stand-in for the game's FluidBlock (Minecraft 1.20.1, intermediary name class_2404).
package net.minecraft;

public class class_2404 extends class_2248 {
    protected class_2404() {}
    public class_2404(class_3609 arg0, class_4970.class_2251 arg1) {}
}
