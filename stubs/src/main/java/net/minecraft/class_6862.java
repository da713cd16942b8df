// Stand-in for the game's TagKey (Minecraft 1.20.1, intermediary name class_6862).
package net.minecraft;

public class class_6862<T> {
    protected class_6862() {}
    public static class_6862 method_40092(class_5321 arg0, class_2960 arg1) { return null; }
}
