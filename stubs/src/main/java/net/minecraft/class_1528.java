// Stand-in for the game's WitherEntity (Minecraft 1.20.1, intermediary name class_1528).
package net.minecraft;

public class class_1528 extends class_1588 implements class_1603 {
    protected class_1528() {}
}
