// Stand-in for the game's ParticleTypes (Minecraft 1.20.1, intermediary name class_2398).
package net.minecraft;

/**
 * The game's particle types that the mod names, registered under their ids; a type whose game id is not
 * known from these files is registered under minecraft:<its field name>.
 */
public class class_2398 {
    public static final class_2400 field_11202 = register("field_11202", new class_2400(false));
    public static final class_2400 field_11203 = register("field_11203", new class_2400(false));
    public static final class_2400 field_11204 = register("field_11204", new class_2400(false));
    public static final class_2400 field_11207 = register("field_11207", new class_2400(false));
    public static final class_2400 field_11209 = register("damage_indicator", new class_2400(false));
    public static final class_2400 field_11215 = register("field_11215", new class_2400(false));
    public static final class_2400 field_11216 = register("dragon_breath", new class_2400(false));
    public static final class_2396<class_2388> field_11217 = register("block", new class_2396<class_2388>(false) {});
    public static final class_2400 field_11219 = register("field_11219", new class_2400(false));
    public static final class_2400 field_11220 = register("totem_of_undying", new class_2400(false));
    /**
     * The game registers this type with alwaysShow set to true.
     */
    public static final class_2400 field_11221 = register("explosion_emitter", new class_2400(false));
    public static final class_2400 field_11226 = register("field_11226", new class_2400(false));
    public static final class_2400 field_11229 = register("nautilus", new class_2400(false));
    public static final class_2400 field_11233 = register("field_11233", new class_2400(false));
    public static final class_2400 field_11237 = register("large_smoke", new class_2400(false));
    public static final class_2400 field_11239 = register("lava", new class_2400(false));
    public static final class_2400 field_11240 = register("flame", new class_2400(false));
    public static final class_2400 field_11241 = register("field_11241", new class_2400(false));
    public static final class_2400 field_11247 = register("field_11247", new class_2400(false));
    public static final class_2400 field_11248 = register("firework", new class_2400(false));
    public static final class_2400 field_11249 = register("witch", new class_2400(false));
    public static final class_2400 field_11251 = register("smoke", new class_2400(false));
    public static final class_2400 field_17430 = register("campfire_cosy_smoke", new class_2400(false));
    public static final class_2400 field_22246 = register("soul_fire_flame", new class_2400(false));
    public static final class_2400 field_29644 = register("electric_spark", new class_2400(false));
    public static final class_2396<class_2390> field_11212 = register("dust", new class_2396<class_2390>(false) {});
    /**
     * Package-private here, while the game's field is public.
     */
    static final class_2396<class_5745> VIBRATION = register("vibration", new class_2396<class_5745>(true) {});

    protected class_2398() {}

    private static <T extends class_2396<?>> T register(String id, T type) { return class_2378.method_10230(class_7923.field_41180, new class_2960(id), type); }
}
