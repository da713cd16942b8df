// Stand-in for the game's ServerWorld (Minecraft 1.20.1, intermediary name class_3218).
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.minecraft.server.MinecraftServer;

/** A server world: its entities by id and UUID, ticked each game tick with its scheduled block ticks and block entities. */
public class class_3218 extends class_1937 implements class_5281 {
    private final MinecraftServer server;
    private final Map<Integer, class_1297> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, class_1297> entitiesByUuid = new LinkedHashMap<>();
    private final class_26 persistentStateManager;
    private final class_3215 chunkManager = new class_3215();
    private final Map<class_1297, Tracked> tracked = new LinkedHashMap<>();
    private final class_2881 enderDragonFight;

    /** A world of the server under the key; its saved data goes to dataDirectory (kept in memory when null). */
    public class_3218(MinecraftServer server, class_5321<class_1937> key, File dataDirectory) {
        super(null, key, class_5455.class_6890.STAND_IN, null, null, false, false, 0L, 1000000);
        this.server = server;
        this.persistentStateManager = new class_26(dataDirectory);
        this.enderDragonFight = key == class_1937.field_25181 ? new class_2881(this, 0L, null) : null;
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
    /** The end's dragon fight; other worlds have none. */
    public class_2881 method_29198() { return enderDragonFight; }

    // ---- entities ----
    @Override protected Iterable<class_1297> entitiesForLookup() { return entitiesById.values(); }

    /** Adds the entity (and makes this its world); false if it is removed or its UUID is already here. */
    @Override public boolean method_8649(class_1297 entity) {
        if (entity.method_31481() || entitiesByUuid.containsKey(entity.method_5667())) return false;
        if (entity.method_37908() != this) entity.method_51502(this);
        entitiesById.put(entity.method_5628(), entity);
        entitiesByUuid.put(entity.method_5667(), entity);
        if (entity instanceof class_3222 player && player.field_13987 != null) chunkManager.sendAll(this, player.field_13987);
        tracked.computeIfAbsent(entity, Tracked::new).update(this, connections());
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }
    /** The player leaves this world (it respawned, changed dimension or left the game). */
    public void removePlayer(class_3222 player, class_1297.class_5529 reason) {
        player.method_5650(reason);
        entitiesById.remove(player.method_5628(), player);
        entitiesByUuid.remove(player.method_5667(), player);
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
    /** One tick: time, the dragon fight, scheduled block ticks, block entities, every entity not riding another, then what the players see. */
    public void method_18765(BooleanSupplier shouldKeepTicking) {
        time++;
        timeOfDay++;
        if (enderDragonFight != null) enderDragonFight.tick();
        blockTickScheduler.method_39377(time, 65536, this::tickBlock);
        tickBlockEntities();
        for (class_1297 entity : new ArrayList<>(entitiesById.values())) {
            if (!entity.method_31481() && !entity.method_5765()) method_18762(entity);
        }
        entitiesById.values().removeIf(class_1297::method_31481);
        entitiesByUuid.values().removeIf(class_1297::method_31481);
        sendUpdates();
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

    // ---- what the players see ----
    /** The block changed: it goes to the players with the chunk manager's next updates. */
    @Override
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) { chunkManager.method_14128(pos); }

    /**
     * Sends this world's players the changed blocks, then, as the game's entity trackers do, what changed of its
     * entities (an entity's tracking starts when it is added).
     */
    private void sendUpdates() {
        List<class_3244> players = connections();
        chunkManager.sendUpdates(this, players);
        for (class_1297 entity : entitiesById.values()) tracked.computeIfAbsent(entity, Tracked::new);
        tracked.values().removeIf(entry -> entry.update(this, players));
    }

    private List<class_3244> connections() {
        List<class_3244> players = new ArrayList<>();
        for (class_3222 player : method_18456()) if (player.field_13987 != null) players.add(player.field_13987);
        return players;
    }

    /** Host wiring (Fabric's PlayerLookup.tracking): the players this entity has been sent to and who still see it. */
    public List<class_3222> trackingPlayers(class_1297 entity) {
        List<class_3222> players = new ArrayList<>();
        Tracked entry = tracked.get(entity);
        if (entry != null) for (class_3244 watcher : entry.watchers) players.add(watcher.field_14140);
        return players;
    }

    /** What the players were last sent of one entity, and who sees it. */
    private static final class Tracked {
        private final class_1297 entity;
        private final Set<class_3244> watchers = new LinkedHashSet<>();
        private class_243 pos;
        private class_243 velocity;
        private float yaw;
        private float pitch;
        private boolean onGround;

        Tracked(class_1297 entity) {
            this.entity = entity;
        }

        /**
         * Those who no longer see the entity (gone, or out of its type's tracking range) get its removal; those who
         * still do, its move, rotation, velocity and changed data; players newly in range (never its own) its spawn
         * and data, then Fabric's start-tracking event. True once the entity has left the world.
         */
        boolean update(class_3218 world, List<class_3244> players) {
            int id = entity.method_5628();
            boolean present = !entity.method_31481() && entity.method_37908() == world && world.entitiesById.get(id) == entity;
            for (Iterator<class_3244> it = watchers.iterator(); it.hasNext(); ) {
                class_3244 watcher = it.next();
                if (present && players.contains(watcher) && inRange(watcher.field_14140)) continue;
                watcher.method_14364(new class_2716(id));
                it.remove();
            }
            if (!present) return true;
            boolean moved = !entity.method_19538().equals(pos) || entity.method_36454() != yaw || entity.method_36455() != pitch
                    || entity.method_24828() != onGround;
            boolean sped = !entity.method_18798().equals(velocity);
            List<class_2945.class_7834<?>> changed = entity.method_5841().method_12781();
            for (class_3244 watcher : watchers) {
                if (moved) watcher.method_14364(new class_2777(entity));
                if (sped) watcher.method_14364(new class_2743(entity));
                if (changed != null) watcher.method_14364(new class_2739(id, changed));
            }
            pos = entity.method_19538();
            velocity = entity.method_18798();
            yaw = entity.method_36454();
            pitch = entity.method_36455();
            onGround = entity.method_24828();
            for (class_3244 watcher : players) {
                if (entity instanceof class_3222 self && self.field_13987 == watcher || !inRange(watcher.field_14140) || !watchers.add(watcher)) continue;
                watcher.method_14364(entity instanceof class_1657 player ? new class_2613(player) : new class_2604(entity));
                watcher.method_14364(new class_2739(id, entity.method_5841().allValues()));
                EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(entity, watcher.field_14140);
            }
            return false;
        }

        /** Within the entity type's tracking range (in chunks), measured across the ground. */
        private boolean inRange(class_3222 player) {
            double range = entity.method_5864().method_18387() * 16.0;
            double dx = player.method_23317() - entity.method_23317();
            double dz = player.method_23321() - entity.method_23321();
            return dx * dx + dz * dz <= range * range;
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
