// Stand-in for the game's GenerationSettings (Minecraft 1.20.1, intermediary name class_5485).
package net.minecraft;

public class class_5485 {
    protected class_5485() {}
}
