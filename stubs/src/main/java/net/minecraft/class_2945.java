// Stand-in for the game's DataTracker (Minecraft 1.20.1, intermediary name class_2945).
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class class_2945 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final class_1297 trackedEntity;
    private final Map<Integer, Entry<?>> entries = new LinkedHashMap<>();
    private boolean dirty;

    public class_2945(class_1297 trackedEntity) {
        this.trackedEntity = trackedEntity;
    }

    /** A new key; the game numbers keys per entity class, here each key simply gets its own number. */
    public static <T> class_2940<T> method_12791(Class<? extends class_1297> entityClass, class_2941<T> dataHandler) {
        return dataHandler.method_12717(NEXT_ID.getAndIncrement());
    }

    public <T> void method_12784(class_2940<T> key, T value) {
        // The game throws when an id is already tracked or is above 254, but here a second put
        // silently replaces the entry.
        entries.put(key.method_12713(), new Entry<>(key, value));
    }

    @SuppressWarnings("unchecked")
    private <T> Entry<T> entry(class_2940<T> key) {
        Entry<T> entry = (Entry<T>) entries.get(key.method_12713());
        if (entry == null) throw new IllegalArgumentException("Data value id not tracked: " + key.method_12713() + " in " + trackedEntity.getClass().getName());
        return entry;
    }

    public <T> T method_12789(class_2940<T> key) { return entry(key).value; }

    public <T> void method_12778(class_2940<T> key, T value) { this.method_49743(key, value, false); }

    public <T> void method_49743(class_2940<T> key, T value, boolean force) {
        Entry<T> entry = entry(key);
        // The game's tracker also tells the entity of each change it applies; here the entry is
        // only marked dirty.
        if (force || !java.util.Objects.equals(value, entry.value)) {
            entry.value = value;
            entry.dirty = true;
            this.dirty = true;
        }
    }

    public boolean method_12786() { return dirty; }

    /** The changed values since the last call, as the game's tracker update packets carry them. */
    public List<class_2945.class_7834<?>> method_12781() {
        if (!dirty) return null;
        List<class_2945.class_7834<?>> changed = new ArrayList<>();
        for (Entry<?> entry : entries.values()) {
            if (entry.dirty) {
                entry.dirty = false;
                changed.add(entry.toSerialized());
            }
        }
        dirty = false;
        return changed;
    }

    /** Every value, as the game's tracker sends them when the entity comes into a player's view. */
    public List<class_2945.class_7834<?>> allValues() {
        List<class_2945.class_7834<?>> values = new ArrayList<>();
        for (Entry<?> entry : entries.values()) values.add(entry.toSerialized());
        return values;
    }

    /** Writes values received from the other side. */
    public void method_12779(List<class_2945.class_7834<?>> values) {
        // The game also checks each value's handler against its entry and tells the entity of each
        // value and of the batch, but here values are copied without checks or notice.
        for (class_2945.class_7834<?> value : values) {
            Entry<?> entry = entries.get(value.comp_1115());
            if (entry != null) copy(entry, value);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void copy(Entry<T> entry, class_2945.class_7834<?> value) {
        entry.value = (T) value.comp_1117();
    }

    private static final class Entry<T> {
        final class_2940<T> key;
        T value;
        boolean dirty;

        Entry(class_2940<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        class_2945.class_7834<T> toSerialized() { return class_2945.class_7834.method_46360(key, value); }
    }

    public static record class_7834<T>(int comp_1115, class_2941<T> comp_1116, T comp_1117) {
        public static <T> class_2945.class_7834<T> method_46360(class_2940<T> key, T value) {
            return new class_2945.class_7834<>(key.method_12713(), key.method_12712(), key.method_12712().method_12714(value));
        }
    }
}
