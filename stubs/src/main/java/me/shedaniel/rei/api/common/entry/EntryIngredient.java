// Stand-in for REI's EntryIngredient: the stacks that may fill one recipe slot.
package me.shedaniel.rei.api.common.entry;

import java.util.List;

public class EntryIngredient {
    private final List<EntryStack<?>> stacks;

    public EntryIngredient(List<EntryStack<?>> stacks) {
        this.stacks = List.copyOf(stacks);
    }
}
