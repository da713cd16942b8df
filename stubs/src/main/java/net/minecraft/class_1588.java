// Stand-in for the game's HostileEntity (Minecraft 1.20.1, intermediary name class_1588).
package net.minecraft;

public abstract class class_1588 extends class_1314 implements class_1569 {
    protected class_1588() {}
}
