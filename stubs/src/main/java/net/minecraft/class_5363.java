// Stand-in for the game's DimensionOptions (Minecraft 1.20.1, intermediary name class_5363).
package net.minecraft;

public class class_5363 {
    protected class_5363() {}
}
