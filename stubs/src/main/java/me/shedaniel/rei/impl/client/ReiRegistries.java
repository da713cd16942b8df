// Stand-in for REI's client registries: keep the categories, workstations, displays and hidden entries the plugins register.
package me.shedaniel.rei.impl.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.category.CategoryRegistry;
import me.shedaniel.rei.api.client.registry.display.DisplayCategory;
import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.api.client.registry.entry.EntryRegistry;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.entry.EntryStack;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1842;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_7923;

/**
 * Holds what plugins register instead of showing it, and runs only the category, display and entry
 * stages, unlike REI, which also calls stages such as screens and transfer handlers.
 */
public final class ReiRegistries implements CategoryRegistry, DisplayRegistry, EntryRegistry {
    private final Map<CategoryIdentifier<?>, DisplayCategory<?>> categories = new LinkedHashMap<>();
    private final Map<CategoryIdentifier<?>, List<EntryStack<?>>> workstations = new LinkedHashMap<>();
    private final Map<CategoryIdentifier<?>, List<Display>> displays = new LinkedHashMap<>();
    private final List<EntryStack<?>> entries = new ArrayList<>();
    private final List<EntryStack<?>> hidden = new ArrayList<>();

    /** The entry list starts as the game's item list: every item, and every potion on each of the four potion items. */
    public ReiRegistries() {
        for (class_1792 item : class_7923.field_41178) {
            if (item != class_1802.field_8162) entries.add(new EntryStack<>(new class_1799(item)));
        }
        for (class_1792 item : List.of(class_1802.field_8574, class_1802.field_8436, class_1802.field_8150, class_1802.field_8087)) {
            for (class_1842 potion : class_7923.field_41179) {
                if (potion != class_1847.field_8984) entries.add(new EntryStack<>(class_1844.method_8061(new class_1799(item), potion)));
            }
        }
    }

    /** Calls each plugin's registration, one stage for every plugin before the next: categories, displays, entries. */
    public void reload(List<REIClientPlugin> plugins) {
        plugins.forEach(plugin -> plugin.registerCategories(this));
        plugins.forEach(plugin -> plugin.registerDisplays(this));
        plugins.forEach(plugin -> plugin.registerEntries(this));
    }

    @Override
    public void add(DisplayCategory<?> category) {
        categories.put(category.getCategoryIdentifier(), category);
    }

    @Override
    public void addWorkstations(CategoryIdentifier<?> category, EntryStack<?>... stations) {
        workstations.computeIfAbsent(category, ignored -> new ArrayList<>()).addAll(Arrays.asList(stations));
    }

    @Override
    public void add(Display display) {
        displays.computeIfAbsent(display.getCategoryIdentifier(), ignored -> new ArrayList<>()).add(display);
    }

    @Override
    public void removeEntryIf(Predicate<? super EntryStack<?>> predicate) {
        entries.removeIf(entry -> predicate.test(entry) && hidden.add(entry));
    }

    public Map<CategoryIdentifier<?>, DisplayCategory<?>> categories() {
        return categories;
    }

    public List<EntryStack<?>> workstations(CategoryIdentifier<?> category) {
        return workstations.getOrDefault(category, List.of());
    }

    /** The displays by category, in the order of their first display. */
    public Map<CategoryIdentifier<?>, List<Display>> displays() {
        return displays;
    }

    public List<EntryStack<?>> hiddenEntries() {
        return hidden;
    }
}
