package lorvalin.compoundv.customization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

/**
 * Customization categories per power, shared by server and client. Both sides register the same
 * definitions at start-up, so packets carry only ids and values.
 */
public final class CustomizationRegistry {
    /**
     * Insertion-ordered, so categories() lists categories in registration order.
     */
    private static final Map<class_2960, Map<class_2960, CustomizationCategoryDefinition>> CATEGORIES = new LinkedHashMap<>();

    private CustomizationRegistry() {
    }

    /**
     * A second category with the same id under the same power throws, like the other registries.
     */
    public static synchronized void registerCategory(class_2960 powerId, CustomizationCategoryDefinition category) {
        if (powerId == null || category == null) {
            throw new IllegalArgumentException("Customization categories need a power and a definition");
        }
        Map<class_2960, CustomizationCategoryDefinition> categories = CATEGORIES.computeIfAbsent(powerId, ignored -> new LinkedHashMap<>());
        if (categories.putIfAbsent(category.id(), category) != null) {
            throw new IllegalStateException("Duplicate customization category " + category.id() + " for " + powerId);
        }
    }

    public static boolean hasCategories(class_2960 powerId) {
        return powerId != null && CATEGORIES.containsKey(powerId);
    }

    /** An empty list for a power with no categories. */
    public static List<CustomizationCategoryDefinition> categories(class_2960 powerId) {
        Map<class_2960, CustomizationCategoryDefinition> categories = powerId == null ? null : CATEGORIES.get(powerId);
        return categories == null ? List.of() : List.copyOf(categories.values());
    }

    /** Null when the power has no category with that id. */
    public static CustomizationCategoryDefinition category(class_2960 powerId, class_2960 categoryId) {
        Map<class_2960, CustomizationCategoryDefinition> categories = powerId == null ? null : CATEGORIES.get(powerId);
        return categories == null ? null : categories.get(categoryId);
    }

    /** Null when the power, the category or the option is unknown. */
    public static CustomizationOptionDefinition option(class_2960 powerId, class_2960 categoryId, class_2960 optionId) {
        CustomizationCategoryDefinition category = category(powerId, categoryId);
        if (category == null) {
            return null;
        }
        for (CustomizationOptionDefinition option : category.options()) {
            if (option.id().equals(optionId)) {
                return option;
            }
        }
        return null;
    }
}
