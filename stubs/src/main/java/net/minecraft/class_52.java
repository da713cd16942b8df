// Stand-in for the game's LootTable (Minecraft 1.20.1, intermediary name class_52).
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

public class class_52 {
    private final class_55[] pools;

    /**
     * The type, the random sequence id and the table-level functions are dropped in this stub, so
     * stacks never pass through those functions as they do in the game.
     */
    public class_52(class_176 type, class_2960 randomSequenceId, class_55[] pools, class_117[] functions) { this.pools = pools; }

    /** The stacks one roll of every pool gives. */
    public List<class_1799> generate(class_5819 random) {
        List<class_1799> out = new ArrayList<>();
        for (class_55 pool : pools) pool.addGeneratedLoot(random, out::add);
        return out;
    }

    /**
     * A builder holding the pools of a loot table file: rolls as a number or a uniform range, item and
     * alternatives entries, random_chance conditions (other conditions pass, functions are skipped).
     */
    static class_52.class_53 fromJson(JsonObject json) {
        class_53 table = new class_53();
        if (json.has("pools")) for (JsonElement poolJson : json.getAsJsonArray("pools")) {
            JsonObject pool = poolJson.getAsJsonObject();
            class_55.class_56 builder = class_55.method_347().method_352(numberFromJson(pool.get("rolls")));
            for (class_5341.class_210 condition : conditionsFromJson(pool)) builder.method_356(condition);
            for (JsonElement entry : pool.getAsJsonArray("entries")) builder.method_351(entryFromJson(entry.getAsJsonObject()));
            table.method_336(builder);
        }
        return table;
    }

    private static class_5658 numberFromJson(JsonElement json) {
        if (json == null) return class_44.method_32448(1.0F);
        if (json.isJsonPrimitive()) return class_44.method_32448(json.getAsFloat());
        JsonObject o = json.getAsJsonObject();
        if (o.has("value")) return class_44.method_32448(o.get("value").getAsFloat());
        float min = o.get("min").getAsFloat(), max = o.get("max").getAsFloat();
        return random -> min + random.method_43057() * (max - min);
    }

    private static List<class_5341.class_210> conditionsFromJson(JsonObject json) {
        List<class_5341.class_210> out = new ArrayList<>();
        if (json.has("conditions")) for (JsonElement c : json.getAsJsonArray("conditions")) {
            JsonObject condition = c.getAsJsonObject();
            String type = condition.get("condition").getAsString();
            if (type.equals("minecraft:random_chance") || type.equals("random_chance")) out.add(class_219.method_932(condition.get("chance").getAsFloat()));
        }
        return out;
    }

    private static class_79.class_80<?> entryFromJson(JsonObject json) {
        String type = json.get("type").getAsString();
        class_79.class_80<?> entry;
        if (type.endsWith("alternatives")) {
            List<class_79.class_80<?>> children = new ArrayList<>();
            for (JsonElement child : json.getAsJsonArray("children")) children.add(entryFromJson(child.getAsJsonObject()));
            entry = class_65.method_386(children.toArray(new class_79.class_80<?>[0]));
        } else if (type.endsWith("item")) {
            entry = class_77.method_411(class_7923.field_41178.method_10223(new class_2960(json.get("name").getAsString())));
        } else {
            throw new IllegalArgumentException("Unsupported loot entry type " + type);
        }
        for (class_5341.class_210 condition : conditionsFromJson(json)) entry.method_421(condition);
        return entry;
    }

    public static class class_53 {
        private final List<class_55> pools = new ArrayList<>();

        public class_52.class_53 method_336(class_55.class_56 pool) { pools.add(pool.method_355()); return this; }
        public class_52 method_338() { return new class_52(null, null, pools.toArray(new class_55[0]), new class_117[0]); }
    }
}
