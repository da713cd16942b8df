// Stand-in for the game's HuskEntity (Minecraft 1.20.1, intermediary name class_1576).
package net.minecraft;

public class class_1576 extends class_1588 {
    protected class_1576() {}
}
