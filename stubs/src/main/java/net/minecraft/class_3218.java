// Stand-in for the game's ServerWorld (Minecraft 1.20.1, intermediary name class_3218).
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;

/** A server world: its entities by id and UUID, ticked each game tick with its scheduled block ticks and block entities. */
public class class_3218 extends class_1937 implements class_5281 {
    private final MinecraftServer server;
    private final Map<Integer, class_1297> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, class_1297> entitiesByUuid = new LinkedHashMap<>();
    private final class_26 persistentStateManager;
    private final class_3215 chunkManager = new class_3215();

    /** A world of the server under the key; its saved data goes to dataDirectory (kept in memory when null). */
    public class_3218(MinecraftServer server, class_5321<class_1937> key, File dataDirectory) {
        super(null, key, class_5455.class_6890.STAND_IN, null, null, false, false, 0L, 1000000);
        this.server = server;
        this.persistentStateManager = new class_26(dataDirectory);
    }
    public class_3218(MinecraftServer server, java.util.concurrent.Executor workerExecutor, class_32.class_5143 session, class_5268 properties,
                      class_5321<class_1937> worldKey, class_5363 dimensionOptions, class_3949 progressListener, boolean debugWorld, long seed,
                      List<?> spawners, boolean shouldTickTime, class_8565 randomSequencesState) {
        this(server, worldKey, null);
    }

    @Override public MinecraftServer method_8503() { return server; }
    public class_26 method_17983() { return persistentStateManager; }
    public class_3215 method_14178() { return chunkManager; }
    public boolean method_37116(long chunkPos) { return true; }

    // ---- entities ----
    @Override protected Iterable<class_1297> entitiesForLookup() { return entitiesById.values(); }

    /** Adds the entity (and makes this its world); false if it is removed or its UUID is already here. */
    @Override public boolean method_8649(class_1297 entity) {
        if (entity.method_31481() || entitiesByUuid.containsKey(entity.method_5667())) return false;
        if (entity.method_37908() != this) entity.method_51502(this);
        entitiesById.put(entity.method_5628(), entity);
        entitiesByUuid.put(entity.method_5667(), entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }
    @Override public class_1297 method_8469(int id) {
        class_1297 entity = entitiesById.get(id);
        if (entity == null) entity = super.method_8469(id);
        return entity == null || entity.method_31481() ? null : entity;
    }
    public class_1297 method_14190(UUID uuid) {
        class_1297 entity = entitiesByUuid.get(uuid);
        return entity == null || entity.method_31481() ? null : entity;
    }
    public Iterable<class_1297> method_27909() { return new ArrayList<>(entitiesById.values()); }
    @Override public List<class_3222> method_18456() { return method_18766(player -> true); }
    public List<class_3222> method_18766(Predicate<? super class_3222> predicate) {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : entitiesById.values()) {
            if (entity instanceof class_3222 player && !player.method_31481() && predicate.test(player)) players.add(player);
        }
        return players;
    }
    public List<? extends class_1510> method_18776() {
        List<class_1510> dragons = new ArrayList<>();
        for (class_1297 entity : entitiesById.values()) if (entity instanceof class_1510 dragon && dragon.method_5805()) dragons.add(dragon);
        return dragons;
    }

    // ---- ticking ----
    /** One tick: time, scheduled block ticks, block entities, then every entity not riding another. */
    public void method_18765(BooleanSupplier shouldKeepTicking) {
        time++;
        timeOfDay++;
        blockTickScheduler.method_39377(time, 65536, this::tickBlock);
        tickBlockEntities();
        for (class_1297 entity : new ArrayList<>(entitiesById.values())) {
            if (!entity.method_31481() && !entity.method_5765()) method_18762(entity);
        }
        entitiesById.values().removeIf(class_1297::method_31481);
        entitiesByUuid.values().removeIf(class_1297::method_31481);
    }
    private void tickBlock(class_2338 pos, class_2248 block) {
        class_2680 state = method_8320(pos);
        if (state.method_27852(block)) block.method_9588(state, this, pos, field_9229);
    }
    /** Ticks an entity, then the passengers it carries. */
    public void method_18762(class_1297 entity) {
        entity.method_5773();
        for (class_1297 passenger : new ArrayList<>(entity.method_5685())) {
            if (!passenger.method_31481() && passenger.method_5854() == entity) method_18762(passenger);
        }
    }

    public void method_27910(int clearDuration, int rainDuration, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }
    public void method_29199(long timeOfDay) { this.timeOfDay = timeOfDay; }

    /** Where this world's game events go; nothing in the stand-in itself listens for them. */
    @Override
    public void method_32888(class_5712 event, class_243 emitterPos, class_5712.class_7397 emitter) {}
    public int method_14199(class_2394 particle, double x, double y, double z, int count, double deltaX, double deltaY, double deltaZ, double speed) { return 0; }
}
