// Stand-in for the game's Vec2f (Minecraft 1.20.1, intermediary name class_241).
package net.minecraft;

public class class_241 {
    protected class_241() {}
}
