// Stand-in for the game's StatHandler (Minecraft 1.20.1, intermediary name class_3469).
package net.minecraft;

public class class_3469 {
    public class_3469() {}
}
