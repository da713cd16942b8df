// Stand-in for the game's ClientWorld (Minecraft 1.20.1, intermediary name class_638): the entities the client sees, ticked each client tick.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_638 extends class_1937 {
    private final Map<Integer, class_1297> entities = new LinkedHashMap<>();

    /** A client world for the dimension; it has no dimension type or profiler of its own. */
    public class_638(class_634 networkHandler, class_638.class_5271 properties, class_5321<class_1937> registryRef,
            int loadDistance, int simulationDistance, class_761 worldRenderer, boolean debugWorld, long seed) {
        super(properties, registryRef, null, null, null, true, debugWorld, seed, 1000000);
    }

    /** Adds an entity under its network id, replacing any entity that had the id. */
    public void addEntity(int id, class_1297 entity) {
        removeEntity(id, class_1297.class_5529.field_26999);
        entity.method_5838(id);
        entities.put(id, entity);
    }

    public void removeEntity(int id, class_1297.class_5529 reason) {
        class_1297 entity = entities.remove(id);
        if (entity != null && !entity.method_31481()) entity.setRemoved(reason);
    }

    public Iterable<class_1297> method_18112() {
        return entities.values();
    }

    @Override
    protected Iterable<class_1297> entitiesForLookup() {
        return entities.values();
    }

    /** An entity made on the client joins the world under its own id. */
    @Override
    public boolean method_8649(class_1297 entity) {
        addEntity(entity.method_5628(), entity);
        return true;
    }

    /** The players among the entities the client sees. */
    @Override
    public java.util.List<class_742> method_18456() {
        java.util.List<class_742> players = new ArrayList<>();
        for (class_1297 entity : entities.values()) {
            if (entity instanceof class_742 player) players.add(player);
        }
        return players;
    }

    @Override
    public class_1297 method_8469(int id) {
        return entities.get(id);
    }

    /** The world's clock runs on by a tick, as the server's does (both start at 0 when the player joins). */
    public void tickTime() {
        time++;
    }

    /** One tick of every entity: removed ones leave, the others remember last tick's place and move on. */
    public void tickEntities() {
        for (class_1297 entity : new ArrayList<>(entities.values())) {
            if (entity.method_31481()) {
                entities.remove(entity.method_5628());
                continue;
            }
            entity.field_6038 = entity.field_6014 = entity.method_23317();
            entity.field_5971 = entity.field_6036 = entity.method_23318();
            entity.field_5989 = entity.field_5969 = entity.method_23321();
            entity.field_5982 = entity.method_36454();
            entity.field_6004 = entity.method_36455();
            entity.field_6012++;
            entity.method_5773();
        }
    }

    @Override
    public void method_8406(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
        class_310.method_1551().field_1713.method_3056(parameters, x, y, z, velocityX, velocityY, velocityZ);
    }

    /** A rocket's burst: one firework particle that lets off each of the NBT's explosions. */
    public void addFireworkParticle(double x, double y, double z, double velocityX, double velocityY, double velocityZ, class_2487 nbt) {
        class_702 particles = class_310.method_1551().field_1713;
        particles.addParticle(new class_677.class_681(this, x, y, z, velocityX, velocityY, velocityZ, particles, nbt));
    }

    /** Properties: the client's copy of the world's difficulty and flags. */
    public static class class_5271 implements class_5269 {
        public class_5271(class_1267 difficulty, boolean hardcore, boolean flatWorld) {}
    }
}
