// Stand-in for the game's Property (Minecraft 1.20.1, intermediary name class_2769).
package net.minecraft;

import java.util.Collection;
import java.util.List;

/** A named block-state property with a fixed, ordered set of values. */
public abstract class class_2769<T extends java.lang.Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected class_2769(String name, Class<T> type) { this.name = name; this.type = type; }

    public String method_11899() { return name; }
    public Class<T> method_11902() { return type; }
    public abstract Collection<T> method_11898();
    public abstract String method_11901(T value);

    @Override public boolean equals(Object o) {
        return this == o || o instanceof class_2769<?> p && p.name.equals(name) && p.type == type && List.copyOf(p.method_11898()).equals(List.copyOf(method_11898()));
    }
    @Override public int hashCode() { return 31 * name.hashCode() + type.hashCode(); }
    @Override public String toString() { return name; }
}
