// Stand-in for the game's BlockEntityRenderDispatcher (Minecraft 1.20.1, intermediary name class_824).
package net.minecraft;

public class class_824 {
    public class_824() {}
}
