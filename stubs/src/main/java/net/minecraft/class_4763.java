// Stand-in for the game's BiomeEffects (Minecraft 1.20.1, intermediary name class_4763).
package net.minecraft;

public class class_4763 {
    protected class_4763() {}
}
