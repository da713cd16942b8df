// Stand-in for the game's Block (Minecraft 1.20.1, intermediary name class_2248).
package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class class_2248 extends class_4970 implements class_1935 {
    private static final List<class_2680> STATES_BY_RAW_ID = new ArrayList<>();
    private static final Map<class_2680, Integer> RAW_IDS = new IdentityHashMap<>();
    protected final class_2689<class_2248, class_2680> field_10647;
    private class_2680 defaultState;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        method_9515(builder);
        field_10647 = builder.method_11668(class_2248::method_9564, class_2680::new);
        method_9590(field_10647.method_11664());
        // Raw ids are handed out as each block is built, in construction order. The game numbers
        // states after registration by walking the block registry.
        synchronized (STATES_BY_RAW_ID) {
            for (class_2680 state : field_10647.method_11662()) {
                RAW_IDS.put(state, STATES_BY_RAW_ID.size());
                STATES_BY_RAW_ID.add(state);
            }
        }
    }

    public static int method_9507(class_2680 state) {
        if (state == null) return 0;
        synchronized (STATES_BY_RAW_ID) { return RAW_IDS.getOrDefault(state, 0); }
    }
    public static class_2680 method_9531(int rawId) {
        synchronized (STATES_BY_RAW_ID) {
            return rawId >= 0 && rawId < STATES_BY_RAW_ID.size() ? STATES_BY_RAW_ID.get(rawId) : class_2246.field_10124.method_9564();
        }
    }
    public static class_265 method_9541(double x1, double y1, double z1, double x2, double y2, double z2) {
        return class_259.method_1081(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {}
    public class_2689<class_2248, class_2680> method_9595() { return field_10647; }
    public final class_2680 method_9564() { return defaultState; }
    protected final void method_9590(class_2680 state) { this.defaultState = state; }
    public class_2680 method_9605(class_1750 context) { return method_9564(); }
    public float method_9520() { return field_23155.resistance; }
    public void method_9496(class_2680 state, class_1937 world, class_2338 pos, class_5819 random) {}
    /** The id of the block's loot table: namespace:blocks/path. */
    public class_2960 method_26162() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return new class_2960(id.method_12836(), "blocks/" + id.method_12832());
    }

    /** Drops what the block's loot table gives, as item entities at the block's centre. */
    public static void method_9511(class_2680 state, class_1937 world, class_2338 pos, class_2586 blockEntity, class_1297 entity, class_1799 tool) {
        // The block entity, entity and tool never reach the loot table. The game passes them in,
        // skips drops when doTileDrops is off, and calls onStacksDropped, which drops experience.
        if (!(world instanceof class_3218 serverWorld)) return;
        class_52 table = class_5455.class_6890.STAND_IN.lootTable(state.method_26204().method_26162());
        if (table == null) return;
        for (class_1799 stack : table.generate(serverWorld.field_9229)) {
            class_1264.method_5449(world, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, stack);
        }
    }

    @Override public String toString() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return "Block{" + id + "}";
    }
}
