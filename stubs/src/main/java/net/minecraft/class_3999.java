// Stand-in for the game's ParticleTextureSheet (Minecraft 1.20.1, intermediary name class_3999).
package net.minecraft;

public interface class_3999 {
    class_3999 field_17829 = null;
}
