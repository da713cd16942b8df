// Stand-in for the game's SimpleDefaultedRegistry (Minecraft 1.20.1, intermediary name class_2348).
package net.minecraft;

import java.util.Optional;

/** A registry that answers unknown ids with its default value, and unknown values with the default id. */
public class class_2348<T> extends class_2370<T> implements class_7922<T> {
    private final class_2960 defaultId;

    public class_2348(String defaultId, class_5321<? extends class_2378<T>> key) {
        super(key);
        this.defaultId = new class_2960(defaultId);
    }

    @Override public class_2960 method_10221(T value) {
        class_2960 id = super.method_10221(value);
        return id == null ? defaultId : id;
    }
    @Override public T method_10223(class_2960 id) {
        Optional<T> value = super.method_17966(id);
        return value.isPresent() ? value.get() : super.method_10223(defaultId);
    }
}
