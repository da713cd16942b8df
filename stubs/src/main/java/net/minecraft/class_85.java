// Stand-in for the game's class_85 (Minecraft 1.20.1, intermediary name class_85).
package net.minecraft;

public class class_85 {
    protected class_85() {}
    public static abstract class class_86<T> {
        protected class_86() {}
    }
}
