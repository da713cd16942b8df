// Stand-in for the game's ParticleEffect (Minecraft 1.20.1, intermediary name class_2394).
package net.minecraft;

public interface class_2394 {
    class_2396<?> method_10295();
}
