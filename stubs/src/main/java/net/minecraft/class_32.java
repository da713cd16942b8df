// Stand-in for the game's class_32 (Minecraft 1.20.1, intermediary name class_32).
package net.minecraft;

public class class_32 {
    protected class_32() {}
    public static class class_5143 {
        protected class_5143() {}
    }
}
