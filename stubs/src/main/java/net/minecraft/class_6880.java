// Stand-in for the game's RegistryEntry (Minecraft 1.20.1, intermediary name class_6880).
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
    T comp_349();
    Optional<class_5321<T>> method_40230();
    /** Whether the entry is in the tag, as the data loaded into its registry says. */
    boolean method_40220(class_6862<T> tag);
    boolean method_40225(class_5321<T> key);

    /** An entry that belongs to a registry under a key. */
    class class_6883<T> implements class_6880<T> {
        private final class_2370<T> registry;
        private final class_5321<T> key;
        private final T value;

        class_6883(class_2370<T> registry, class_5321<T> key, T value) { this.registry = registry; this.key = key; this.value = value; }

        @Override public T comp_349() { return value; }
        @Override public Optional<class_5321<T>> method_40230() { return Optional.of(key); }
        @Override public boolean method_40220(class_6862<T> tag) { return registry.isIn(tag, key.method_29177()); }
        @Override public boolean method_40225(class_5321<T> other) { return key.equals(other); }
        public class_5321<T> method_40237() { return key; }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
