/*
 * Keeps one player's customization choices as a three-level map from power id to category id to
 * option id, holding only values that differ from the registered defaults. Writes go through set,
 * which checks each value against CustomizationRegistry and sanitizes it, while get and snapshot
 * fill unset options with the registered default. The reset methods and removeEmptyContainers
 * prune emptied inner maps, so no level is left empty and isEmpty means there are no overrides at
 * all. writeNbt flattens the map into a list of tagged entries, and readNbt rebuilds it through
 * set, so saved data is checked again on load.
 */
package lorvalin.compoundv.customization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2960;

public final class PlayerCustomizationData {
    private static final String ENTRIES_KEY = "Entries";
    private static final String POWER_KEY = "Power";
    private static final String CATEGORY_KEY = "Category";
    private static final String OPTION_KEY = "Option";
    private static final String TYPE_KEY = "Type";
    private static final String VALUE_KEY = "Value";
    /**
     * Cap on how many list entries readNbt reads: with 5000 saved entries, only the first 4096 are
     * applied and the rest are dropped.
     */
    private static final int MAX_SAVED_ENTRIES = 4096;

    /**
     * Power id to category id to option id to override value; LinkedHashMap at every level keeps
     * insertion order, which is the order writeNbt emits entries in.
     */
    private final Map<class_2960, Map<class_2960, Map<class_2960, CustomizationValue>>> overrides = new LinkedHashMap<>();

    /**
     * One option's row in snapshot: the effective value, plus whether it comes from a stored
     * override rather than the default.
     */
    public record SnapshotEntry(CustomizationValue value, boolean overridden) {
    }

    public boolean isEmpty() {
        return overrides.isEmpty();
    }

    /**
     * Returns null for an option the registry does not know, even when an override for it is
     * stored; otherwise returns the stored override or, if there is none, the definition's
     * default.
     */
    public CustomizationValue get(class_2960 powerId, class_2960 categoryId, class_2960 optionId) {
        CustomizationOptionDefinition definition = CustomizationRegistry.option(powerId, categoryId, optionId);
        if (definition == null) {
            return null;
        }
        CustomizationValue override = override(powerId, categoryId, optionId);
        return override == null ? definition.defaultValue() : override;
    }

    /**
     * Raw lookup with no registry check, returning null as soon as any of the three levels is
     * missing.
     */
    public CustomizationValue override(class_2960 powerId, class_2960 categoryId, class_2960 optionId) {
        Map<class_2960, Map<class_2960, CustomizationValue>> categoryOverrides = overrides.get(powerId);
        if (categoryOverrides == null) {
            return null;
        }
        Map<class_2960, CustomizationValue> optionOverrides = categoryOverrides.get(categoryId);
        return optionOverrides == null ? null : optionOverrides.get(optionId);
    }

    /**
     * Returns true only when stored state changes; an unknown option, a null value or a value
     * whose type differs from the definition's is refused with false.
     */
    public boolean set(class_2960 powerId, class_2960 categoryId, class_2960 optionId, CustomizationValue value) {
        CustomizationOptionDefinition definition = CustomizationRegistry.option(powerId, categoryId, optionId);
        if (definition == null || value == null || value.type() != definition.type()) {
            return false;
        }
        // The definition normalizes the value before comparison, so two inputs that sanitize to
        // the same value count as equal.
        CustomizationValue sanitized = definition.sanitize(value);
        // A value equal to the default is never stored and clears any override instead: with
        // default 5 and a stored 7, setting 5 removes the override and returns true, and setting 5
        // again returns false.
        if (sanitized.equals(definition.defaultValue())) {
            return resetOption(powerId, categoryId, optionId);
        }
        // Creates the category and option maps on demand; put returns the replaced value, or null
        // when there was none.
        CustomizationValue previous = overrides
            .computeIfAbsent(powerId, ignored -> new LinkedHashMap<>())
            .computeIfAbsent(categoryId, ignored -> new LinkedHashMap<>())
            .put(optionId, sanitized);
        // Setting 7 over a stored 7 returns false, while setting it over nothing or over a stored
        // 9 returns true.
        return !sanitized.equals(previous);
    }

    public boolean isOverridden(class_2960 powerId, class_2960 categoryId, class_2960 optionId) {
        return override(powerId, categoryId, optionId) != null;
    }

