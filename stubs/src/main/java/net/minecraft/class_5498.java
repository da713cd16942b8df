// Stand-in for the game's Perspective (Minecraft 1.20.1, intermediary name class_5498).
package net.minecraft;

public enum class_5498 {
    ;
    public boolean method_31034() { return false; }
}
