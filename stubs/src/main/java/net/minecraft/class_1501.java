// Stand-in for the game's LlamaEntity (Minecraft 1.20.1, intermediary name class_1501).
package net.minecraft;

public class class_1501 extends class_1429 implements class_1603 {
    protected class_1501() {}
}
