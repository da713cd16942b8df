// Stand-in for the game's DustParticleEffect (Minecraft 1.20.1, intermediary name class_2390).
package net.minecraft;

public class class_2390 implements class_2394 {
    protected class_2390() {}
}
