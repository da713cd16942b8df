// Stand-in for the game's BlockRotation (Minecraft 1.20.1, intermediary name class_2470).
package net.minecraft;

public enum class_2470 {
    ;
    public class_2350 method_10503(class_2350 arg0) { return null; }
}
