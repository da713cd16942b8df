// Stand-in for the game's WorldBorder (Minecraft 1.20.1, intermediary name class_2784).
package net.minecraft;

public class class_2784 {
    protected class_2784() {}
    public boolean method_11952(class_2338 arg0) { return false; }
}
