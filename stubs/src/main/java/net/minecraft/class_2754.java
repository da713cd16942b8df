// Stand-in for the game's EnumProperty (Minecraft 1.20.1, intermediary name class_2754).
package net.minecraft;

public class class_2754<T extends java.lang.Enum<T>> extends class_2769<T> {
    protected class_2754() {}
}
