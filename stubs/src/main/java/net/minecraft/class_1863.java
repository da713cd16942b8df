// Stand-in for the game's RecipeManager (Minecraft 1.20.1, intermediary name class_1863).
package net.minecraft;

import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class class_1863 {
    private final Map<class_2960, class_1860<?>> recipes = new LinkedHashMap<>();

    public class_1863() {}

    /** Reads a recipe file through the serializer its "type" names. */
    void load(class_2960 id, JsonObject json) {
        class_1865<?> serializer = class_7923.field_41189.method_10223(new class_2960(json.get("type").getAsString()));
        if (serializer == null) throw new IllegalArgumentException("Invalid or unsupported recipe type '" + json.get("type").getAsString() + "'");
        recipes.put(id, serializer.method_8121(id, json));
    }

    @SuppressWarnings("unchecked")
    public <C extends class_1263, T extends class_1860<C>> Optional<T> method_8132(class_3956<T> type, C inventory, class_1937 world) {
        for (class_1860<?> recipe : recipes.values()) {
            if (recipe.method_17716() == type && ((T) recipe).method_8115(inventory, world)) return Optional.of((T) recipe);
        }
        return Optional.empty();
    }

    /** What each slot leaves after crafting: the matching recipe's remainders, else every stack as it is. */
    public <C extends class_1263, T extends class_1860<C>> class_2371<class_1799> getRemainingStacks(class_3956<T> type, C inventory, class_1937 world) {
        Optional<T> recipe = method_8132(type, inventory, world);
        if (recipe.isPresent()) return recipe.get().method_8111(inventory);
        class_2371<class_1799> stacks = class_2371.method_10213(inventory.method_5439(), class_1799.field_8037);
        for (int i = 0; i < stacks.size(); i++) stacks.set(i, inventory.method_5438(i));
        return stacks;
    }
}
