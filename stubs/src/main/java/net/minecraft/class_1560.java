// Stand-in for the game's EndermanEntity (Minecraft 1.20.1, intermediary name class_1560).
package net.minecraft;

public class class_1560 extends class_1588 implements class_5354 {
    protected class_1560() {}
}
