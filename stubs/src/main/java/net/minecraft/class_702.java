// Stand-in for the game's ParticleManager (Minecraft 1.20.1, intermediary name class_702): makes particles through the registered factories and ticks them.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_702 {
    private class_638 world;
    private final Map<class_2396<?>, class_707<?>> factories = new HashMap<>();
    private final List<class_703> particles = new ArrayList<>();

    /**
     * textureManager goes unused here.
     */
    public class_702(class_638 world, class_1060 textureManager) {
        this.world = world;
    }

    public void setWorld(class_638 world) {
        this.world = world;
        particles.clear();
    }

    /** Registers the factory that makes particles of this type. */
    public <T extends class_2394> void registerFactory(class_2396<T> type, class_707<T> factory) {
        factories.put(type, factory);
    }

    public class_703 method_3056(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
        class_703 particle = createParticle(parameters, x, y, z, velocityX, velocityY, velocityZ);
        if (particle != null) addParticle(particle);
        return particle;
    }

    public void addParticle(class_703 particle) {
        // The game keeps at most 16384 particles per render sheet, dropping the oldest; this list
        // has no cap.
        particles.add(particle);
    }

    @SuppressWarnings("unchecked")
    private <T extends class_2394> class_703 createParticle(T parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
        class_707<T> factory = (class_707<T>) factories.get(parameters.method_10295());
        return factory == null || world == null ? null : factory.createParticle(parameters, world, x, y, z, velocityX, velocityY, velocityZ);
    }

    public void tick() {
        for (class_703 particle : List.copyOf(particles)) {
            method_3059(particle);
            if (!particle.method_3086()) particles.remove(particle);
        }
    }

    private void method_3059(class_703 particle) {
        particle.method_3070();
    }
}
