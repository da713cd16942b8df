// Stand-in for the game's SpawnSettings (Minecraft 1.20.1, intermediary name class_5483).
package net.minecraft;

public class class_5483 {
    protected class_5483() {}
}
