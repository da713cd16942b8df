// Stand-in for the game's RegistryKeys (Minecraft 1.20.1, intermediary name class_7924).
package net.minecraft;

/**
 * Holds three keys; the game's RegistryKeys holds many more.
 */
public class class_7924 {
    public static final class_5321<class_2378<class_1792>> field_41197 = class_5321.method_29180(new class_2960("item"));
    public static final class_5321<class_2378<class_1299<?>>> field_41266 = class_5321.method_29180(new class_2960("entity_type"));
    public static final class_5321<class_2378<class_8110>> field_42534 = class_5321.method_29180(new class_2960("damage_type"));
    protected class_7924() {}
}
