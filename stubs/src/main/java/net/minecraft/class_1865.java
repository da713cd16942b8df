// Stand-in for the game's RecipeSerializer (Minecraft 1.20.1, intermediary name class_1865).
package net.minecraft;

import com.google.gson.JsonObject;

public interface class_1865<T extends class_1860<?>> {
    class_1865<class_1867> field_9031 = register("crafting_shapeless", new class_1867.class_1868());
    class_1865<class_3861> field_9042 = register("smelting", new class_3861.Serializer());

    /** The recipe a data file describes. */
    T method_8121(class_2960 id, JsonObject json);

    private static <S extends class_1865<T>, T extends class_1860<?>> S register(String id, S serializer) {
        return class_2378.method_10230(class_7923.field_41189, new class_2960(id), serializer);
    }
}
