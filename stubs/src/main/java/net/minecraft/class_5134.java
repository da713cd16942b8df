// Stand-in for the game's EntityAttributes (Minecraft 1.20.1, intermediary name class_5134).
package net.minecraft;

public class class_5134 {
    public static final class_1320 field_23716 = register("generic.max_health", 20.0, 1.0, 1024.0);
    public static final class_1320 field_23717 = register("generic.follow_range", 32.0, 0.0, 2048.0);
    public static final class_1320 field_23718 = register("generic.knockback_resistance", 0.0, 0.0, 1.0);
    /**
     * In this stub only movement speed is marked as tracked, while the game marks several other
     * attributes too, such as armor.
     */
    public static final class_1320 field_23719 = register("generic.movement_speed", 0.7, 0.0, 1024.0).method_26829(true);
    public static final class_1320 field_23720 = register("generic.flying_speed", 0.4, 0.0, 1024.0);
    public static final class_1320 field_23721 = register("generic.attack_damage", 2.0, 0.0, 2048.0);
    public static final class_1320 field_23722 = register("generic.attack_knockback", 0.0, 0.0, 5.0);
    public static final class_1320 field_23723 = register("generic.attack_speed", 4.0, 0.0, 1024.0);
    public static final class_1320 field_23724 = register("generic.armor", 0.0, 0.0, 30.0);
    public static final class_1320 field_23725 = register("generic.armor_toughness", 0.0, 0.0, 20.0);
    public static final class_1320 field_23726 = register("generic.luck", 0.0, -1024.0, 1024.0);

    protected class_5134() {}

    private static class_1320 register(String id, double fallback, double min, double max) {
        return class_2378.method_10230(class_7923.field_41190, new class_2960("minecraft", id),
                new class_1320("attribute.name." + id, fallback, min, max));
    }
}
