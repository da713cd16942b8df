// Stand-in for the game's Fluid (Minecraft 1.20.1, intermediary name class_3611).
package net.minecraft;

public abstract class class_3611 {
    protected class_3611() {}
}
