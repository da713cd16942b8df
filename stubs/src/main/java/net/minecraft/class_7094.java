// Stand-in for the game's AnimationState (Minecraft 1.20.1, intermediary name class_7094).
package net.minecraft;

public class class_7094 {
    protected class_7094() {}
}
