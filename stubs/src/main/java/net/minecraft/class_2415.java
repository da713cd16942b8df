// Stand-in for the game's BlockMirror (Minecraft 1.20.1, intermediary name class_2415).
package net.minecraft;

public enum class_2415 {
    ;
    public class_2470 method_10345(class_2350 arg0) { return null; }
}
