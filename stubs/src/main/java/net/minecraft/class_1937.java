// Stand-in for the game's World (Minecraft 1.20.1, intermediary name class_1937).
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

/**
 * A world: block states by position (air where none was set), their block entities, time, weather,
 * game rules and random. The entities live in the subclass (a server or client world), which lists
 * them through {@link #entitiesForLookup()}.
 */
public abstract class class_1937 implements class_1936, AutoCloseable {
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_5321.method_29180(new class_2960("dimension")), new class_2960("overworld"));
    public static final class_5321<class_1937> field_25181 = class_5321.method_29179(class_5321.method_29180(new class_2960("dimension")), new class_2960("the_end"));
    private static final int BOTTOM_Y = -64;
    private static final int HEIGHT = 384;

    public final class_5819 field_9229 = class_5819.method_43047();
    public final boolean field_9236;
    private final class_5321<class_1937> registryKey;
    private final class_5455 registryManager;
    private final class_1928 gameRules = new class_1928();
    private final class_8109 damageSources;
    private final Map<class_2338, class_2680> blockStates = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    private final Map<class_2338, class_5558<class_2586>> blockEntityTickers = new HashMap<>();
    protected final class_6757<class_2248> blockTickScheduler;
    protected long time;
    protected long timeOfDay;
    protected boolean raining;
    protected boolean thundering;
    protected class_1267 difficulty = class_1267.field_5802;

    public class_1937(class_5269 properties, class_5321<class_1937> registryKey, class_5455 registryManager, class_6880<?> dimensionEntry,
                      Supplier<?> profiler, boolean isClient, boolean debugWorld, long biomeAccess, int maxChainedNeighborUpdates) {
        this.field_9236 = isClient;
        this.registryKey = registryKey;
        this.registryManager = registryManager != null ? registryManager : class_5455.class_6890.STAND_IN;
        this.damageSources = new class_8109(this.registryManager);
        this.blockTickScheduler = new class_6757<>(chunk -> true, () -> null);
    }

    public class_5321<class_1937> method_27983() { return registryKey; }
    @Override public boolean method_8608() { return field_9236; }
    @Override public class_5455 method_30349() { return registryManager; }
    public class_8109 method_48963() { return damageSources; }
    public class_1928 method_8450() { return gameRules; }
    public class_1863 method_8433() { return class_5455.class_6890.STAND_IN.recipes(); }
    @Override public class_5819 method_8409() { return field_9229; }
    @Override public MinecraftServer method_8503() { return null; }
    @Override public class_1267 method_8407() { return difficulty; }
    @Override public class_2784 method_8621() { return new class_2784(); }
    @Override public int method_31605() { return HEIGHT; }
    @Override public int method_31607() { return BOTTOM_Y; }

    // ---- time and weather ----
    public long method_8510() { return time; }
    public long method_8532() { return timeOfDay; }
    public boolean method_8530() { long t = timeOfDay % 24000L; return t < 12542L || t > 23459L; }
    public boolean method_8419() { return raining; }
    public boolean method_8546() { return raining && thundering; }
    public float method_8430(float delta) { return raining ? 1.0F : 0.0F; }

    // ---- blocks ----
    /** The positions holding a block other than air (what the game's chunk data packets carry). */
    java.util.Set<class_2338> blockPositions() { return blockStates.keySet(); }
    @Override public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blockStates.get(pos.method_10062());
        return state != null ? state : class_2246.field_10124.method_9564();
    }
    @Override public class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }
    @Override public class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos.method_10062()); }
    public boolean method_8501(class_2338 pos, class_2680 state) { return method_8652(pos, state, 3); }

    /**
     * Sets a block as the game does: the old block hears it was replaced, its block entity goes (and a
     * new one comes for a block that has one), the new block hears it was added, (flag 2) the listeners hear
     * of it, and then (flag 1) the neighbours are updated and (unless flag 16) their states are updated against it.
     */
    @Override public boolean method_8652(class_2338 pos, class_2680 state, int flags) { return setBlockState(pos, state, flags, 512); }
    /** As above, with neighbour state updates cascading at most maxUpdateDepth steps, as the game does. */
    private boolean setBlockState(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth) {
        pos = pos.method_10062();
        if (pos.method_10264() < BOTTOM_Y || pos.method_10264() >= BOTTOM_Y + HEIGHT) return false;
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        if (state.method_26215()) blockStates.remove(pos); else blockStates.put(pos, state);
        if (!field_9236) old.method_26204().method_9536(old, this, pos, state, (flags & 64) != 0);
        if (!old.method_27852(state.method_26204()) || !state.method_31709()) method_8544(pos);
        if (state.method_31709() && !blockEntities.containsKey(pos) && state.method_26204() instanceof class_2343 provider) {
            class_2586 blockEntity = provider.method_10123(pos, state);
            if (blockEntity != null) method_8438(blockEntity);
        } else if (blockEntities.get(pos) != null) {
            blockEntities.get(pos).method_31664(state);
        }
        if (!field_9236) state.method_26204().method_9615(state, this, pos, old, (flags & 64) != 0);
        if ((flags & 2) != 0) method_8413(pos, old, state, flags);
        if ((flags & 1) != 0) method_8408(pos, state.method_26204());
        if ((flags & 16) == 0 && maxUpdateDepth > 0) {
            for (class_2350 direction : class_2350.values()) {
                class_2338 neighborPos = pos.method_10093(direction);
                class_2680 neighbor = method_8320(neighborPos);
                class_2680 updated = neighbor.method_26204().method_9559(neighbor, direction.method_10153(), state, this, neighborPos, pos);
                if (updated != neighbor) setBlockState(neighborPos, updated, flags & ~33, maxUpdateDepth - 1);
            }
        }
        return true;
    }
    @Override public boolean method_8650(class_2338 pos, boolean move) { return method_8652(pos, method_8316(pos).method_15769() ? class_2246.field_10124.method_9564() : method_8320(pos), 3 | (move ? 64 : 0)); }
    @Override public boolean method_8651(class_2338 pos, boolean drop, class_1297 breakingEntity) {
        class_2680 state = method_8320(pos);
        if (state.method_26215()) return false;
        if (drop) class_2248.method_9511(state, this, pos, method_8321(pos), breakingEntity, class_1799.field_8037);
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }
    /** Tells the six neighbours that the block at pos changed. */
    @Override public void method_8408(class_2338 pos, class_2248 sourceBlock) {
        if (field_9236) return;
        for (class_2350 direction : class_2350.values()) {
            class_2338 neighborPos = pos.method_10093(direction);
            class_2680 neighbor = method_8320(neighborPos);
            neighbor.method_26204().method_9612(neighbor, this, neighborPos, sourceBlock, pos, false);
        }
    }
    /** Tells the world's listeners that the block changed (the server world sends it to its players). */
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {}
    public void method_8427(class_2338 pos, class_2248 block, int type, int data) {}
    public void method_8517(int entityId, class_2338 pos, int progress) {}
    @Override public void method_39279(class_2338 pos, class_2248 block, int delay) { blockTickScheduler.schedule(pos.method_10062(), block, time + delay); }

    /** Adds a block entity at its position and starts its ticker, if its block has one. */
    @SuppressWarnings("unchecked")
    public void method_8438(class_2586 blockEntity) {
        class_2338 pos = blockEntity.method_11016();
        blockEntity.method_31662(this);
        blockEntities.put(pos, blockEntity);
        class_2680 state = method_8320(pos);
        if (state.method_26204() instanceof class_2343 provider) {
            class_5558<class_2586> ticker = provider.method_31645(this, state, (class_2591<class_2586>) blockEntity.method_11017());
            if (ticker != null) blockEntityTickers.put(pos, ticker); else blockEntityTickers.remove(pos);
        }
    }
    public void method_8544(class_2338 pos) {
        class_2586 removed = blockEntities.remove(pos.method_10062());
        blockEntityTickers.remove(pos.method_10062());
        if (removed != null) removed.method_11012();
    }
    /** Every block entity in the world (the renderer walks them). */
    public List<class_2586> blockEntities() {
        return new ArrayList<>(blockEntities.values());
    }
    /** Runs every block entity's ticker once. */
    protected void tickBlockEntities() {
        for (Map.Entry<class_2338, class_5558<class_2586>> entry : new ArrayList<>(blockEntityTickers.entrySet())) {
            class_2586 blockEntity = blockEntities.get(entry.getKey());
            if (blockEntity == null || blockEntity.method_11015()) continue;
            entry.getValue().tick(this, entry.getKey(), method_8320(entry.getKey()), blockEntity);
        }
    }

    @Override public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        class_2338.class_2339 pos = new class_2338.class_2339(x, BOTTOM_Y + HEIGHT - 1, z);
        for (int y = BOTTOM_Y + HEIGHT - 1; y >= BOTTOM_Y; y--) {
            if (heightmap.method_16402().test(method_8320(pos.method_10103(x, y, z)))) return y + 1;
        }
        return BOTTOM_Y;
    }
    @Override public boolean method_8311(class_2338 pos) { return method_8624(class_2902.class_2903.field_13202, pos.method_10263(), pos.method_10260()) <= pos.method_10264(); }
    @Override public class_6880<class_1959> method_23753(class_2338 pos) { return class_5455.class_6890.STAND_IN.plains(); }
    /** The world spawn: the top of the column at the origin. */
    public class_2338 method_43126() { return new class_2338(0, method_8624(class_2902.class_2903.field_13197, 0, 0), 0); }
    public boolean method_8505(class_1657 player, class_2338 pos) { return method_8621().method_11952(pos); }

    // ---- entities ----
    /** The entities of this world, for the lookups below. */
    protected Iterable<class_1297> entitiesForLookup() { return List.of(); }

    public class_1297 method_8469(int id) {
        for (class_1297 entity : entitiesForLookup()) if (entity.method_5628() == id) return entity;
        return null;
    }
    @Override public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 entity : entitiesForLookup()) {
            if (entity != except && !entity.method_31481() && entity.method_5829().method_994(box) && (predicate == null || predicate.test(entity))) found.add(entity);
        }
        return found;
    }
    @Override public <T extends class_1297> List<T> method_8390(Class<T> entityClass, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : entitiesForLookup()) {
            if (entityClass.isInstance(entity) && !entity.method_31481() && entity.method_5829().method_994(box)) {
                T cast = entityClass.cast(entity);
                if (predicate == null || predicate.test(cast)) found.add(cast);
            }
        }
        return found;
    }

    // ---- effects that nothing sees in the stand-in ----
    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {}
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean useDistance) {}
    @Override public void method_8406(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {}
    @Override public void method_20290(int eventId, class_2338 pos, int data) {}
    /** Where game events go: nothing hears them on the client; the server world passes them on. */
    public void method_32888(class_5712 event, class_243 emitterPos, class_5712.class_7397 emitter) {}

    /** An explosion of the source type: a keeping one for NONE, else one that destroys (with decay where the rule says). */
    public class_1927 method_8537(class_1297 entity, double x, double y, double z, float power, boolean createFire, class_1937.class_7867 sourceType) {
        class_1927.class_4179 destruction = sourceType == class_7867.field_40888 ? class_1927.class_4179.field_40878
                : method_8450().method_8355(class_1928.field_40882) ? class_1927.class_4179.field_40879 : class_1927.class_4179.field_18687;
        class_1927 explosion = new class_1927(this, entity, null, null, x, y, z, power, createFire, destruction);
        explosion.method_8348();
        explosion.method_8350(true);
        return explosion;
    }

    @Override public void close() {}

    public static enum class_7867 {
        field_40888, // NONE
        field_40891; // TNT
    }
}
