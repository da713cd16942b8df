// Stand-in for the game's SpecialRecipeSerializer (Minecraft 1.20.1, intermediary name class_1866).
package net.minecraft;

import com.google.gson.JsonObject;

public class class_1866<T extends class_3955> implements class_1865<T> {
    private final class_1866.class_7711<T> factory;

    public class_1866(class_1866.class_7711<T> factory) { this.factory = factory; }

    @Override public T method_8121(class_2960 id, JsonObject json) {
        // Only the misc category is stood in for; the category changes nothing when crafting.
        return factory.create(id, class_7710.field_40251);
    }

    @FunctionalInterface
    public static interface class_7711<T extends class_3955> {
        T create(class_2960 id, class_7710 category);
    }
}
