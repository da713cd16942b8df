// Stand-in for the game's TrackedData (Minecraft 1.20.1, intermediary name class_2940).
package net.minecraft;

public class class_2940<T> {
    protected class_2940() {}
    public class_2940(int arg0, class_2941 arg1) {}
}