    /**
     * Returns false when nothing was stored for that option; otherwise removes it and prunes any
     * maps the removal emptied.
     */
    public boolean resetOption(class_2960 powerId, class_2960 categoryId, class_2960 optionId) {
        Map<class_2960, Map<class_2960, CustomizationValue>> categoryOverrides = overrides.get(powerId);
        if (categoryOverrides == null) {
            return false;
        }
        Map<class_2960, CustomizationValue> optionOverrides = categoryOverrides.get(categoryId);
        if (optionOverrides == null || optionOverrides.remove(optionId) == null) {
            return false;
        }
        removeEmptyContainers(powerId, categoryId, categoryOverrides, optionOverrides);
        return true;
    }

    /**
     * Drops every override in one category and removes the power's map if that was its last
     * category; returns false when the category had no overrides.
     */
    public boolean resetCategory(class_2960 powerId, class_2960 categoryId) {
        Map<class_2960, Map<class_2960, CustomizationValue>> categoryOverrides = overrides.get(powerId);
        if (categoryOverrides == null || categoryOverrides.remove(categoryId) == null) {
            return false;
        }
        if (categoryOverrides.isEmpty()) {
            overrides.remove(powerId);
        }
        return true;
    }

    public boolean resetPower(class_2960 powerId) {
        return overrides.remove(powerId) != null;
    }

    /**
     * Walks the registry's categories and options for the power in registry order, not the stored
     * map, so overrides for options no longer registered are left out; both map levels are wrapped
     * as unmodifiable.
     */
    public Map<class_2960, Map<class_2960, SnapshotEntry>> snapshot(class_2960 powerId) {
        Map<class_2960, Map<class_2960, SnapshotEntry>> snapshot = new LinkedHashMap<>();
        for (CustomizationCategoryDefinition category : CustomizationRegistry.categories(powerId)) {
            Map<class_2960, SnapshotEntry> options = new LinkedHashMap<>();
            for (CustomizationOptionDefinition option : category.options()) {
                CustomizationValue override = override(powerId, category.id(), option.id());
                options.put(
                    option.id(),
                    new SnapshotEntry(override == null ? option.defaultValue() : override, override != null)
                );
            }
            snapshot.put(category.id(), Collections.unmodifiableMap(options));
        }
        return Collections.unmodifiableMap(snapshot);
    }

    /**
     * Replaces this data with a copy of source's, rebuilding each map level so later edits to
     * either side's maps stay separate; the value objects themselves are shared.
     */
    public void copyFrom(PlayerCustomizationData source) {
        overrides.clear();
        for (Map.Entry<class_2960, Map<class_2960, Map<class_2960, CustomizationValue>>> powerEntry : source.overrides.entrySet()) {
            Map<class_2960, Map<class_2960, CustomizationValue>> categories = new LinkedHashMap<>();
            for (Map.Entry<class_2960, Map<class_2960, CustomizationValue>> categoryEntry : powerEntry.getValue().entrySet()) {
                categories.put(categoryEntry.getKey(), new LinkedHashMap<>(categoryEntry.getValue()));
            }
            overrides.put(powerEntry.getKey(), categories);
        }
    }

    /**
     * Emits one compound per stored override, holding the value's Type and Value plus the power,
     * category and option ids written with toString, which readNbt parses back.
     */
    public class_2487 writeNbt() {
        class_2487 root = new class_2487();
        class_2499 entries = new class_2499();
        for (Map.Entry<class_2960, Map<class_2960, Map<class_2960, CustomizationValue>>> powerEntry : overrides.entrySet()) {
            for (Map.Entry<class_2960, Map<class_2960, CustomizationValue>> categoryEntry : powerEntry.getValue().entrySet()) {
                for (Map.Entry<class_2960, CustomizationValue> optionEntry : categoryEntry.getValue().entrySet()) {
                    class_2487 entry = writeValue(optionEntry.getValue());
                    entry.method_10582(POWER_KEY, powerEntry.getKey().toString());
                    entry.method_10582(CATEGORY_KEY, categoryEntry.getKey().toString());
                    entry.method_10582(OPTION_KEY, optionEntry.getKey().toString());
                    entries.add(entry);
                }
            }
        }
        root.method_10566(ENTRIES_KEY, entries);
        return root;
    }

