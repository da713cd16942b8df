// Stand-in for the game's StateManager (Minecraft 1.20.1, intermediary name class_2689).
package net.minecraft;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Every state of an owner: one per combination of its properties' values. */
public class class_2689<O, S extends class_2688<O, S>> {
    private final O owner;
    private final ImmutableMap<String, class_2769<?>> properties;
    private final ImmutableList<S> states;

    protected class_2689(Function<O, S> defaultStateGetter, O owner, class_2689.class_2691<O, S> factory, Map<String, class_2769<?>> properties) {
        this.owner = owner;
        // Properties keep the order in which they were added; the game's StateManager sorts them
        // by name, so the order of states and of a state's entries can differ.
        this.properties = ImmutableMap.copyOf(properties);
        List<Map<class_2769<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (class_2769<?> property : properties.values()) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.method_11898()) {
                    Map<class_2769<?>, Comparable<?>> extended = new LinkedHashMap<>(combo);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combos = next;
        }
        Map<Map<class_2769<?>, Comparable<?>>, S> byEntries = new HashMap<>();
        ImmutableList.Builder<S> all = ImmutableList.builder();
        for (Map<class_2769<?>, Comparable<?>> combo : combos) {
            S state = factory.create(owner, ImmutableMap.copyOf(combo));
            byEntries.put(new HashMap<>(combo), state);
            all.add(state);
        }
        this.states = all.build();
        for (S state : states) state.setSiblings(byEntries);
    }

    public ImmutableList<S> method_11662() { return states; }
    public S method_11664() { return states.get(0); }

    public static class class_2690<O, S extends class_2688<O, S>> {
        private final O owner;
        private final Map<String, class_2769<?>> properties = new LinkedHashMap<>();

        public class_2690(O owner) { this.owner = owner; }

        public class_2689.class_2690<O, S> method_11667(class_2769<?>... added) {
            // A second property with the same name replaces the first, where the game's builder
            // throws on a duplicate.
            for (class_2769<?> property : added) properties.put(property.method_11899(), property);
            return this;
        }
        public class_2689<O, S> method_11668(Function<O, S> defaultStateGetter, class_2689.class_2691<O, S> factory) {
            return new class_2689<>(defaultStateGetter, owner, factory, properties);
        }
    }

    public static interface class_2691<O, S> {
        S create(O owner, ImmutableMap<class_2769<?>, Comparable<?>> entries);
    }
}
