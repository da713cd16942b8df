// Stand-in for the game's ParticleFactory (Minecraft 1.20.1, intermediary name class_707).
package net.minecraft;

public interface class_707<T extends class_2394> {
    class_703 createParticle(T parameters, class_638 world, double x, double y, double z, double velocityX, double velocityY, double velocityZ);
}
