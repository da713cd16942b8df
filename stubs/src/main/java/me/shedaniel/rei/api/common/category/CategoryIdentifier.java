// Stand-in for REI's CategoryIdentifier: names a display category and the displays that belong to it.
package me.shedaniel.rei.api.common.category;

import me.shedaniel.rei.api.common.display.Display;
import net.minecraft.class_2960;

/**
 * A final class with a private constructor here, whereas REI's CategoryIdentifier is an interface.
 */
public final class CategoryIdentifier<D extends Display> {
    private final class_2960 identifier;

    private CategoryIdentifier(class_2960 identifier) {
        this.identifier = identifier;
    }

    public static <D extends Display> CategoryIdentifier<D> of(String namespace, String path) {
        return new CategoryIdentifier<>(new class_2960(namespace, path));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CategoryIdentifier<?> category && category.identifier.equals(identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return identifier.toString();
    }
}
