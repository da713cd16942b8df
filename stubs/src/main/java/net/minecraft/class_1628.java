// Stand-in for the game's SpiderEntity (Minecraft 1.20.1, intermediary name class_1628).
package net.minecraft;

public class class_1628 extends class_1588 {
    protected class_1628() {}
}