    public void readNbt(class_2487 root) {
        // Cleared before the input is checked, so a null root or one without the list leaves this
        // data empty rather than keeping old overrides.
        overrides.clear();
        // 9 = list tag, 10 = compound tag
        if (root == null || !root.method_10573(ENTRIES_KEY, 9)) {
            return;
        }
        class_2499 entries = root.method_10554(ENTRIES_KEY, 10);
        for (int i = 0; i < entries.size() && i < MAX_SAVED_ENTRIES; i++) {
            class_2487 entry = entries.method_10602(i);
            class_2960 power = class_2960.method_12829(entry.method_10558(POWER_KEY));
            class_2960 category = class_2960.method_12829(entry.method_10558(CATEGORY_KEY));
            class_2960 option = class_2960.method_12829(entry.method_10558(OPTION_KEY));
            // An entry whose id strings do not parse is skipped without stopping the loop.
            if (power == null || category == null || option == null) {
                continue;
            }
            CustomizationOptionDefinition definition = CustomizationRegistry.option(power, category, option);
            CustomizationValue value = readValue(entry);
            // Entries that fail the registry or type check are skipped; the rest go through set,
            // which sanitizes them and drops any that equal the default, and a later entry for the
            // same option replaces an earlier one.
            if (definition == null || value == null || value.type() != definition.type()) {
                continue;
            }
            set(power, category, option, value);
        }
    }

    private static class_2487 writeValue(CustomizationValue value) {
        class_2487 nbt = new class_2487();
        // The enum constant's name is stored and read back with valueOf, so renaming a Type
        // constant makes older saved entries unreadable; COLOR is written as an int like INTEGER,
        // and CHOICE as a string like STRING, so only the Type field tells them apart.
        nbt.method_10582(TYPE_KEY, value.type().name());
        switch (value.type()) {
            case BOOLEAN -> nbt.method_10556(VALUE_KEY, value.asBoolean());
            case INTEGER -> nbt.method_10569(VALUE_KEY, value.asInteger());
            case DECIMAL -> nbt.method_10549(VALUE_KEY, value.asDecimal());
            case COLOR -> nbt.method_10569(VALUE_KEY, value.asColor());
            case STRING, CHOICE -> nbt.method_10582(VALUE_KEY, value.asString());
            case STRING_LIST -> {
                class_2499 values = new class_2499();
                value.asStringList().forEach(entry -> values.add(class_2519.method_23256(entry)));
                nbt.method_10566(VALUE_KEY, values);
            }
        }
        return nbt;
    }

    private static CustomizationValue readValue(class_2487 nbt) {
        CustomizationValue.Type type;
        try {
            // An unknown type name makes this return null, which makes readNbt skip the entry.
            type = CustomizationValue.Type.valueOf(nbt.method_10558(TYPE_KEY));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        return switch (type) {
            case BOOLEAN -> CustomizationValue.ofBoolean(nbt.method_10577(VALUE_KEY));
            case INTEGER -> CustomizationValue.ofInteger(nbt.method_10550(VALUE_KEY));
            case DECIMAL -> CustomizationValue.ofDecimal(nbt.method_10574(VALUE_KEY));
            case COLOR -> CustomizationValue.ofColor(nbt.method_10550(VALUE_KEY));
            case STRING -> CustomizationValue.ofString(nbt.method_10558(VALUE_KEY));
            case CHOICE -> CustomizationValue.ofChoice(nbt.method_10558(VALUE_KEY));
            case STRING_LIST -> {
                // 8 = string tag
                class_2499 values = nbt.method_10554(VALUE_KEY, 8);
                // Each element's string form is collected in list order.
                List<String> strings = new ArrayList<>(values.size());
                for (class_2520 tag : values) {
                    strings.add(tag.method_10714());
                }
                yield CustomizationValue.ofStringList(strings);
            }
        };
    }

    /**
     * Called after an option is removed: deletes the category map once its last option is gone and
     * the power map once its last category is gone, keeping the no-empty-level rule that isEmpty
     * relies on.
     */
    private void removeEmptyContainers(
        class_2960 powerId,
        class_2960 categoryId,
        Map<class_2960, Map<class_2960, CustomizationValue>> categoryOverrides,
        Map<class_2960, CustomizationValue> optionOverrides
    ) {
        if (!optionOverrides.isEmpty()) {
            return;
        }
        categoryOverrides.remove(categoryId);
        if (categoryOverrides.isEmpty()) {
            overrides.remove(powerId);
        }
    }
}
