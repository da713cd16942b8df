// Stand-in for the game's HoverEvent (Minecraft 1.20.1, intermediary name class_2568).
package net.minecraft;

public class class_2568 {
    protected class_2568() {}
}
