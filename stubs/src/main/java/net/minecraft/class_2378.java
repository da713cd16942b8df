// Stand-in for the game's Registry (Minecraft 1.20.1, intermediary name class_2378).
package net.minecraft;

import java.util.Optional;

public interface class_2378<T> extends java.lang.Iterable<T> {
    class_5321<? extends class_2378<T>> method_30517();
    class_2960 method_10221(T value);
    T method_10223(class_2960 id);
    Optional<T> method_17966(class_2960 id);
    boolean method_10250(class_2960 id);
    /** The entry under the key; throws when nothing is registered there. */
    class_6880.class_6883<T> method_40290(class_5321<T> key);
    /** The entry of a registered value. */
    class_6880<T> method_47983(T value);

    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        ((class_2370<V>) registry).add(id, entry);
        return entry;
    }
}
