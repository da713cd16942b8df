// Stand-in for the game's FlowableFluid (Minecraft 1.20.1, intermediary name class_3609).
package net.minecraft;

public abstract class class_3609 extends class_3611 {
    protected class_3609() {}
}
