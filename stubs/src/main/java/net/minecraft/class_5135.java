// Stand-in for the game's DefaultAttributeRegistry (Minecraft 1.20.1, intermediary name class_5135).
package net.minecraft;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;

import java.util.HashMap;
import java.util.Map;

public class class_5135 {
    private static final Map<class_1299<? extends class_1309>, class_5132> DEFAULTS = new HashMap<>();

    protected class_5135() {}

    public static boolean method_26875(class_1299<?> type) {
        return DEFAULTS.containsKey(type) || FabricDefaultAttributeRegistry.get(type) != null;
    }

    /** The type's defaults (Fabric's registrations first); types registered by no one get the plain living or mob attributes. */
    public static class_5132 method_26873(class_1299<? extends class_1309> type) {
        class_5132.class_5133 fabric = FabricDefaultAttributeRegistry.get(type);
        if (fabric != null) return fabric.method_26866();
        class_5132 container = DEFAULTS.get(type);
        if (container != null) return container;
        // A type that no one registered gets the plain player or mob attributes in this stub,
        // unlike the game's lookup, which gives null.
        if (type == class_1299.field_6097) return class_1657.method_26956().method_26866();
        return class_1308.method_26828().method_26868(class_5134.field_23719, 0.25).method_26866();
    }

    static {
        put(class_1299.field_38095, 500.0, 0.3, 30.0, 1.0);
        put(class_1299.field_6071, 20.0, 0.23, 3.0, 0.0);
        put(class_1299.field_6147, 100.0, 0.25, 15.0, 1.0);
        put(class_1299.field_6047, 4.0, 0.2, 2.0, 0.0);
        put(class_1299.field_6077, 20.0, 0.5, 2.0, 0.0);
        put(class_1299.field_6055, 8.0, 0.3, 2.0, 0.0);
        put(class_1299.field_6115, 8.0, 0.23, 2.0, 0.0);
        put(class_1299.field_6085, 10.0, 0.2, 2.0, 0.0);
        put(class_1299.field_6093, 10.0, 0.25, 2.0, 0.0);
        put(class_1299.field_6099, 20.0, 0.23, 6.0, 0.0);
        put(class_1299.field_6078, 20.0, 0.7, 6.0, 0.0);
        put(class_1299.field_6134, 100.0, 0.3, 12.0, 0.75);
        put(class_1299.field_6123, 20.0, 0.23, 3.0, 0.0);
        put(class_1299.field_21973, 40.0, 0.3, 6.0, 0.6);
        put(class_1299.field_23696, 40.0, 0.3, 6.0, 0.6);
        put(class_1299.field_6107, 10.0, 0.7, 2.0, 0.0);
        put(class_1299.field_6086, 80.0, 0.3, 8.0, 0.0);
        put(class_1299.field_6119, 300.0, 0.6, 2.0, 0.0);
        put(class_1299.field_6116, 200.0, 0.7, 2.0, 0.0);
    }

    /**
     * Each type listed here gets only these four values on top of the mob attributes, while the
     * game builds each type's own attribute set.
     */
    private static void put(class_1299<? extends class_1309> type, double maxHealth, double speed, double attackDamage, double knockbackResistance) {
        DEFAULTS.put(type, class_1308.method_26828()
                .method_26868(class_5134.field_23716, maxHealth)
                .method_26868(class_5134.field_23719, speed)
                .method_26868(class_5134.field_23721, attackDamage)
                .method_26868(class_5134.field_23718, knockbackResistance)
                .method_26866());
    }
}
