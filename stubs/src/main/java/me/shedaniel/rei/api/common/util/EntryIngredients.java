// Stand-in for REI's EntryIngredients: makes slot ingredients from item stacks.
package me.shedaniel.rei.api.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.shedaniel.rei.api.common.entry.EntryIngredient;
import me.shedaniel.rei.api.common.entry.EntryStack;
import net.minecraft.class_1799;

public final class EntryIngredients {
    private EntryIngredients() {
    }

    public static EntryIngredient of(class_1799 stack) {
        // Each stack is wrapped bare, with no item entry type, unlike REI's item entry stacks.
        return new EntryIngredient(List.of(new EntryStack<>(stack)));
    }

    public static EntryIngredient ofItemStacks(Collection<class_1799> stacks) {
        List<EntryStack<?>> entries = new ArrayList<>();
        for (class_1799 stack : stacks) {
            entries.add(new EntryStack<>(stack));
        }
        return new EntryIngredient(entries);
    }
}
