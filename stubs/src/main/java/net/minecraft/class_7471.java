// Stand-in for the game's SignedMessage (Minecraft 1.20.1, intermediary name class_7471).
package net.minecraft;

public class class_7471 {
    protected class_7471() {}
    public static class_7471 method_45041(String arg0) { return null; }
}
