// Stand-in for the game's Brain (Minecraft 1.20.1, intermediary name class_4095).
package net.minecraft;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

/** Memories with their expiry; the stand-in runs no tasks or sensors. */
public class class_4095<E extends class_1309> {
    private final Map<class_4140<?>, Memory<?>> memories = new HashMap<>();

    public class_4095() {}

    public boolean method_18896(class_4140<?> type) { return memories.containsKey(type); }

    public <U> void method_18878(class_4140<U> type, U value) { this.method_24525(type, value, Long.MAX_VALUE); }

    /**
     * Any memory type is stored here. The game keeps a value only for the memory types the brain
     * was built with.
     */
    public <U> void method_24525(class_4140<U> type, U value, long expiry) {
        if (value == null) memories.remove(type);
        else memories.put(type, new Memory<>(value, expiry));
    }

    public <U> void method_18879(class_4140<U> type, Optional<? extends U> value) {
        this.method_18878(type, value.orElse(null));
    }

    public <U> void method_18875(class_4140<U> type) { memories.remove(type); }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> method_18904(class_4140<U> type) {
        Memory<?> memory = memories.get(type);
        return memory == null ? Optional.empty() : Optional.of((U) memory.value);
    }

    public <U> long method_36978(class_4140<U> type) {
        Memory<?> memory = memories.get(type);
        return memory == null ? 0L : memory.expiry;
    }

    /** Counts every memory down; those that run out are forgotten. */
    public void method_19542(class_3218 world, E entity) {
        Iterator<Memory<?>> iterator = memories.values().iterator();
        while (iterator.hasNext()) {
            Memory<?> memory = iterator.next();
            if (memory.expiry != Long.MAX_VALUE && --memory.expiry <= 0L) iterator.remove();
        }
    }

    private static final class Memory<U> {
        final U value;
        long expiry;

        Memory(U value, long expiry) {
            this.value = value;
            this.expiry = expiry;
        }
    }
}
