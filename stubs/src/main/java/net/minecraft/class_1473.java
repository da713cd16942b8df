// Stand-in for the game's SnowGolemEntity (Minecraft 1.20.1, intermediary name class_1473).
package net.minecraft;

public class class_1473 extends class_1314 implements class_1603 {
    protected class_1473() {}
}
