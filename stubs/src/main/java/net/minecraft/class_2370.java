// Stand-in for the game's SimpleRegistry (Minecraft 1.20.1, intermediary name class_2370).
package net.minecraft;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Values by id in registration order, and the tags that data files fill. */
public class class_2370<T> implements class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();
    /** Tag id to its raw entries: ids, or "#namespace:path" for a nested tag. */
    private final Map<class_2960, List<String>> tags = new HashMap<>();

    public class_2370(class_5321<? extends class_2378<T>> key) { this.key = key; }

    /** Registers a value (a second value under the same id replaces the first). */
    void add(class_2960 id, T value) {
        class_6880.class_6883<T> old = byId.get(id);
        if (old != null) byValue.remove(old.comp_349());
        class_6880.class_6883<T> ref = new class_6880.class_6883<>(this, class_5321.method_29179(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
    }

    @Override public class_5321<? extends class_2378<T>> method_30517() { return key; }
    @Override public class_2960 method_10221(T value) {
        class_2966.method_12851();
        class_6880.class_6883<T> ref = byValue.get(value);
        return ref == null ? null : ref.method_40237().method_29177();
    }
    @Override public T method_10223(class_2960 id) {
        class_2966.method_12851();
        class_6880.class_6883<T> ref = id == null ? null : byId.get(id);
        return ref == null ? null : ref.comp_349();
    }
    @Override public Optional<T> method_17966(class_2960 id) {
        class_2966.method_12851();
        return Optional.ofNullable(id == null ? null : byId.get(id)).map(class_6880.class_6883::comp_349);
    }
    @Override public boolean method_10250(class_2960 id) { class_2966.method_12851(); return byId.containsKey(id); }
    @Override public class_6880.class_6883<T> method_40290(class_5321<T> entryKey) {
        class_2966.method_12851();
        class_6880.class_6883<T> ref = byId.get(entryKey.method_29177());
        if (ref == null) throw new IllegalStateException("Missing key in " + key + ": " + entryKey);
        return ref;
    }
    @Override public class_6880<T> method_47983(T value) {
        class_2966.method_12851();
        class_6880.class_6883<T> ref = byValue.get(value);
        if (ref == null) throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry " + key);
        return ref;
    }
    @Override public Iterator<T> iterator() {
        class_2966.method_12851();
        return byId.values().stream().map(class_6880.class_6883::comp_349).iterator();
    }

    /** Sets a tag's entries, as a tag file lists them; "replace" false adds to what is there. */
    public void putTag(class_2960 tag, List<String> entries, boolean replace) {
        List<String> list = replace ? new java.util.ArrayList<>() : new java.util.ArrayList<>(tags.getOrDefault(tag, List.of()));
        list.addAll(entries);
        tags.put(tag, list);
    }
    /** Whether a registered value is in the tag (false for a value the registry does not hold). */
    static <T> boolean isIn(class_2378<T> registry, T value, class_6862<T> tag) {
        class_2966.method_12851();
        class_6880.class_6883<T> ref = ((class_2370<T>) registry).byValue.get(value);
        return ref != null && ref.method_40220(tag);
    }
    /** Whether the id is in the tag, following nested tags. */
    boolean isIn(class_6862<T> tag, class_2960 id) { return tagMembers(tag.comp_327(), new HashSet<>()).contains(id); }
    private Set<class_2960> tagMembers(class_2960 tag, Set<class_2960> seen) {
        if (!seen.add(tag)) return Collections.emptySet();
        Set<class_2960> out = new HashSet<>();
        for (String entry : tags.getOrDefault(tag, List.of())) {
            if (entry.startsWith("#")) out.addAll(tagMembers(new class_2960(entry.substring(1)), seen));
            else out.add(new class_2960(entry));
        }
        return out;
    }

    @Override public String toString() { return "Registry[" + key + "]"; }
}
