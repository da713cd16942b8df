// Stand-in for the game's ShapelessRecipe (Minecraft 1.20.1, intermediary name class_1867).
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

public class class_1867 implements class_3955 {
    private final class_2960 id;
    private final String group;
    private final class_7710 category;
    private final class_1799 output;
    private final class_2371<class_1856> input;

    public class_1867(class_2960 id, String group, class_7710 category, class_1799 output, class_2371<class_1856> input) {
        this.id = id; this.group = group; this.category = category; this.output = output; this.input = input;
    }

    @Override public class_2960 method_8114() { return id; }
    @Override public class_7710 method_45441() { return category; }
    @Override public class_1865<?> method_8119() { return class_1865.field_9031; }
    @Override public class_1799 method_8110(class_5455 registryManager) { return output; }
    @Override public class_1799 method_8116(class_8566 inventory, class_5455 registryManager) { return output.method_7972(); }
    @Override public boolean method_8113(int width, int height) { return width * height >= input.size(); }
    /** Every non-empty slot is used by exactly one ingredient, and every ingredient is used. */
    @Override public boolean method_8115(class_8566 inventory, class_1937 world) {
        List<class_1799> stacks = new ArrayList<>();
        for (int i = 0; i < inventory.method_5439(); i++) if (!inventory.method_5438(i).method_7960()) stacks.add(inventory.method_5438(i));
        return stacks.size() == input.size() && assign(stacks, 0, new boolean[input.size()]);
    }
    private boolean assign(List<class_1799> stacks, int index, boolean[] used) {
        if (index == stacks.size()) return true;
        for (int i = 0; i < input.size(); i++) {
            if (!used[i] && input.get(i).test(stacks.get(index))) {
                used[i] = true;
                if (assign(stacks, index + 1, used)) return true;
                used[i] = false;
            }
        }
        return false;
    }

    public static class class_1868 implements class_1865<class_1867> {
        @Override public class_1867 method_8121(class_2960 id, JsonObject json) {
            class_2371<class_1856> ingredients = class_2371.method_10211();
            // Empty ingredients are kept and no count is checked; the game drops empty ones and
            // rejects a recipe with none or more than nine.
            for (JsonElement e : json.getAsJsonArray("ingredients")) ingredients.add(class_1856.fromJson(e));
            String group = json.has("group") ? json.get("group").getAsString() : "";
            // The category is always misc here, whatever the file's "category" says; the game
            // reads it, defaulting to misc.
            return new class_1867(id, group, class_7710.field_40251, class_1799.fromJson(json.getAsJsonObject("result")), ingredients);
        }
    }
}
