// Stand-in for the game's Property (Minecraft 1.20.1, intermediary name class_2769).
package net.minecraft;

public abstract class class_2769<T extends java.lang.Comparable<T>> {
    protected class_2769() {}
    public class_2769(String arg0, Class arg1) {}
}
