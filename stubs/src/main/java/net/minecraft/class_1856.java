// Stand-in for the game's Ingredient (Minecraft 1.20.1, intermediary name class_1856).
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Accepts a stack whose item is one of its items or in one of its item tags. */
public class class_1856 implements Predicate<class_1799> {
    private final List<class_1792> items;
    private final List<class_6862<class_1792>> tags;

    private class_1856(List<class_1792> items, List<class_6862<class_1792>> tags) { this.items = items; this.tags = tags; }

    public static class_1856 method_8091(class_1935... items) {
        List<class_1792> list = new ArrayList<>();
        for (class_1935 item : items) list.add(item.method_8389());
        return new class_1856(list, List.of());
    }
    public static class_1856 method_8101(class_1799... stacks) {
        List<class_1792> list = new ArrayList<>();
        for (class_1799 stack : stacks) if (!stack.method_7960()) list.add(stack.method_7909());
        return new class_1856(list, List.of());
    }
    /** An ingredient as a recipe file writes it: {"item": id}, {"tag": id}, or an array of those. */
    static class_1856 fromJson(JsonElement json) {
        List<class_1792> items = new ArrayList<>();
        List<class_6862<class_1792>> tags = new ArrayList<>();
        for (JsonElement e : json.isJsonArray() ? json.getAsJsonArray().asList() : List.of(json)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("item")) items.add(class_7923.field_41178.method_10223(new class_2960(o.get("item").getAsString())));
            else tags.add(class_6862.method_40092(class_7924.field_41197, new class_2960(o.get("tag").getAsString())));
        }
        return new class_1856(items, tags);
    }

    public boolean method_8103() { return items.isEmpty() && tags.isEmpty(); }
    @Override public boolean test(class_1799 stack) {
        if (stack == null || stack.method_7960()) return method_8103();
        if (items.contains(stack.method_7909())) return true;
        for (class_6862<class_1792> tag : tags) if (stack.method_31573(tag)) return true;
        return false;
    }
}
