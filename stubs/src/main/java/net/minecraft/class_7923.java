// Stand-in for the game's Registries (Minecraft 1.20.1, intermediary name class_7923).
package net.minecraft;

/**
 * Holds twelve registries; the game's Registries holds many more.
 */
public class class_7923 {
    public static final class_2378<class_3414> field_41172 = new class_2370<>(key("sound_event"));
    public static final class_2378<class_1291> field_41174 = new class_2370<>(key("mob_effect"));
    public static final class_7922<class_2248> field_41175 = new class_2348<>("air", key("block"));
    public static final class_7922<class_1299<?>> field_41177 = new class_2348<>("pig", key("entity_type"));
    public static final class_7922<class_1792> field_41178 = new class_2348<>("air", key("item"));
    public static final class_7922<class_1842> field_41179 = new class_2348<>("empty", key("potion"));
    public static final class_2378<class_2396<?>> field_41180 = new class_2370<>(key("particle_type"));
    public static final class_2378<class_2591<?>> field_41181 = new class_2370<>(key("block_entity_type"));
    public static final class_2378<class_1865<?>> field_41189 = new class_2370<>(key("recipe_serializer"));
    public static final class_2378<class_1320> field_41190 = new class_2370<>(key("attribute"));
    public static final class_2378<class_1761> field_44687 = new class_2370<>(key("item_group"));
    public static final class_7922<class_3611> field_41173 = new class_2348<>("empty", key("fluid"));

    protected class_7923() {}

    private static <T> class_5321<class_2378<T>> key(String path) { return class_5321.method_29180(new class_2960(path)); }

    /** Every registry here, as data files name them (tags/<path>/...). */
    static final java.util.List<class_2378<?>> ALL = java.util.List.of(field_41172, field_41174, field_41175, field_41177, field_41178,
            field_41179, field_41180, field_41181, field_41189, field_41190, field_44687, field_41173);
}
