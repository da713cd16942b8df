// Stand-in for the game's State (Minecraft 1.20.1, intermediary name class_2688).
package net.minecraft;

import com.google.common.collect.ImmutableMap;
import java.util.HashMap;
import java.util.Map;

/** One combination of property values of an owner; with() finds the sibling state with one value changed. */
public class class_2688<O, S> {
    protected final O field_24739;
    private final ImmutableMap<class_2769<?>, Comparable<?>> entries;
    private Map<Map<class_2769<?>, Comparable<?>>, S> siblings;

    protected class_2688(O owner, ImmutableMap<class_2769<?>, Comparable<?>> entries) { this.field_24739 = owner; this.entries = entries; }

    /** Called by the state manager once every state of the owner exists. */
    void setSiblings(Map<Map<class_2769<?>, Comparable<?>>, S> siblings) { this.siblings = siblings; }

    public boolean method_28498(class_2769<?> property) { return entries.containsKey(property); }
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = entries.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + field_24739);
        return property.method_11902().cast(value);
    }
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) {
        if (!entries.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + field_24739);
        if (entries.get(property).equals(value)) return (S) this;
        Map<class_2769<?>, Comparable<?>> key = new HashMap<>(entries);
        key.put(property, value);
        S sibling = siblings.get(key);
        if (sibling == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + field_24739 + ", it is not an allowed value");
        return sibling;
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(field_24739));
        if (!entries.isEmpty()) {
            sb.append('[');
            // Prints each value with its own toString, where the game prints it through the
            // property's method_11901, so enum values show differently.
            entries.forEach((p, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(p.method_11899()).append('=').append(v));
            sb.append(']');
        }
        return sb.toString();
    }
}
