// Stand-in for the game's RandomSequencesState (Minecraft 1.20.1, intermediary name class_8565).
package net.minecraft;

public class class_8565 {
    protected class_8565() {}
}
