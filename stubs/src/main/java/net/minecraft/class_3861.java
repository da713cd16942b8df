// Stand-in for the game's SmeltingRecipe (Minecraft 1.20.1, intermediary name class_3861).
package net.minecraft;

import com.google.gson.JsonObject;

public class class_3861 implements class_1860<class_1263> {
    private final class_2960 id;
    private final class_1856 input;
    private final class_1799 output;
    private final float experience;
    private final int cookTime;

    /**
     * The group and category arguments are dropped here, while the game keeps both on the recipe.
     */
    public class_3861(class_2960 id, String group, class_7709 category, class_1856 input, class_1799 output, float experience, int cookTime) {
        this.id = id; this.input = input; this.output = output; this.experience = experience; this.cookTime = cookTime;
    }

    @Override public boolean method_8115(class_1263 inventory, class_1937 world) { return input.test(inventory.method_5438(0)); }
    @Override public class_1799 method_8116(class_1263 inventory, class_5455 registryManager) { return output.method_7972(); }
    @Override public boolean method_8113(int width, int height) { return true; }
    @Override public class_1799 method_8110(class_5455 registryManager) { return output; }
    @Override public class_2960 method_8114() { return id; }
    @Override public class_1865<?> method_8119() { return class_1865.field_9042; }
    @Override public class_3956<?> method_17716() { return class_3956.field_17546; }

    static class Serializer implements class_1865<class_3861> {
        @Override public class_3861 method_8121(class_2960 id, JsonObject json) {
            // If there is no "result" member, this throws a NullPointerException, where the game
            // throws a JSON syntax error.
            JsonObject result = json.get("result").isJsonObject() ? json.getAsJsonObject("result") : null;
            class_1799 output = result != null ? class_1799.fromJson(result)
                    : new class_1799(class_7923.field_41178.method_10223(new class_2960(json.get("result").getAsString())));
            // This passes a null category, where the game reads "category" and falls back to misc.
            return new class_3861(id, json.has("group") ? json.get("group").getAsString() : "", null, class_1856.fromJson(json.get("ingredient")),
                    output, json.has("experience") ? json.get("experience").getAsFloat() : 0.0F,
                    json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 200);
        }
    }
}
