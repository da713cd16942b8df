// Stand-in for the game's PigEntity (Minecraft 1.20.1, intermediary name class_1452).
package net.minecraft;

public class class_1452 extends class_1429 {
    protected class_1452() {}
}
