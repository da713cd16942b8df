// Stand-in for REI's EntryRegistry: the list of entries REI shows, which a plugin may filter.
package me.shedaniel.rei.api.client.registry.entry;

import java.util.function.Predicate;

import me.shedaniel.rei.api.common.entry.EntryStack;

public interface EntryRegistry {
    void removeEntryIf(Predicate<? super EntryStack<?>> predicate);
}
