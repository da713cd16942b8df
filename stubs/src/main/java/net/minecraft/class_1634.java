// Stand-in for the game's VexEntity (Minecraft 1.20.1, intermediary name class_1634).
package net.minecraft;

public class class_1634 extends class_1588 implements class_8046 {
    protected class_1634() {}
}
