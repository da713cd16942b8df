// Stand-in for the game's ExplosionBehavior (Minecraft 1.20.1, intermediary name class_5362).
package net.minecraft;

public class class_5362 {
    protected class_5362() {}
}
