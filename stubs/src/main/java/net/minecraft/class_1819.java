// Stand-in for the game's ShieldItem (Minecraft 1.20.1, intermediary name class_1819).
package net.minecraft;

public class class_1819 extends class_1792 {
    protected class_1819() {}
}
