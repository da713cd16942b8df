// Stand-in for the game's IntProperty (Minecraft 1.20.1, intermediary name class_2758).
package net.minecraft;

public class class_2758 extends class_2769<java.lang.Integer> {
    protected class_2758() {}
}
