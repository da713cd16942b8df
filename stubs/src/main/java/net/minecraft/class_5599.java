// Stand-in for the game's EntityModelLoader (Minecraft 1.20.1, intermediary name class_5599).
package net.minecraft;

public class class_5599 {
    protected class_5599() {}
}
